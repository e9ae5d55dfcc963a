/*
 * Shows each project's label in a row with a delete icon, and reports a tap on that icon by
 * sending the row's position to the listener given at construction. The icon is visible only for
 * an item whose isEnabled is true. Each row stores a ViewHolder in its tag, which getView reads
 * back when the list recycles the row.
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

public class ProjectManageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ItemInfo> projects;
    /**
     * The listener may be null; a tap on the delete icon then does nothing.
     */
    private ItemActionListener listener;

    class ViewHolder {
        private TextView nameText;
        private ImageView deleteIcon;
    }

    public ProjectManageAdapter(Context context, List<ItemInfo> projects, ItemActionListener listener){
        this.projects = projects;
        this.context = context;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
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
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        ItemInfo project = this.projects.get(position);
        // The type is always 1 here, so only the case 1 branches below run.
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case 1:
                    viewHolder = new ViewHolder();
                    convertView = this.inflater.inflate(R.layout.item_project_manage, null);
                    viewHolder.nameText = (TextView)convertView.findViewById(R.id.poj_name);
                    viewHolder.deleteIcon = (ImageView)convertView.findViewById(R.id.img_delete);

                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    viewHolder = (ViewHolder)convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 1:
                //初始化数据
                viewHolder.nameText.setText(project.getLabel());
                // Visibility is set in both branches on every bind, so a recycled row never keeps
                // the state of the project it showed before.
                if (project.isEnabled()) {
                    viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteIcon.setVisibility(View.GONE);
                }
                // A new listener is set on every bind and replaces the old one; it captures this
                // call's final position, so a recycled row reports the position it now shows.
                viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onItemAction(position);
                    }
                });
                break;
            default:
                break;
        }
        return convertView;
    }
}
