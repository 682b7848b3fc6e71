/*
 * Binds a linked list of contacts to list rows that show the contact's name and a right-side
 * image. The image is displayed only for entries whose isOrg() is true. getView reuses row views
 * through a ViewHolder kept in the view's tag and reads directly from the list given to the
 * constructor. Changes to that list appear once the list is rebound.
 */
package com.talvoria.mi8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.ContactModel;

import java.util.LinkedList;

/**
 * contacts列表适配器
 */

public class ContactAdapter extends BaseAdapter{
    private LinkedList<ContactModel> mData;
    private Context mContext;

    public ContactAdapter(LinkedList<ContactModel> mData, Context mContext) {
        this.mData = mData;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so an id does not follow a contact when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder =null;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_contact_contact,parent,false);

            viewHolder.txt_name = (TextView)convertView.findViewById(R.id.listitem_contact_name);
            viewHolder.img_right = (ImageView)convertView.findViewById(R.id.listitem_contact_right);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.txt_name.setText(mData.get(position).getName());
        // Visibility is set on both branches because a recycled row may come from an entry of the
        // other kind; GONE also frees the image's space.
        if (mData.get(position).isOrg()){
            viewHolder.img_right.setVisibility(View.VISIBLE);
        }else {
            viewHolder.img_right.setVisibility(View.GONE);
        }
        return convertView;
    }

    public final class ViewHolder{
        public TextView txt_name ;
        public ImageView img_right ;
    }
}
