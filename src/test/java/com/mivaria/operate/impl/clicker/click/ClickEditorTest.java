/*
 * Drives the clicker's point editor through Robolectric. A point added through the controller
 * appears as the last child of the activity content, and dragging its circle rewrites the
 * session's first touch event as fractions of the content's size. A long press on the circle opens
 * a SetContactDialog whose count field updates that same event. The paused main looper only runs
 * posted work, such as the long-press timeout, when the test idles it, so every step is followed
 * by run. Editing mode is a static flag that is switched on first and off at the end.
 */
package com.mivaria.operate.impl.clicker.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.ClickerSession;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClickEditorTest {

    @Test
    public void draggedPointIsStoredAsAFractionOfTheContentAndALongPressEditsIt() throws Exception {
        Activity game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        ViewGroup content = game.findViewById(android.R.id.content);
        ClickerController clicker = GameTool.getInstance().clicker();
        clicker.setSession(new ClickerSession(new Scheme()));
        FloatingControlClick.setEditing(true);

        // The 200 ms idle lets the work the add posts to the main looper run before the new layout
        // is looked up.
        clicker.addPoint(game, 100, 100, true, 0, false);
        run(200);
        // The newest ClickPositionLayout is the content's last child, and since the session
        // started empty, its circle is numbered 1.
        ClickCircleView circle = ((ClickPositionLayout) content.getChildAt(content.getChildCount() - 1)).circleView;
        assertEquals(1, circle.number);
        // a device draws the circle before it can be touched; the test host doesn't draw by itself
        circle.draw(new Canvas());
        // The touches are built from positions in the window, so the content's offset is added to
        // the content-relative points 100,100 and 150,130.
        int[] origin = new int[2];
        content.getLocationInWindow(origin);
        touch(circle, MotionEvent.ACTION_DOWN, origin[0] + 100, origin[1] + 100);
        touch(circle, MotionEvent.ACTION_MOVE, origin[0] + 150, origin[1] + 130);
        touch(circle, MotionEvent.ACTION_UP, origin[0] + 150, origin[1] + 130);

        // point is the same object the dialog later edits, which is why its count can be checked
        // after the dialog closes.
        TouchEvent point = clicker.session().touchEvents().get(0);
        // The stored x is the drop point divided by the content width. With the origin at 0,0 and
        // a content 1000 wide, 150 / 1000 gives 0.15; the 0.01 tolerance absorbs rounding.
        assertEquals((origin[0] + 150f) / content.getWidth(), point.x, 0.01f);
        assertEquals((origin[1] + 130f) / content.getHeight(), point.y, 0.01f);

        // A down with no up: idling 1000 ms lets the long-press timeout fire and open the dialog.
        touch(circle, MotionEvent.ACTION_DOWN, origin[0] + 150, origin[1] + 130);
        run(1000);
        SetContactDialog dialog = (SetContactDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(Res.id("thee_ope_clicker_id_count"))).setText("3");
        // run(0) then flushes what the positive button posted, so the count and the closed dialog
        // can be checked.
        dialog.findViewById(Res.id("thee_ope_support_id_positive")).performClick();
        run(0);
        assertEquals(3, point.count);
        assertFalse(dialog.isShowing());
        assertFalse(ClickCircleView.contactDialogShown);

        // shown again with its dialog flag, the placed point is the one selected
        clicker.setSession(clicker.session());
        clicker.session().touchEvents().add(new TouchEvent(0.6f, 0.6f, MotionEvent.ACTION_CANCEL, 7));
        clicker.addPoint(game, 150, 130, false, 0, true);
        clicker.addPoint(game, 200, 200, false, 1, false);
        run(200);
        int selected = DLLRes.getColor(Res.color("thee_ope_impl_color_primary"));
        // circleAt(content, 2) is the point added at 150,130 with that true flag, and the one
        // added after it, now the last child, must not share its fill colour.
        assertEquals(selected, circleAt(content, 2).fillPaint.getColor());
        assertTrue(selected != circleAt(content, 1).fillPaint.getColor());
        FloatingControlClick.setEditing(false);
    }

    /**
     * fromEnd counts from the end of the children: 1 is the last child and 2 is the one before it.
     */
    private static ClickCircleView circleAt(ViewGroup content, int fromEnd) {
        return ((ClickPositionLayout) content.getChildAt(content.getChildCount() - fromEnd)).circleView;
    }

    /**
     * Down time and event time are both now. run(0) runs only the work that is already due, so a
     * long-press timeout posted on ACTION_DOWN stays pending until the caller idles longer.
     */
    private static void touch(ClickCircleView circle, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        circle.dispatchTouchEvent(event);
        run(0);
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task due by then;
     * with 0 it runs only tasks already due.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
