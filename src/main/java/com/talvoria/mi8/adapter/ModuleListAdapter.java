/*
 * Shows module models in a RecyclerView as title-and-description items and reports item taps by
 * position to an optional listener. onCreateViewHolder inflates the item layout, and the
 * ViewHolder caches its two text views. onBindViewHolder fills those views from the list and
 * attaches the click handler.
 */
package com.talvoria.mi8.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.ModuleModel;

import java.util.List;

public class ModuleListAdapter extends RecyclerView.Adapter<ModuleListAdapter.ViewHolder> {
    private List<ModuleModel> modelList;
    private OnItemClickListener listener;

    /**
     * The listener is read only when a tap happens, so it can be set or replaced after items are
     * bound. While no listener is set, taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView moduleTitle;
        TextView moduleDescription;
        public ViewHolder(View view){
            super(view);
            moduleTitle = (TextView) view.findViewById(R.id.module_item_title);
            moduleDescription = (TextView) view.findViewById(R.id.module_item_description);
        }
    }

    public ModuleListAdapter(List<ModuleModel> moduleModelList){
        modelList = moduleModelList;
    }

    @Override
    public ModuleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_module_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModuleListAdapter.ViewHolder holder, final int position) {
        ModuleModel model = modelList.get(position);
        holder.moduleTitle.setText(model.getTitle());
        holder.moduleDescription.setText(model.getDescription());

        // The click reports the position fixed when this item was bound, so it matches the list
        // only as it stood at that bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    public interface  OnItemClickListener{
        void onClick(int position);
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
}
