/*
 * Shows bound devices as rows built from ItemInfo records: the label as title, the hint as device
 * number, the tip as bind time and the value as the project the device takes part in. getView
 * inflates item_device_setting for each new row view, caches its children in a holder kept as the
 * view's tag, and refills them for whichever record the position points to. The edit icon follows
 * the record's enabled flag. The adapter attaches no click listener, and the list it reads is the
 * caller's own, refreshed through notifyDataSetChanged.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.cloudpiling.model.ItemInfo;
import com.alrovio.pilingmanager.R;

import java.util.List;

/**
 * 设备已绑定列表
 */

public class DeviceSettingAdapter extends BaseAdapter {
    /**
     * Stored by reference; the caller edits this list and then calls notifyDataSetChanged.
     */
    private List<ItemInfo> items;
    private LayoutInflater inflater;
    private Context context;

    public DeviceSettingAdapter(final Context context, final List<ItemInfo> items) {
        this.items = items;
        this.context = context;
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
        // The id is just the position, so it shifts when earlier records are removed.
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
        DeviceSettingViewHolder pileViewHolder = null;
        final ItemInfo data = items.get(position);
        int type = getItemViewType(position);

        // The holder is created once per inflated view and read back from the tag on reuse, so
        // findViewById runs only for new views.
        if (convertView == null) {
            switch (type) {
                case 1:     // 设备绑定
                    pileViewHolder = new DeviceSettingViewHolder();
                    convertView = inflater.inflate(R.layout.item_device_setting, null);
                    pileViewHolder.icon = convertView.findViewById(R.id.img_ico);
                    pileViewHolder.title = convertView.findViewById(R.id.txt_title);
                    pileViewHolder.tip = convertView.findViewById(R.id.txt_tip);
                    pileViewHolder.id = convertView.findViewById(R.id.txt_id);
                    pileViewHolder.time = convertView.findViewById(R.id.txt_time);
                    pileViewHolder.project = convertView.findViewById(R.id.txt_project);
                    pileViewHolder.editIcon = convertView.findViewById(R.id.img_edit);
                    convertView.setTag(pileViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:     // 设备绑定
                    pileViewHolder = (DeviceSettingAdapter.DeviceSettingViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:     // 设备绑定
                pileViewHolder.title.setText(data.getLabel());
                // The prefixes are literal text; for example, a hint of A01 renders as 设备编号：A01.
                pileViewHolder.id.setText("设备编号：" + data.getHint());
                pileViewHolder.time.setText("绑定时间：" + data.getTip());
                // getValue must not be null because isEmpty is called on it. An empty string hides
                // the project line instead of showing a bare prefix.
                if (data.getValue().isEmpty()) {
                    pileViewHolder.project.setVisibility(View.GONE);
                } else {
                    pileViewHolder.project.setVisibility(View.VISIBLE);
                    pileViewHolder.project.setText("参与项目：" + data.getValue());
                }

                // Both visibility states are set because a recycled view keeps whatever the
                // previous record left.
                if (data.isEnabled()) {
                    pileViewHolder.editIcon.setVisibility(View.VISIBLE);
                } else {
                    pileViewHolder.editIcon.setVisibility(View.GONE);
                }
                break;
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter so attached list views redraw from the current list.
        super.notifyDataSetChanged();
    }

    class DeviceSettingViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView tip;
        private TextView id;
        private TextView time;
        private TextView project;
        private ImageView editIcon;
    }
}
