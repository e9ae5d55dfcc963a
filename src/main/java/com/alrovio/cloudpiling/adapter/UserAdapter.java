/*
 * Shows each user's label in a row with a delete icon, and reports a tap on that icon by sending
 * the row's position to the listener given at construction. The icon appears only when the item's
 * isEnabled is true and the adapter was built with showDelete set to true. Each row stores a
 * ViewHolder in its tag, which getView reads back when the list recycles the row. Only case 1 is
 * bound, because getItemViewType always returns 1.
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

public class UserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ItemInfo> users;
    /**
     * The listener may be null; a tap on the delete icon then does nothing.
     */
    private ItemActionListener listener;
    /**
     * When false, this hides the delete icon on every row, whatever each item's isEnabled returns.
     */
    private boolean showDelete;

    class ViewHolder {
        private ImageView icon;
        private ImageView deleteIcon;
        private TextView titleText;
        private TextView tipText;
    }

    public UserAdapter(Context context, List<ItemInfo> users, ItemActionListener listener, boolean showDelete){
        this.users = users;
        this.context = context;
        this.listener = listener;
        this.showDelete = showDelete;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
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
        // Positions index straight into the caller's list, which is held without a copy.
        ItemInfo user = this.users.get(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case 1:
                    viewHolder = new ViewHolder();
                    convertView = this.inflater.inflate(R.layout.item_user, null);
                    viewHolder.icon = (ImageView)convertView.findViewById(R.id.img_ico);
                    viewHolder.titleText = (TextView)convertView.findViewById(R.id.txt_title);
                    viewHolder.tipText = (TextView)convertView.findViewById(R.id.txt_tip);
                    viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.img_delete);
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
                viewHolder.titleText.setText(user.getLabel());
                // Enabled status sets the visibility first, and showDelete can then only hide the
                // icon. For example, an enabled user in an adapter built with showDelete false
                // ends up GONE.
                if (user.isEnabled()) {
                    viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteIcon.setVisibility(View.GONE);
                }
                if (!showDelete) {
                    viewHolder.deleteIcon.setVisibility(View.GONE);
                }
                // A new listener is set on every bind and replaces the recycled row's old one; it
                // captures this call's final position, so a tap reports the row currently shown.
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
