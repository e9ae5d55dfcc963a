/*
 * Renders a single-choice device list from maps, one CheckedTextView per row. Each map supplies
 * the name under "equipment_name", a Boolean "isSelected" that drives the check mark and an
 * Integer "check" that picks the text colour. Row views are reused through a holder stored in the
 * view's tag. Selection is changed by the caller editing the maps and calling
 * notifyDataSetChanged.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.alrovio.pilingmanager.R;

import java.util.List;
import java.util.Map;

/**
 *
 *  自定义单选列表
 */

public class DeviceSelectAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map must hold "check" as an Integer and "isSelected" as a Boolean; a missing key or a
     * value of another type makes the casts in getView throw.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public DeviceSelectAdapter(final Context context, final List<Map<String, Object>> items) {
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
        // The position is used as the id, so ids follow list order rather than the device.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceSelectViewHolder deviceViewHolder = null;
        final Map<String, Object> data = items.get(position);
        int type = getItemViewType(position);

        if (convertView == null) {
            switch (type) {
                case 1:
                    deviceViewHolder = new DeviceSelectViewHolder();
                    convertView = inflater.inflate(R.layout.item_select_device, null);
                    deviceViewHolder.text = convertView.findViewById(R.id.text1);
                    convertView.setTag(deviceViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    deviceViewHolder = (DeviceSelectViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:
                // Appending "" turns a missing name into the text "null" instead of throwing.
                deviceViewHolder.text.setText(data.get("equipment_name") + "");
                int status = (int) data.get("check");
                // Both states are set explicitly so a recycled row does not keep the previous
                // item's check mark.
                if ((boolean) data.get("isSelected")) {      // 选中状态
                    deviceViewHolder.text.setChecked(true);
                } else {
                    deviceViewHolder.text.setChecked(false);
                }

                // Status 0 gets the titlebar colour; any other value, for example 1 or -1, gets
                // the process colour.
                if (status == 0) {
                    deviceViewHolder.text.setTextColor(context.getColor(R.color.bice_titlebar));
                } else {
                    deviceViewHolder.text.setTextColor(context.getColor(R.color.bice_process));
                }
                break;
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class DeviceSelectViewHolder {
        CheckedTextView text;
    }
}
