/*
 * Starts WorkActivity by an explicit intent under Robolectric, takes the WorkNearFragment placed
 * in the content container, and drives its screen with synthetic one-finger drags. aimAt turns a
 * target point into a drag on box_body, and tip reads the guidance and distance texts that the
 * assertions compare. The test checks the tips for offsets from the display centre, that the swipe
 * box appears only once the aim is accepted, and that swiping the button right starts piling and
 * swiping it left stops it.
 */
package com.alrovio.cloudpiling;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.alrovio.cloudpiling.activity.WorkActivity;
import com.alrovio.cloudpiling.fragment.WorkNearFragment;
import com.alrovio.pilingmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 9: the piling guidance screen (J133), which nothing in the app starts: opened by an explicit intent. */
public class WorkTest extends AppTest {

    /** One finger gesture on the view: down at (x, y), a move by (dx, dy), up there. */
    static void gesture(View view, float x, float y, float dx, float dy) {
        // All three events share the down time t, so the view treats them as one gesture; the move
        // and the up follow 50 ms and 100 ms later.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Drags the aim marker so that its centre lands on (x, y). */
    static void aimAt(View screen, int x, int y) {
        View aim = screen.findViewById(R.id.img_aim);
        // The drag is the target minus the aim's current centre: with the centre at (500, 800) and
        // a target of (540, 860), the finger moves by (40, 60) from (100, 100).
        gesture(screen.findViewById(R.id.box_body), 100, 100,
                x - ((int) aim.getX() + aim.getWidth() / 2), y - ((int) aim.getY() + aim.getHeight() / 2));
    }

    static String tip(View screen) {
        return texts(screen.findViewById(R.id.txt_goTip)) + texts(screen.findViewById(R.id.txt_distance));
    }

    @Test
    public void aimAndSwipeToPile() {
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkActivity.class)).setup().get();
        Fragment near = work.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(near instanceof WorkNearFragment);
        View screen = near.getView();
        // Every target below is an offset from the display centre.
        int x = work.getDisplayWidth() / 2, y = work.getDisplayHeight() / 2;
        View swipe = screen.findViewById(R.id.box_swip);

        aimAt(screen, x, y + 40);
        assertEquals("请向前方移动\n40像素\n", tip(screen));
        assertFalse(swipe.isShown());
        aimAt(screen, x - 60, y);
        assertEquals("请向右侧移动\n60像素\n", tip(screen));
        aimAt(screen, x, y + 39);
        assertEquals("已对准，可以开始打桩\n39像素\n", tip(screen));
        assertTrue(swipe.isShown());

        View button = screen.findViewById(R.id.btn_swip);
        // Dragging by the whole track width moves the button from one end to the other, right to
        // start and left to stop.
        int track = screen.findViewById(R.id.box_swipBtn).getWidth();
        gesture(button, 10, 10, track, 0);
        assertEquals("已开始打桩\n正在打桩\n", tip(screen));
        assertEquals("向左滑动停止施工", texts(screen.findViewById(R.id.txt_swip_tip)).trim());
        gesture(button, 10, 10, -track, 0);
        assertEquals("已停止打桩\n打桩结束\n", tip(screen));
    }
}
