/*
 * Runs a screen where the user drags an aim marker across the body area toward the screen center.
 * Each drag step measures the pixel distance and bearing from the marker's center to centerPoint
 * and shows the distance. Within 40 pixels the swipe bar appears; farther away it is hidden and a
 * direction hint is shown instead. The swipe button is a slider clamped inside its box. On release
 * it snaps to the half that holds its center, and crossing sides flips swipReady between stopped
 * and started piling. The views bound in initViews are used by both listeners set in setEvents.
 */
package com.alrovio.cloudpiling.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.WorkActivity;
import com.alrovio.cloudpiling.api.AngleUtils;
import com.alrovio.cloudpiling.api.PixelUtils;
import com.alrovio.cloudpiling.model.Point;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.BaseFragment;

/**
 * The annotation names the layout resource whose views initViews looks up by id.
 */
@Level(level = R.layout.fragment_work_near)
public class WorkNearFragment extends BaseFragment {
    
    private LinearLayout bodyBox, mapBox;
    private RelativeLayout swipBox, swipBtnBox;
    private TextView swipTipText;
    private ImageView swipSplitLine, swipButton;
    private LinearLayout exitButton, voiceButton;
    private TextView distanceText, infoText, goTipText;
    private ImageView sightImage, aimImage;
    /**
     * touchStartX is the finger X inside the button at press time, and swipX is the clamped
     * position computed on each move.
     */
    private float touchStartX, swipX;
    /**
     * swipReady true means piling is stopped and the slider belongs at the left; swipDragging
     * limits moves to a gesture that began with a press on the button.
     */
    private boolean swipDragging, swipReady = true;
    /**
     * centerPoint stays null until initDatas() runs, and the body move handler dereferences it.
     */
    private Point centerPoint, aimPoint = new Point();
    /**
     * aimTouchX and aimTouchY hold the last finger position in bodyBox coordinates, so each move
     * applies only the delta since the previous event.
     */
    private boolean aimDragging = false;
    private float aimTouchX = 0f;
    private float aimTouchY = 0f;
    
    @Override
    public void initViews() {
        // Each cast must match the view type declared in the layout, or a ClassCastException is
        // thrown here.
        bodyBox = (LinearLayout) findViewById(R.id.box_body);
        mapBox = (LinearLayout) findViewById(R.id.box_map);
        swipBox = (RelativeLayout) findViewById(R.id.box_swip);
        swipBtnBox = (RelativeLayout) findViewById(R.id.box_swipBtn);
        swipTipText = (TextView) findViewById(R.id.txt_swip_tip);
        swipButton = (ImageView) findViewById(R.id.btn_swip);
        swipSplitLine = (ImageView) findViewById(R.id.img_swipSplitLine);
        exitButton = (LinearLayout) findViewById(R.id.btn_exit);
        voiceButton = (LinearLayout) findViewById(R.id.btn_voice);
        sightImage = (ImageView) findViewById(R.id.img_sight);
        aimImage = (ImageView) findViewById(R.id.img_aim);
        infoText = (TextView) findViewById(R.id.txt_info);
        goTipText = (TextView) findViewById(R.id.txt_goTip);
        distanceText = (TextView) findViewById(R.id.txt_distance);
    }
    
    @Override
    public void initDatas() {
        // The center is half the display size, for example (540, 960) on a 1080 by 1920 display.
        centerPoint = new Point().setX(((WorkActivity) activity).getDisplayWidth() / 2).setY(((WorkActivity) activity).getDisplayHeight() / 2);
        log(">>>centerPoint=" + centerPoint);
    }
    
