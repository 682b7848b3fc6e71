/*
 * Binds a linked list of messages to list rows that show an icon, an unread badge, a title, the
 * content and a date. Rows are reused through a ViewHolder stored in the view's tag, and every
 * field is rewritten on each bind so a recycled row keeps none of its old data. getItem returns
 * null and ids are positions, so callers index the list themselves.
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
import com.talvoria.mi8.model.MessageModel;

import java.util.LinkedList;

/**
 * message列表适配器
 */

public class MessageAdapter extends BaseAdapter{
    private LinkedList<MessageModel> mData;
    private Context mContext;

    public MessageAdapter(LinkedList<MessageModel> mData, Context mContext) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_message_message,parent,false);

            viewHolder.img_icon = (ImageView)convertView.findViewById(R.id.listitem_message_icon);
            viewHolder.txt_unread = (TextView)convertView.findViewById(R.id.listitem_message_unread);
            viewHolder.txt_title = (TextView)convertView.findViewById(R.id.listitem_message_title);
            viewHolder.txt_content = (TextView)convertView.findViewById(R.id.listitem_message_content);
            viewHolder.txt_date = (TextView)convertView.findViewById(R.id.listitem_message_date);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Only the exact empty string hides the badge. An unread value of "" gives GONE, while "3"
        // or a null value leaves the badge VISIBLE, because "".equals(null) is false.
        if ("".equals(mData.get(position).getUnread())){
            viewHolder.txt_unread.setVisibility(View.GONE);
        }else {
            viewHolder.txt_unread.setVisibility(View.VISIBLE);
        }
        // The icon value is used as a drawable resource id and set as the background, not as the
        // image source.
        viewHolder.img_icon.setBackgroundResource(mData.get(position).getIcon());
        viewHolder.txt_unread.setText(mData.get(position).getUnread());
        viewHolder.txt_title.setText(mData.get(position).getTitle());
        viewHolder.txt_content.setText(mData.get(position).getContent());
        viewHolder.txt_date.setText(mData.get(position).getDate());
        return convertView;
    }

    public final class ViewHolder{
        public ImageView img_icon ;
        public TextView txt_unread;
        public TextView txt_title;
        public TextView txt_content;
        public TextView txt_date ;
    }
}
