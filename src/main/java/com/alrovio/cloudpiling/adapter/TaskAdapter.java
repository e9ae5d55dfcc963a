/*
 * Lists the piles of one group, showing each pile's remark, a status label and an icon picked from
 * its status code. CardAdapter creates one of these for each task card. For a pile with status 2,
 * a user whose roleId on the hosting ProjectActivity is "2" or "6" sees the status label turned
 * into a delete link. The link opens a confirmation prompt, and confirming calls the activity's
 * deletePole with the pile's plan id and title. Because of the casts, the context has to be a
 * ProjectActivity with a non-null roleId whenever a status-2 row is bound.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.model.PileStatus;
import com.alrovio.pilingmanager.R;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.List;

public class TaskAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is held as given; row positions index straight into it.
     */
    private List<PileStatus> tasks;

    class ViewHolder {
        private ImageView icon;
        private TextView titleText, statusText;
    }

    public TaskAdapter(Context context, List<PileStatus> tasks){
        this.tasks = tasks;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // The pile is final because the click and dialog listeners below capture it after getView
        // returns.
        final PileStatus task = this.tasks.get(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case 1:
                    viewHolder = new ViewHolder();
                    convertView = this.inflater.inflate(R.layout.item_task, null);

                    viewHolder.icon = (ImageView)convertView.findViewById(R.id.img_ico);
                    viewHolder.titleText = (TextView)convertView.findViewById(R.id.txt_text);
                    viewHolder.statusText = (TextView)convertView.findViewById(R.id.txt_status);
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
                viewHolder.titleText.setText(task.getRemark());
                // Label text, grey color and no click are set on every bind because a recycled row
                // may still show (and open) the delete link of a status-2 pile.
                viewHolder.statusText.setText(task.getStatusLabel());
                viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.bice_alpha_light));
                viewHolder.statusText.setOnClickListener(null);
                // The icon resources map status 1 to finished, 2 to not working, 3 to error, 4 to
                // abandoned and 5 to working.
                switch (task.getStatus()) {
                    case 1:
                        viewHolder.icon.setImageResource(R.mipmap.img_task_finish);
                        break;
                    case 2:
                        viewHolder.icon.setImageResource(R.mipmap.img_task_notwork);
                        // Roles are compared as strings against the activity's roleId field, and
                        // only "2" and "6" get the delete link.
                        if (((ProjectActivity)context).roleId.equals("2") || ((ProjectActivity)context).roleId.equals("6")) {
                            // The link replaces the status label with the delete text and the link
                            // color.
                            viewHolder.statusText.setText(context.getText(R.string.delete_task));
                            viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.blue_link));
                            viewHolder.statusText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the link opens a prompt naming the pile. Its button
                                    // listener passes the pile's plan id and title to
                                    // deletePole.
                                    SelectDialog.show(context, "提示", "确定要删除计划中的" + task.getRemark() + "桩位？", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ProjectActivity)context).deletePole(task.getPlanId(), task.getTitle());
                                        }
                                    });
                                }
                            });
                        } else {
                            // This repeats the defaults set before the switch, so the label stays
                            // a plain grey status for other roles.
                            viewHolder.statusText.setText(task.getStatusLabel());
                            viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.bice_alpha_light));
                            viewHolder.statusText.setOnClickListener(null);
                        }
                        break;
                    case 3:
                        viewHolder.icon.setImageResource(R.mipmap.img_task_error);
                        break;
                    case 4:
                        viewHolder.icon.setImageResource(R.mipmap.img_task_abandon);
                        break;
                    case 5:
                        viewHolder.icon.setImageResource(R.mipmap.img_task_working);
                        break;
                }
                break;
            default:
                break;
        }
        return convertView;
    }
}
