package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.cloudpiling.callback.MemberActionHandler;
import com.alrovio.cloudpiling.model.TaskItem;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;

import java.util.List;

/**
 * Mixes section-title rows (kind 1) with member rows (kind 2), each with its own layout and
 * holder.
 */
public class MemberListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<TaskItem> items;
    private MemberActionHandler handler;

    public MemberListAdapter(Context context, List<TaskItem> items, MemberActionHandler handler) {
        this.items = items;
        this.context = context;
        this.handler = handler;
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
        // The returned kind must fall between 0 and getViewTypeCount() - 1. Kinds 1 and 2
        // therefore need a count of at least 3.
        return items.get(position).getKind();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final TaskItem item = (TaskItem) items.get(position);

        MemberHolder holder = null;
        TitleHolder titleHolder = null;
        int type = getItemViewType(position);

            // Which holder gets filled depends on the kind. Only titleHolder is used for titles and
            // only holder for members.
            if (view == null) {
                switch (type) {
                    case 1: {
                        titleHolder = new TitleHolder();
                        view = inflater.inflate(R.layout.item_list_title, null);
                        titleHolder.titleText = (TextView) view.findViewById(R.id.txt_title);
                        view.setTag(titleHolder);
                        break;
                    }
                    case 2: {
                        holder = new MemberHolder();
                        view = inflater.inflate(R.layout.item_member, null);
                        holder.icon = (ImageView) view.findViewById(R.id.img_ico);
                        holder.nameText = (TextView) view.findViewById(R.id.txt_name);
                        holder.callButton = (ImageView) view.findViewById(R.id.btn_call);
                        holder.moreButton = (ImageView) view.findViewById(R.id.btn_more);

                        view.setTag(holder);
                        break;
                    }
                }
            } else {
                switch (type) {
                    case 1: {
                        titleHolder = (TitleHolder) view.getTag();
                        break;
                    }
                    case 2: {
                        holder = (MemberHolder) view.getTag();
                        break;
                    }
                }
            }

            switch (type) {
                case 1: {
                    titleHolder.titleText.setText(item.getTitle());
                    break;
                }
                case 2: {
                    holder.nameText.setText(item.getName());
                    // The listener is replaced on every bind so a recycled row dials the number of
                    // the item it shows now.
                    holder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null or empty detail shows a message and returns without opening
                            // the dialer.
                            if (item.getPhone() == null || item.getPhone().isEmpty()){
                                ((BaseActivity)context).toast("没有可以拨打的电话，用户隐藏或未设置");
                                return;
                            }
                            // ACTION_DIAL only opens the dialer with the number filled in. The
                            // user still places the call.
                            Intent intent=new Intent("android.intent.action.DIAL", Uri.parse("tel:"+item.getPhone()));
                            context.startActivity(intent);
                        }
                    });

                    // Both branches set visibility, because a recycled row would otherwise keep
                    // the previous row's state.
                    if (item.getRoleId() == 2 || item.getRoleId() == 8) {
                        holder.moreButton.setVisibility(View.GONE);
                    }else{
                        holder.moreButton.setVisibility(View.VISIBLE);
                    }
                    // This check runs after the count check, so an unflagged item always hides the
                    // button whatever its count.
                    if (!item.isBuilding()){
                        holder.moreButton.setVisibility(View.GONE);
                    }

                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.onMoreClick(item,v);
                        }
                    });
                    break;
                }
            }
        if (view == null) {
            Log.i(">>>",position+"");
        }

        return view;
    }


    class TitleHolder {
        private TextView titleText;
    }

    class MemberHolder {
        private ImageView icon;
        private TextView nameText;
        private ImageView callButton;
        private ImageView moreButton;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
