/*
 * Lists picture records in a RecyclerView, each item showing a title, a status text and a picture
 * loaded from a local file path. The ViewHolder caches the three views when the item layout is
 * inflated. onBindViewHolder rewrites all three views from the model at that position on every
 * bind. The adapter holds the caller's list by reference, so the count and contents follow that
 * list.
 */
package com.talvoria.mi8.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.PicModel;

import java.io.File;
import java.util.List;

public class PicListAdapter extends RecyclerView.Adapter<PicListAdapter.ViewHolder> {
    private List<PicModel> modelList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView moduleTitle;
        TextView moduleStatus;
        ImageView modulePic;
        public ViewHolder(View view){
            super(view);
            moduleTitle = (TextView) view.findViewById(R.id.pic_item_title);
            moduleStatus = (TextView) view.findViewById(R.id.pic_item_status);
            modulePic = (ImageView) view.findViewById(R.id.pic_item_pic);
        }
    }

    public PicListAdapter(List<PicModel> picModelList){
        modelList = picModelList;
    }

    @Override
    public PicListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_pic_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PicListAdapter.ViewHolder holder, int position) {
        PicModel model = modelList.get(position);
        holder.moduleTitle.setText(model.getTitle());
        holder.moduleStatus.setText(model.getStatus());
        // setImageURI is called only when the file exists. Otherwise the ImageView is cleared, so a
        // recycled holder does not keep another row's picture.
        File file = new File(model.getPicPath());
        if (file.exists()){
            holder.modulePic.setImageURI(Uri.fromFile(file));
        } else {
            holder.modulePic.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }


}
