/*
 * Lists points from maps. Each row shows the point's name, its x, y and z values, and its l and r
 * values, with a delete icon that sends the row position to an ItemActionListener. getView
 * inflates item_addpoint_select for each new row view, keeps its children in a holder stored as
 * the view's tag and rebinds them on reuse. The adapter never removes anything itself; the
 * listener's owner changes the shared list and calls notifyDataSetChanged.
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
import java.util.Map;

/**
 * 自定义测点选择列表
 */

public class PointSelectAdapter extends BaseAdapter {
    private Context context;
    /**
     * Stored by reference from the points argument. The keys read are "name", "x", "y", "z", "l"
     * and "r".
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * May be null; delete taps then do nothing.
     */
    private ItemActionListener listener;

    public PointSelectAdapter(final Context context, final List<Map<String, Object>> points, final ItemActionListener listener) {
        this.items = points;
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
        // The position stands in as the id, so it changes when earlier points are removed.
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
        PointViewHolder pointViewHolder = null;
        final Map<String, Object> data = items.get(position);
        int type = getItemViewType(position);

        // Children are looked up once per inflated view and cached in the tag; recycled views
        // reuse the cached holder.
        if (convertView == null) {
            switch (type) {
                case 1:
                    pointViewHolder = new PointViewHolder();
                    convertView = inflater.inflate(R.layout.item_addpoint_select, null);
                    pointViewHolder.icon = convertView.findViewById(R.id.img_ico);
                    pointViewHolder.title = convertView.findViewById(R.id.txt_title);
                    pointViewHolder.xText = convertView.findViewById(R.id.txt_x);
                    pointViewHolder.yText = convertView.findViewById(R.id.txt_y);
                    pointViewHolder.zText = convertView.findViewById(R.id.txt_z);
                    pointViewHolder.rlText = convertView.findViewById(R.id.txt_rl);
                    pointViewHolder.deleteButton = convertView.findViewById(R.id.img_delete);
                    convertView.setTag(pointViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    pointViewHolder = (PointViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:
                // Each value goes through string concatenation, so a missing key shows as "null"
                // and numbers print through their own toString; for example, an x of 12.5 shows as
                // X:12.5.
                pointViewHolder.title.setText("" + data.get("name"));
                pointViewHolder.xText.setText("X:" + data.get("x"));
                pointViewHolder.yText.setText("Y:" + data.get("y"));
                pointViewHolder.zText.setText("Z:" + data.get("z"));
                // L and R share one view: an l of 3 and an r of 4 render as "L:3  R:4".
                pointViewHolder.rlText.setText("L:" + data.get("l") + "  R:" + data.get("r"));

                // Rebound on every call, so the captured position is the row currently shown, not
                // the one the recycled view first displayed.
                pointViewHolder.deleteButton.setOnClickListener(new View.OnClickListener(){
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

    class PointViewHolder {
        ImageView icon;
        TextView title;
        TextView xText;
        TextView yText;
        TextView zText;
        TextView rlText;
        ImageView deleteButton;
    }
}
