/*
 * Stand-in for the fragment base class of the kongzue BaseFramework library, which no registry
 * serves. It inflates the @Level layout once, keeps the host activity in the activity field,
 * runs the subclass's view, data and event steps in that order, and offers find-view, toast, log,
 * dp-to-px, jump and property-animation helpers.
 */
package com.kongzue.baseframework;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.BundleRegistry;
import com.kongzue.baseframework.util.DataBundle;

public abstract class BaseFragment extends Fragment {
    // The host activity.
    public BaseActivity activity;

    private View rootView;

    public abstract void initViews();

    public abstract void initDatas();

    public abstract void setEvents();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment shown again (a replace brings the same instance back) keeps the view it set up.
        if (rootView == null) {
            Level layout = getClass().getAnnotation(Level.class);
            rootView = inflater.inflate(layout.level(), container, false);
        } else if (rootView.getParent() instanceof ViewGroup) {
            // Still held by the container while its exit animation runs.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.endViewTransition(rootView);
            parent.removeView(rootView);
        }
        initViews();
        initDatas();
        setEvents();
        return rootView;
    }

    public <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    public void toast(Object msg) {
        Toast.makeText(activity, String.valueOf(msg), Toast.LENGTH_SHORT).show();
    }

    public void log(Object msg) {
        Log.d(">>>", String.valueOf(msg));
    }

    /**
     * Converts dp to whole pixels, rounded to the nearest.
     */
    public int dip2px(float dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Leaves the bundle in BundleRegistry under the target's class name, where the target's
     * BaseActivity takes it, then starts the target.
     */
    public void jump(Class<?> cls, DataBundle parameter) {
        BundleRegistry.getInstance().put(cls.getName(), parameter);
        activity.startActivity(new Intent(activity, cls));
    }

    public void moveAnimation(View view, String property, float value, long duration) {
        moveAnimation(view, property, value, duration, 0);
    }

    /**
     * Animates the named float property of the view (for example "Y") to the value.
     */
    public void moveAnimation(View view, String property, float value, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, value);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.start();
    }
}
