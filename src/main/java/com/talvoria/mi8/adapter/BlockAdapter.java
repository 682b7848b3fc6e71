/*
 * Lays out a flat list of modules as rows of three text cells each, and turns a tap on a cell into
 * a message on the supplied Handler. getCount turns the module count into a row count, and getView
 * maps row position p to module indices 3p, 3p+1 and 3p+2, hiding the cells that fall past the end
 * of the list. Each visible cell gets a ModuleOnEvenClick bound to its module index. The module
 * list and the Handler are held by reference from the caller, so the rows follow whatever that
 * list holds when they are bound.
 */
package com.talvoria.mi8.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.Module;

import java.util.ArrayList;

/**
 * Block的适配器
 */

public class BlockAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<Module> mList;
    private Handler handler;

    public BlockAdapter(Context context, ArrayList<Module> list, Handler handler) {
        this.mContext = context;
        this.mList = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        int count;
        int size = mList.size();
        // Rounds size/3 up. For example, 7 modules gives 7%3=1, so floor(7/3.0)+1 = 3 rows; 6
        // modules gives exactly 2 rows; an empty list gives 0 rows.
        if (size % 3 == 0) {
            count = size / 3;
        } else {
            count = (int) Math.floor(size / 3.0) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder itemHolder;
        if (convertView == null) {
            itemHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.listitem_block_module, parent, false);
            itemHolder.tv1 = (TextView) convertView.findViewById(R.id.blockdetail_module_item_text1);
            itemHolder.tv2 = (TextView) convertView.findViewById(R.id.blockdetail_module_item_text2);
            itemHolder.tv3 = (TextView) convertView.findViewById(R.id.blockdetail_module_item_text3);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }


        // The first cell needs no bounds check because getCount rounds up, so index 3p of every
        // row is below the size; for 7 modules, row 2 starts at index 6.
        itemHolder.tv1.setText(mList.get(position * 3).getName());

        itemHolder.tv1.setOnClickListener(new ModuleOnEvenClick(position * 3));
        // Later cells are shown only when their index exists. In row 2 of a 7-module list, indices
        // 7 and 8 do not exist, so both cells become INVISIBLE, which keeps their space and the
        // three-column layout.
        if (((position * 3) + 1) < mList.size()) {
            itemHolder.tv2.setText(mList.get((position * 3) + 1).getName());
            itemHolder.tv2.setVisibility(View.VISIBLE);
            itemHolder.tv2.setOnClickListener(new ModuleOnEvenClick((position * 3) + 1));
        } else {
            System.out.println("position2:" + position);
            itemHolder.tv2.setVisibility(View.INVISIBLE);
        }
        if (((position * 3) + 2) < mList.size()) {
            itemHolder.tv3.setText(mList.get((position * 3) + 2).getName());
            itemHolder.tv3.setVisibility(View.VISIBLE);
            itemHolder.tv3.setOnClickListener(new ModuleOnEvenClick((position * 3) + 2));
        } else {
            System.out.println("position3:" + position);
            itemHolder.tv3.setVisibility(View.INVISIBLE);
        }
        return convertView;

    }

    static class ViewHolder {
        TextView tv1 ;
        TextView tv2 ;
        TextView tv3 ;
    }
    /**
     * 模块点击监听事件
     */
    private class ModuleOnEvenClick implements View.OnClickListener{
        /**
         * This is the index into mList, fixed when the row is bound, not the row position.
         */
        int pos = 0;

        public ModuleOnEvenClick(int position) {
            this.pos = position;
        }

        @Override
        public void onClick(View v) {
            // Each tap sends a new Message with what set to 3 and obj set to the tapped module's
            // id, read from the list at tap time.
            Message message = new Message();
            message.what = 3;
            message.obj = mList.get(pos).getModuleId();
            handler.sendMessage(message);
        }
    }
}
