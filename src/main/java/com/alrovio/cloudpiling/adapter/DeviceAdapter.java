/*
 * Binds a list of ItemInfo records to device rows in a ListView, showing each record's label and
 * hint and a delete icon only for enabled records. getView inflates item_device for each new row
 * view, stores the child views it looks up in a DeviceViewHolder set as the view's tag, and reads
 * that holder back when the list passes in a recycled view. Tapping a delete icon sends the row
 * position to the ItemActionListener. The adapter never changes the list itself: the caller edits
 * the shared list and then calls notifyDataSetChanged.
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
import com.alrovio.cloudpiling.model.ItemInfo;
import com.alrovio.pilingmanager.R;

import java.util.List;

/**
 * 自定义设备管理列表
 */

public class DeviceAdapter extends BaseAdapter {
    /**
     * Stored by reference from the constructor, so changes the caller makes to this list show on
     * the next redraw.
     */
    private List<ItemInfo> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * May be null; taps on the delete icon are then ignored.
     */
    private ItemActionListener listener;

    public DeviceAdapter(final Context context, final List<ItemInfo> items, final ItemActionListener listener) {
        this.items = items;
        this.context = context;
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
        // The position doubles as the id, so a row's id changes when items are inserted or removed
        // before it.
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
        DeviceViewHolder deviceViewHolder = null;
        final ItemInfo data = items.get(position);
        int type = getItemViewType(position);

        // A fresh view has its children looked up once and cached in the tag; a recycled view
        // reuses that holder, so scrolling avoids repeated findViewById calls.
        if (convertView == null) {
            switch (type) {
                case 1:
                    deviceViewHolder = new DeviceViewHolder();
                    convertView = inflater.inflate(R.layout.item_device, null);
                    deviceViewHolder.icon = convertView.findViewById(R.id.img_ico);
                    deviceViewHolder.title = convertView.findViewById(R.id.txt_title);
                    deviceViewHolder.tip = convertView.findViewById(R.id.txt_tip);
                    deviceViewHolder.info = convertView.findViewById(R.id.txt_info);
                    deviceViewHolder.deleteButton = convertView.findViewById(R.id.img_delete);
                    convertView.setTag(deviceViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    deviceViewHolder = (DeviceViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:
                deviceViewHolder.title.setText(data.getLabel());
                deviceViewHolder.info.setText(data.getHint());
                // Both visibility states are set because a recycled view still carries whatever
                // the previous item left.
                if (data.isEnabled()) {
                    deviceViewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deviceViewHolder.deleteButton.setVisibility(View.GONE);
                }

                // A new listener is attached on every bind, so the captured position matches the
                // item this recycled view now shows.
                deviceViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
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

    class DeviceViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView tip;
        private TextView info;
        private ImageView deleteButton;
    }
}
