package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.pilingmanager.R;

import java.util.List;
import java.util.Map;

/**
 * Lists projects with an unread-message badge, reusing the item_project layout and its
 * txt_new_msg_num view.
 */
public class ProjectMsgAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Map<String,Object>> items;

    public ProjectMsgAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.context = context;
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
    public int getItemViewType(int position) {
        // The single type is 0, which is inside the valid range 0 to getViewTypeCount() - 1 for a
        // count of 1.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Map<String,Object> obj = items.get(position);
        ProjectMsgHolder holder = null;

        int type = getItemViewType(position);

        if (view == null) {
            switch (type) {
                case 0: {
                    holder = new ProjectMsgHolder();
                    view = inflater.inflate(R.layout.item_project, null);
                    holder.icon = (ImageView) view.findViewById(R.id.img_ico);
                    holder.nameText = (TextView) view.findViewById(R.id.poj_name);
                    holder.unreadText = (TextView) view.findViewById(R.id.txt_new_msg_num);
                    holder.rightArrow = (ImageView) view.findViewById(R.id.img_right);
                    view.setTag(holder);
                    break;
                }
            }
        } else {
            switch (type) {
                case 0: {
                    holder = (ProjectMsgHolder) view.getTag();
                    break;
                }
            }
        }

        switch (type) {
            case 0: {
                holder.nameText.setText(obj.get("title") + "");
                // "read" must hold an Integer: it is unboxed here, so a missing key throws. Any
                // non-zero value, negatives included, shows the badge with that number. Zero hides
                // it.
                int read = (int) obj.get("read");
                if (read != 0){
                    holder.unreadText.setVisibility(View.VISIBLE);
                    holder.unreadText.setText(obj.get("read") + "");
                }else{
                    // The badge is hidden explicitly, because a recycled row may still show the
                    // previous project's count.
                    holder.unreadText.setVisibility(View.GONE);
                }
                break;
            }
        }

        return view;
    }

    class ProjectMsgHolder {
        ImageView icon;
        TextView nameText;
        ImageView rightArrow;
        TextView unreadText;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
