/*
 * Feeds a list with two kinds of cards built from a list of sessions: a mode 1 session becomes a
 * five-slot weather strip, and a mode 2 session becomes a task card with project details and a
 * nested list of piles. getItemViewType returns each session's mode, so the list hands a recycled
 * view back only to a card of the same kind. getView either inflates a layout and stores a holder
 * in the view's tag, or reads that holder back, and then binds the session. Task cards fill their
 * nested list with a TaskAdapter, and setListViewHeight gives that list a fixed height from its
 * row count.
 */
package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.model.PileGroup;
import com.alrovio.cloudpiling.model.PileSession;
import com.alrovio.cloudpiling.model.WeatherItem;
import com.alrovio.pilingmanager.R;

import java.util.List;

public class CardAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the caller's list object itself, not a copy, so changes to it appear once
     * notifyDataSetChanged runs; getView also reads the card just before each position from it.
     */
    private List<PileSession> cards;

    /**
     * Slot i holds the views whose ids end in i + 1, so weather entry i is drawn into day i + 1 of
     * the layout.
     */
    class WeatherViewHolder {
        private ImageView[] icons = new ImageView[5];
        private TextView[] dates = new TextView[5];
        private TextView[] names = new TextView[5];
        private TextView[] temps = new TextView[5];
    }

    /**
     * Caches the text fields and nested pile list of a task card, so a recycled card skips the
     * findViewById lookups.
     */
    class TaskViewHolder {
        private TextView companyText, infoText, timeText, builderText, remarkText;
        private ListView taskList;
    }

    public CardAdapter(Context context, List<PileSession> cards){
        this.cards = cards;
        this.context = context;
        // The inflater is fetched once here and reused for every card getView creates.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel; for
        // example, 13.3 dp at density 1.5 gives 19.95 + 0.5 = 20.45, which becomes 20.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sets the height to the row height in dp, converted to px, times the adapter's row count; a
     * size of 0 falls back to 40 dp. At density 2 with 3 rows and size 40, each row is 80 px, so
     * the height is 240 px. The list must already have layout params, as it does once inflated
     * inside a card.
     */
    private void setListViewHeight(ListView listView, Adapter listAdapter, int mode, int size) {
        if (size == 0)
            size = 40;
        //固定列表高度
        int totalHeight = (dpToPx(this.context, size) * listAdapter.getCount());
        // The params are edited in place and then passed back through setLayoutParams, so the list
        // view is laid out again at the new height.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The session mode becomes the view type, so it has to fall in 0..2 to match
        // getViewTypeCount.
        return cards.get(position).getMode();
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to count - 1, so modes 1 and 2 need three.
        return 3;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeatherViewHolder weatherViewHolder = null;
        TaskViewHolder taskViewHolder = null;
        PileSession card = this.cards.get(position);
        int type = getItemViewType(position);
        // A null convertView means no recycled card is available, so one is inflated; otherwise
        // the list supplies a view made earlier for the same type, and its tag holds the matching
        // holder class.
        if (convertView == null) {
            switch (type) {
                case 1:
                    weatherViewHolder = new WeatherViewHolder();
                    // The layout is inflated with no parent, so the list attaches the returned
                    // view itself.
                    convertView = this.inflater.inflate(R.layout.card_weather, null);
                    weatherViewHolder.icons[0] = (ImageView)convertView.findViewById(R.id.img_weather_1);
                    weatherViewHolder.dates[0] = (TextView)convertView.findViewById(R.id.txt_weather_date_1);
                    weatherViewHolder.names[0] = (TextView)convertView.findViewById(R.id.txt_weather_name_1);
                    weatherViewHolder.temps[0] = (TextView)convertView.findViewById(R.id.txt_weather_tmp_1);
                    weatherViewHolder.icons[1] = (ImageView)convertView.findViewById(R.id.img_weather_2);
                    weatherViewHolder.dates[1] = (TextView)convertView.findViewById(R.id.txt_weather_date_2);
                    weatherViewHolder.names[1] = (TextView)convertView.findViewById(R.id.txt_weather_name_2);
                    weatherViewHolder.temps[1] = (TextView)convertView.findViewById(R.id.txt_weather_tmp_2);
                    weatherViewHolder.icons[2] = (ImageView)convertView.findViewById(R.id.img_weather_3);
                    weatherViewHolder.dates[2] = (TextView)convertView.findViewById(R.id.txt_weather_date_3);
                    weatherViewHolder.names[2] = (TextView)convertView.findViewById(R.id.txt_weather_name_3);
                    weatherViewHolder.temps[2] = (TextView)convertView.findViewById(R.id.txt_weather_tmp_3);
                    weatherViewHolder.icons[3] = (ImageView)convertView.findViewById(R.id.img_weather_4);
                    weatherViewHolder.dates[3] = (TextView)convertView.findViewById(R.id.txt_weather_date_4);
                    weatherViewHolder.names[3] = (TextView)convertView.findViewById(R.id.txt_weather_name_4);
                    weatherViewHolder.temps[3] = (TextView)convertView.findViewById(R.id.txt_weather_tmp_4);
                    weatherViewHolder.icons[4] = (ImageView)convertView.findViewById(R.id.img_weather_5);
                    weatherViewHolder.dates[4] = (TextView)convertView.findViewById(R.id.txt_weather_date_5);
                    weatherViewHolder.names[4] = (TextView)convertView.findViewById(R.id.txt_weather_name_5);
                    weatherViewHolder.temps[4] = (TextView)convertView.findViewById(R.id.txt_weather_tmp_5);
                    // The holder is stored in the tag so that a later call for a recycled weather
                    // card can pick it up in the else branch.
                    convertView.setTag(weatherViewHolder);
                    break;
                case 2:
                    taskViewHolder = new TaskViewHolder();
                    convertView = this.inflater.inflate(R.layout.card_task, null);
                    taskViewHolder.companyText = (TextView)convertView.findViewById(R.id.txt_company);
                    taskViewHolder.infoText = (TextView)convertView.findViewById(R.id.txt_info);
                    taskViewHolder.timeText = (TextView)convertView.findViewById(R.id.txt_time);
                    taskViewHolder.remarkText = (TextView)convertView.findViewById(R.id.txt_remark);
                    taskViewHolder.builderText = (TextView)convertView.findViewById(R.id.txt_builder);
                    taskViewHolder.taskList = (ListView)convertView.findViewById(R.id.list_task);
                    convertView.setTag(taskViewHolder);
                    break;
            }
        } else {
            // The cast matches the holder stored when the view was created, because views are
            // recycled only within one view type.
            switch (type) {
                case 1:
                    weatherViewHolder = (WeatherViewHolder)convertView.getTag();
                    break;
                case 2:
                    taskViewHolder = (TaskViewHolder)convertView.getTag();
                    break;
            }
        }

        // Binding runs on both fresh and recycled views, so every field shown here is set again
        // for the current card.
        switch (type) {
            case 1:
                //初始化数据
                if (card.getEntries() != null && !card.getEntries().isEmpty()) {
                    // Entry i fills slot i; each entry of a mode 1 session is cast to WeatherItem.
                    for (int i = 0; i< card.getEntries().size(); i++) {
                        WeatherItem weather = (WeatherItem)card.getEntries().get(i);
                        weatherViewHolder.dates[i].setText(weather.getDate());
                        weatherViewHolder.names[i].setText(weather.getName());
                        weatherViewHolder.temps[i].setText(weather.getTemp());
                        weatherViewHolder.icons[i].setImageResource(weather.getIcon());
                    }
                }
                break;
            case 2:
                //初始化数据
                if (card.getGroup() != null) {
                    PileGroup group = card.getGroup();
                    // The company name is made visible first, so a recycled card that hid it shows
                    // it again unless the check below hides it.
                    taskViewHolder.companyText.setVisibility(View.VISIBLE);
                    taskViewHolder.companyText.setText(group.getWorkName());
                    // Consecutive cards of the same project show the project name only on the
                    // first card. A card just before without a group (a weather card) is no match.
                    if (position > 0 && cards.get(position - 1).getGroup() != null
                            && cards.get(position - 1).getGroup().getWorkName().equals(group.getWorkName()))
                        taskViewHolder.companyText.setVisibility(View.GONE);
                    taskViewHolder.infoText.setText(group.getDevice());
                    taskViewHolder.timeText.setText(group.getTime());
                    taskViewHolder.builderText.setText(group.getAuthor());
                    // The remark is shown after a fixed remark label.
                    taskViewHolder.remarkText.setText("备注：" + group.getRemark());
                    if (group.getItems() != null && !group.getItems().isEmpty()) {
                        // Each bind builds a new TaskAdapter over the group's piles, replacing the
                        // one the recycled card held.
                        TaskAdapter taskAdapter = new TaskAdapter(this.context, group.getItems());
                        taskViewHolder.taskList.setAdapter(taskAdapter);
                        // Gives each pile row 40 dp, so a group of 5 piles gets a list 200 dp
                        // tall; the mode argument is 0.
                        setListViewHeight(taskViewHolder.taskList, taskAdapter,0, 40);
                    } else {
                        // A recycled card drops the rows and the height of the group it showed.
                        taskViewHolder.taskList.getLayoutParams().height = 0;
                        // Clearing the adapter removes the rows the nested list showed for its
                        // previous card.
                        taskViewHolder.taskList.setAdapter(null);
                    }
                }
                break;
        }
        return convertView;
    }
}
