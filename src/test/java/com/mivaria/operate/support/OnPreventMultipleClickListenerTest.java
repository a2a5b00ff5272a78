/*
 * Checks that OnPreventMultipleClickListener passes the first click to OnPreventMultipleClick and
 * drops one made right after it. A click is let through again once the main looper's clock has
 * moved on by INTERVAL ms.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnPreventMultipleClickListenerTest {

    @Test
    public void dropsClicksWithinTheInterval() {
        // An array, so the anonymous listener can increment the count it captures.
        int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                clicks[0]++;
            }
        });
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);
        // Advances Robolectric's main-looper clock by exactly INTERVAL; the next click counting
        // shows the block lasts no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnPreventMultipleClickListener.INTERVAL));
        view.performClick();
        assertEquals(2, clicks[0]);
    }
}
