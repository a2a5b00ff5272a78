/*
 * Checks that NetworkChange reports a network type to its observer only when the type differs from
 * the last one it saw. The test clears the stored type, registers a list as the observer, sends
 * two connectivity broadcasts with the network up and two with it gone, and expects two reports,
 * the second being "none". The finally block restores the active network and unregisters, so later
 * tests see neither change.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.extension.index.NetworkChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void theObserverHearsEachNewNetworkTypeOnce() throws Exception {
        Activity game = TestHost.game();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        List<String> heard = new ArrayList<>();
        // Without this reset, a type left by an earlier test could make the first broadcast look
        // unchanged and suppress the first report.
        NetworkChange.setNetworkType(null);
        NetworkChange.register(game, heard::add);
        try {
            changed(game);
            changed(game);
            connectivity.setActiveNetworkInfo(null);
            changed(game);
            changed(game);

            assertEquals(2, heard.size());
            assertEquals("none", heard.get(1));
        } finally {
            connectivity.setActiveNetworkInfo(network);
            NetworkChange.unregister(game);
        }
    }

    /**
     * Broadcasts are delivered on the main looper, so idling it makes the receiver run before the
     * next step.
     */
    private static void changed(Activity game) {
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
