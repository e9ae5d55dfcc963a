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
 * Lists projects from maps holding "title", "canClick" (Boolean) and "status" (Integer).
 */
public class ProjectAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Map<String,Object>> items;    //obj: Project

    public ProjectAdapter(Context context, List<Map<String, Object>> items) {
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
        return 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Map<String,Object> obj = items.get(position);
        ProjectHolder holder = null;

        int type = getItemViewType(position);

        if (view == null) {
            switch (type) {
                case 1: {
                    holder = new ProjectHolder();
                    view = inflater.inflate(R.layout.item_project, null);
                    holder.icon = (ImageView) view.findViewById(R.id.img_ico);
                    holder.nameText = (TextView) view.findViewById(R.id.poj_name);
                    holder.rightArrow = (ImageView) view.findViewById(R.id.img_right);
                    view.setTag(holder);
                    break;
                }
            }
        } else {
            switch (type) {
                case 1: {
                    holder = (ProjectHolder) view.getTag();
                    break;
                }
            }
        }

        switch (type) {
            case 1: {
                holder.nameText.setText(obj.get("title") + "");
                // These casts unbox the map values. A missing key or a value of another type
                // throws while the row is bound.
                final boolean canClick = (boolean) obj.get("canClick");
                final int status = (int) obj.get("status");

                // Status 0 and 1 pick the icon. Any other value leaves whatever icon the recycled
                // view had.
                if (status == 0){
                    holder.icon.setImageResource(R.mipmap.img_project_delete);
                }else if (status == 1){
                    holder.icon.setImageResource(R.mipmap.img_project);
                }

                // Both branches reset the arrow and alpha so recycled rows don't keep the dimmed
                // look. Rows that can't be clicked are drawn at half opacity with no arrow.
                if (canClick){
                    holder.rightArrow.setVisibility(View.VISIBLE);
                    holder.icon.setAlpha(1.0f);
                    holder.nameText.setAlpha(1.0f);
                }else{
                    holder.rightArrow.setVisibility(View.GONE);
                    holder.icon.setAlpha(0.5f);
                    holder.nameText.setAlpha(0.5f);
                }

                break;
            }
        }

        return view;
    }

    class ProjectHolder {
        ImageView icon;
        TextView nameText;
        ImageView rightArrow;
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
