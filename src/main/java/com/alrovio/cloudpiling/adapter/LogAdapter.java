/*
 * Builds a log list that mixes date header rows with log cards, both taken from maps. Each map's
 * "type" value picks the layout: 0 inflates a card with title, status tip, start time, end time
 * and info, and 1 inflates a header that shows "date". getViewTypeCount reports two types, so the
 * ListView recycles card views only into card rows and header views only into header rows; this
 * keeps the tag cast in getView matched to the holder it finds. The status tip's colour is chosen
 * from its text.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrovio.pilingmanager.R;

import java.util.List;
import java.util.Map;

/**
 * 自定义日志列表
 */

public class LogAdapter extends BaseAdapter {
    /**
     * Every map needs an Integer "type" of 0 or 1. Card maps also need a non-null "tip", and
     * header maps a "date".
     */
    private List<Map<String, Object>> items;
    private Context context;
    private LayoutInflater inflater;

    public LogAdapter(final Context context, final List<Map<String, Object>> items) {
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Unboxes the stored Integer, so a map without a "type" key throws here.
        return (int) items.get(position).get("type");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder categoryViewHolder = null;
        LogViewHolder logViewHolder = null;
        Map<String, Object> data = items.get(position);
        int type = getItemViewType(position);

        // Only the holder matching the row type is created or read; the other stays null and is
        // not touched.
        if (convertView == null) {
            switch (type) {
                case 0:     // 日志卡片布局
                    logViewHolder = new LogViewHolder();
                    convertView = inflater.inflate(R.layout.card_logs, null);
                    logViewHolder.title = convertView.findViewById(R.id.txt_title);
                    logViewHolder.tip = convertView.findViewById(R.id.txt_tip);
                    logViewHolder.startTime = convertView.findViewById(R.id.txt_startTime);
                    logViewHolder.endTime = convertView.findViewById(R.id.txt_endTime);
                    logViewHolder.info = convertView.findViewById(R.id.txt_info);
                    convertView.setTag(logViewHolder);
                    break;
                case 1:     // 标题布局
                    categoryViewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.item_title, null);
                    categoryViewHolder.text = convertView.findViewById(R.id.text);
                    convertView.setTag(categoryViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 0:     // 日志卡片布局
                    logViewHolder = (LogViewHolder) convertView.getTag();
                    break;
                case 1:     // 标题布局
                    categoryViewHolder = (TitleViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 0:     // 日志卡片
                // Appending "" makes a missing value display as "null" rather than throw.
                logViewHolder.title.setText(data.get("title") + "");
                logViewHolder.tip.setText(data.get("tip") + "");
                logViewHolder.startTime.setText(data.get("startTime") + "");
                logViewHolder.endTime.setText(data.get("endTime") + "");
                logViewHolder.info.setText(data.get("info") + "");
                // A tip of "异常" gets the warning colour, "废弃" gets the error colour, and any other
                // text gets the light default. The colour is set on every bind because a recycled
                // card keeps the last one.
                if(data.get("tip").equals("异常")){
                    logViewHolder.tip.setTextColor(context.getResources().getColor(R.color.status_warning));
                } else if(data.get("tip").equals("废弃")){
                    logViewHolder.tip.setTextColor(context.getResources().getColor(R.color.status_error));
                } else {
                    logViewHolder.tip.setTextColor(context.getResources().getColor(R.color.bice_alpha_light));
                }
                break;
            case 1:     // 标题
                // A header row shows only the "date" value; the rest of its map is ignored.
                categoryViewHolder.text.setText(data.get("date") + "");
                break;
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class TitleViewHolder {
        TextView text;
    }

    class LogViewHolder {
        TextView title;
        TextView tip;
        TextView startTime;
        TextView endTime;
        TextView info;
    }
}
