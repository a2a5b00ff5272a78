/*
 * Checks that Request reports a refused connection as a network error rather than a success. This
 * holds both for a POST whose answer would be parsed into ConfigModel and for a GET that asks for
 * the raw Response.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void aServerThatIsDownAnswersANetworkError() throws Exception {
        int port;
        // Port 0 asks the OS for a free port; closing the socket at once leaves a port nothing
        // listens on, so both requests fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String api = "http://127.0.0.1:" + port + "/stk/sdk/v2.0/config";
        AtomicReference<AlResult<ConfigModel>> model = new AtomicReference<>();
        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();

        Request.post().api(api).body("game_id", TestHost.GAME_ID).execute(ConfigModel.class, model::set);
        Request.get().api(api).execute(raw::set);
        // Both requests run at the same time; the wait ends only when each listener has been given
        // a result.
        TestHost.await(() -> model.get() != null && raw.get() != null);

        // The failure comes back through the listener's result, with isNetworkError() true and
        // success() false, not as a thrown exception.
        assertTrue(model.get().isNetworkError());
        assertFalse(model.get().success());
        assertTrue(raw.get().isNetworkError());
        assertFalse(raw.get().success());
    }
}
