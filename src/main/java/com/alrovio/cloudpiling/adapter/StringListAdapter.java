/*
 * Shows a list of strings in a layout the caller chooses, writing each string into the title view
 * and sending delete-icon taps, by position, to an ItemActionListener. The chosen layout must
 * contain txt_title and img_delete, which getView uses directly; img_ico and txt_tip are looked up
 * but never filled. Row views are reused through a holder kept in the view's tag, and the caller
 * changes the shared list and calls notifyDataSetChanged to refresh.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.cloudpiling.callback.ItemActionListener;
import com.alrovio.pilingmanager.R;

import java.util.List;

/**
 * 自定义字符串列表
 */

public class StringListAdapter extends BaseAdapter {
    /**
     * Stored by reference, so the listener's owner can remove entries and then call
     * notifyDataSetChanged.
     */
    private List<String> items;
    private LayoutInflater inflater;
    private Context context;
    private ItemActionListener listener;
    /**
     * Inflated for every new row view; all rows share it because there is one view type.
     */
    private int layoutResId;

    public StringListAdapter(final Context context, final int layoutResId, final List<String> items, final ItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.layoutResId = layoutResId;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The index doubles as the id, so equal strings at different positions still get distinct
        // ids.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StringListViewHolder stringViewHolder = null;
        final String data = items.get(position);
        int type = getItemViewType(position);

        // A new view gets its holder built and tagged once; a recycled view returns the tagged
        // holder, so findViewById runs only on inflation.
        if (convertView == null) {
            switch (type) {
                case 1:
                    stringViewHolder = new StringListViewHolder();
                    convertView = inflater.inflate(layoutResId, null);
                    stringViewHolder.icon = convertView.findViewById(R.id.img_ico);
                    stringViewHolder.title = convertView.findViewById(R.id.txt_title);
                    stringViewHolder.tip = convertView.findViewById(R.id.txt_tip);
                    stringViewHolder.deleteIcon = convertView.findViewById(R.id.img_delete);
                    convertView.setTag(stringViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    stringViewHolder = (StringListViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:
                stringViewHolder.title.setText(data);
                // A fresh listener is set on every bind so a recycled row reports its current
                // position, not the one it was first built for.
                stringViewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position indexes items at bind time; for example, tapping the
                            // third row reports 2, which the owner can pass to remove before
                            // calling notifyDataSetChanged.
                            listener.onItemAction(position);
                        }
                    }
                });
                break;
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class StringListViewHolder {
        ImageView icon;
        TextView title;
        TextView tip;
        ImageView deleteIcon;
    }
}