    @Override
    public void setEvents() {
        swipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Event coordinates are relative to the button itself, not to its box.
                        touchStartX = event.getX();
                        swipDragging = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        swipDragging = false;
                        // Snap rule: compare the button's center to half the box width. For
                        // example, with a 600-wide box, a 100-wide button at x=180 has its center
                        // at 230, which is below 300, so it returns left.
                        if (swipButton.getX() + (swipButton.getWidth() / 2) < swipBtnBox.getWidth() * 0.5) {
                            // Texts change only when the state actually flips, so a drop on the
                            // same side just re-snaps the button.
                            if (!swipReady) {
                                goTipText.setText("已停止打桩");
                                distanceText.setText("打桩结束");
                                swipReady = true;
                                swipButton.setImageResource(R.mipmap.img_right_white);
                                swipButton.setBackgroundResource(R.drawable.rent_swip_button);
                                swipTipText.setText("向右滑动开始施工");
                            }
                            ((WorkActivity) activity).moveAnimation(swipButton, "X", 0);
                        } else {
                            // Dropping on the right while stopped starts piling; a later drop on
                            // the left stops it again.
                            if (swipReady) {
                                goTipText.setText("已开始打桩");
                                distanceText.setText("正在打桩");
                                swipTipText.setText("向左滑动停止施工");
                                swipReady = false;
                                swipButton.setImageResource(R.mipmap.img_left_white);
                                swipButton.setBackgroundResource(R.drawable.rent_swip_button_orange);
                            }
                            ((WorkActivity) activity).moveAnimation(swipButton, "X", swipBtnBox.getWidth() - swipButton.getWidth());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (swipDragging) {
                            // The button moves under the finger, so its relative X stays near the
                            // grab point. Adding the offset from touchStartX to the current X
                            // keeps that point under the finger, and touchStartX is deliberately
                            // not updated.
                            swipX = swipButton.getX() + event.getX() - touchStartX;
                            // Clamps swipX to the range from 0 to the box width minus the button
                            // width, so the button never leaves its track.
                            if (swipX < 0) {
                                swipX = 0;
                            } else if (swipX + swipButton.getWidth() > swipBtnBox.getWidth()) {
                                swipX = swipBtnBox.getWidth() - swipButton.getWidth();
                            }
                            swipButton.setX(swipX);
                        }
                        break;
                }
                // Returning true consumes the press, so this view keeps receiving the move and up
                // events of the gesture.
                return true;
            }
        });
        
        bodyBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        aimDragging = true;
                        aimTouchX = event.getX();
                        aimTouchY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (aimDragging) {
                            // bodyBox does not move, so its coordinates are absolute within the
                            // body; the last position is stored right after to keep the deltas
                            // incremental.
                            aimImage.setX(aimImage.getX() + event.getX() - aimTouchX);
                            aimImage.setY(aimImage.getY() + event.getY() - aimTouchY);
                            aimTouchX = event.getX();
                            aimTouchY = event.getY();
                            
                            // Distance is measured from the marker's center (x + width/2, y +
                            // height/2) to centerPoint and truncated to whole pixels.
                            int distance = (int) PixelUtils.distance((int) aimImage.getX() + aimImage.getWidth() / 2, (int) aimImage.getY() + aimImage.getHeight() / 2, (int) centerPoint.getX(), (int) centerPoint.getY());
                            distanceText.setText(distance + "像素");
                            
                            double angle = AngleUtils.bearing((int) aimImage.getX() + aimImage.getWidth() / 2, (int) aimImage.getY() + aimImage.getHeight() / 2, (int) centerPoint.getX(), (int) centerPoint.getY());
                            // Under 40 pixels counts as aimed. For example, a center at (560, 975)
                            // against (540, 960) gives 25, so the swipe bar is shown.
                            if (distance < 40) {
                                goTipText.setText("已对准，可以开始打桩");
                                // The visibility checks make the show and hide steps run only on a
                                // transition, not on every move.
                                if (swipBox.getVisibility() == View.INVISIBLE) {
                                    swipBox.setVisibility(View.VISIBLE);
                                    swipSplitLine.setVisibility(View.INVISIBLE);
                                    swipBox.setEnabled(true);
                                }
                            } else {
                                if (swipBox.getVisibility() == View.VISIBLE) {
                                    swipBox.setVisibility(View.INVISIBLE);
                                    swipSplitLine.setVisibility(View.VISIBLE);
                                    swipBox.setEnabled(false);
                                }
                                // direction hint by 45-degree sector of the angle to the center point
                                if (angle <= 360 && angle > 337.5) {
                                    // For example, an angle of 100 falls in the band above 67.5
                                    // and up to 112.5, giving the right-side hint.
                                    goTipText.setText("请向后方移动");
                                } else if (angle <= 337.5 && angle > 292.5) {
                                    goTipText.setText("请向左后方移动");
                                } else if (angle <= 292.5 && angle > 247.5) {
                                    goTipText.setText("请向左侧移动");
                                } else if (angle <= 247.5 && angle > 202.5) {
                                    goTipText.setText("请向左前方移动");
                                } else if (angle <= 202.5 && angle > 157.5) {
                                    goTipText.setText("请向前方移动");
                                } else if (angle <= 157.5 && angle > 112.5) {
                                    goTipText.setText("请向右前方移动");
                                } else if (angle <= 112.5 && angle > 67.5) {
                                    goTipText.setText("请向右侧移动");
                                } else if (angle <= 67.5 && angle > 22.5) {
                                    goTipText.setText("请向右后方移动");
                                } else if (angle <= 22.5 && angle >= 0) {
                                    // The two bands at either end of the circle, near 0 and near
                                    // 360, give the same backward hint.
                                    goTipText.setText("请向后方移动");
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the flag makes later moves without a new press leave the marker
                        // where it is.
                        aimDragging = false;
                        break;
                }
                return true;
            }
        });
    }
}
