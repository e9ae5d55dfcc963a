package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alrovio.cloudpiling.model.Record;
import com.alrovio.pilingmanager.R;

import java.util.List;

/**
 * Shows one checkbox row per Record, with a title and a tip. The checkbox mirrors each Record's
 * selected flag.
 */
public class PermissionAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<Record> items;
    int mode;

    public PermissionAdapter(Context context, List<Record> list, int mode) {
        this.context = context;
        this.items = list;
        this.mode = mode;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching lets the layout's root parameters
            // take effect. ListView adds the row itself.
            convertView = inflater.inflate(R.layout.item_permission, parent, false);
            holder = new PermissionHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.ck_select);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.tipText = (TextView) convertView.findViewById(R.id.txt_tip);
            convertView.setTag(holder);
        } else {
            holder = (PermissionHolder) convertView.getTag();
        }
        holder.titleText.setText(items.get(position).getTitle());
        holder.tipText.setText(items.get(position).getContent());
        // The checkbox is set both ways on every bind, because recycled rows would otherwise keep
        // the old checked state.
        if (items.get(position).isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    class PermissionHolder {
        CheckBox checkBox;
        TextView titleText;
        TextView tipText;
    }
}
