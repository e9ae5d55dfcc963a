package com.alrovio.cloudpiling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.api.ImageHelper;
import com.alrovio.cloudpiling.model.ConfigBuilder;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.basicplugin.util.BaseImageView;
import com.kongzue.basicplugin.util.DecimalMath;

import java.util.List;

/**
 * Shows one fixed-layout card per ConfigBuilder, with task counts and a progress bar scaled to the
 * screen width. The context must be a MainActivity, because getView casts it to reach
 * getScreenWidth().
 */
public class OverviewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ConfigBuilder> items;

    public OverviewAdapter(Context context, List<ConfigBuilder> items) {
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

        final ConfigBuilder obj = (ConfigBuilder) items.get(position);

        OverviewHolder holder = null;
        int type = getItemViewType(position);

        // A recycled view already carries its OverviewHolder in its tag. Only a new view needs
        // inflating and binding.
        if (view == null) {
            switch (type) {
                case 1: {
                    holder = new OverviewHolder();
                    view = inflater.inflate(R.layout.item_overview, null);
                    holder.box = (RelativeLayout) view.findViewById(R.id.box_overview);
                    holder.image = (BaseImageView) view.findViewById(R.id.image);
                    holder.title = (TextView) view.findViewById(R.id.txt_title);
                    holder.location = (TextView) view.findViewById(R.id.txt_loc);
                    holder.allTask = (TextView) view.findViewById(R.id.txt_allTask);
                    holder.finishTask = (TextView) view.findViewById(R.id.txt_finishTask);
                    holder.noTask = (TextView) view.findViewById(R.id.txt_noTask);
                    holder.building = (TextView) view.findViewById(R.id.txt_building);
                    holder.progressImage = (ImageView) view.findViewById(R.id.img_process);
                    holder.percentage = (TextView) view.findViewById(R.id.txt_percentage);

                    view.setTag(holder);
                    break;
                }
            }
        } else {
            switch (type) {
                case 1: {
                    holder = (OverviewHolder) view.getTag();
                    break;
                }
            }
        }

        switch (type) {
            case 1: {
                // A non-empty label is used directly as the image URI. An empty one falls back to
                // a URI built from the depth value.
                if (!obj.getBackgroundUrl().isEmpty()) {
                    holder.image.setImageURI(obj.getBackgroundUrl());
                } else {
                    holder.image.setImageURI(ImageHelper.buildImageUri(obj.getBackground()));
                }
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.box.getLayoutParams();
                // The card height is tied to the screen width, for example 1080 / 2.5 = 432 px. It
                // is set on every bind so recycled rows all get the same height.
                param.height = (int) (((MainActivity) context).getScreenWidth() / 2.5);
                holder.box.setLayoutParams(param);

                // Appending "" turns each value into a string, so a null shows as "null" instead
                // of throwing.
                holder.title.setText(obj.getName() + "");
                holder.location.setText(obj.getAddress() + "");
                holder.allTask.setText(obj.getStatistics().getAll() + "");
                holder.finishTask.setText(obj.getStatistics().getFinished() + "");
                holder.noTask.setText(obj.getStatistics().getNotStarted() + "");
                holder.building.setText(obj.getStatistics().getBuilding() + "");

                double percentage = 0;
                ((BaseActivity) context).log(">>>obj.getStatistics().getAll() = " + obj.getStatistics().getAll());
                // With zero tasks the division is skipped and percentage stays 0, so the label
                // reads "0%" and the bar width is 0.
                if (obj.getStatistics().getAll() != 0) {
                    percentage = DecimalMath.divide(Double.parseDouble(obj.getStatistics().getFinished() + ""), Double.parseDouble(obj.getStatistics().getAll() + ""));
                }

                // strip a trailing ".0" from the rounded percentage
                String pted = (DecimalMath.round(DecimalMath.multiply(percentage, 100.0), 0) + "").replaceAll("\\.0$", "");
                holder.percentage.setText(pted + "%");

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) holder.progressImage.getLayoutParams();
                // The bar width comes from the percentage and the full screen width. It is
                // recomputed on every bind because recycled rows keep the previous width.
                progressParams.width = (int) DecimalMath.multiply(percentage, ((MainActivity) context).getScreenWidth());
                holder.progressImage.setLayoutParams(progressParams);

                final View ptedView = holder.percentage;
                // getX() only holds the laid-out position after layout runs, so the check is
                // posted. A label pushed past the left edge is pulled back to x = 0.
                holder.percentage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ptedView.getX() < 0) {
                            ptedView.setX(0);
                        }
                    }
                });

                break;
            }
        }

        return view;
    }

    /**
     * Holds the views looked up once per inflated row, so recycled rows skip findViewById.
     */
    class OverviewHolder {
        private RelativeLayout box;
        private BaseImageView image;
        private TextView title;
        private TextView location;
        private TextView allTask;
        private TextView finishTask;
        private TextView noTask;
        private TextView building;
        private ImageView progressImage;
        private TextView percentage;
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
