/*
 * Tests the DLR resource loader against the test server. startInit fetches the listed files into
 * the options' main directory and builds an index of key to local path. fill2 puts either the
 * cached bitmap or a fallback colour on an ImageView, queuing fills made before DLR is ready.
 * Tracking events are read back from the server by track id. DLR keeps its ready and initStarted
 * flags, index, pending fills and cache in static fields, so setUp waits for any start that init
 * began, resets all of them and deletes the local file. Server call and event counts grow across
 * tests, so each test compares against a count read first.
 */
package com.mivaria.operate.impl.dlr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.server.DlrActions;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DLRTest {

    /** The listed resource (raw thee_ope_impl_dlr) and the file the server serves for it. */
    private static final String KEY = "BG";
    private static final String FILE = "dlr/bg.png";
    /**
     * A colour resource, so a fill that falls back shows a ColorDrawable, which is how the tests
     * tell it apart from a BitmapDrawable.
     */
    private static final int FALLBACK = android.R.color.black;

    private OperateServer server;
    private Activity game;
    private File local;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        // Each test is a fresh start of DLR, once a start that init may have begun is over.
        TestHost.await(() -> DLR.ready.get() || !DLR.initStarted.get());
        // Both flags are cleared so startInit runs its start again; the index and queued fills are
        // cleared so none of them carries over into this test.
        DLR.ready.set(false);
        DLR.initStarted.set(false);
        DLR.index = null;
        DLR.pending.clear();
        local = new File(AlContext.options().mainDir(), FILE);
        // delete simply returns false when the file is absent. Either way, each test starts
        // without the file, so a download is needed unless the test writes the file itself.
        local.delete();
    }

    /**
     * startInit finishes its work in the background, so ready is polled until it is set.
     */
    private static void startAndWait() throws Exception {
        DLR.startInit();
        TestHost.await(DLR.ready::get);
    }

    /**
     * Counts every request the server has had for the file path, across all tests.
     */
    private int downloads() {
        return server.calls(FILE).size();
    }

    private List<Map<String, String>> events() {
        return DlrActions.events(server, DLRTrack.getTrackId());
    }

    /** The first event received since index from with this name and value, or null. */
    private Map<String, String> event(int from, String event, String key, String value) {
        List<Map<String, String>> events = events();
        // subList skips the events sent before the snapshot index. contains makes the value a
        // substring match, so a prefix such as "size mismatch" matches a longer message.
        for (Map<String, String> params : events.subList(from, events.size())) {
            if (event.equals(params.get("event")) && params.get(key).contains(value)) return params;
        }
        return null;
    }

    @Test
    public void startInitDownloadsAndIndexesTheListedFiles() throws Exception {
        int before = downloads();

        startAndWait();

        // One listed file leads to exactly one more request for it.
        assertEquals(before + 1, downloads());
        assertEquals(new File(OperateServer.DATA_DIR, "files/" + FILE).length(), local.length());
        assertEquals(local.getAbsolutePath(), DLR.index.getPath(KEY));
        // The directory holds only the downloaded file, with nothing left beside it.
        assertEquals(1, local.getParentFile().list().length);
    }

    @Test
    public void aRightSizedLocalFileIsNotDownloadedAgain() throws Exception {
        // Only the size is compared: a local file of the listed size is indexed as it is.
        byte[] other = new byte[(int) new File(OperateServer.DATA_DIR, "files/" + FILE).length()];
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), other);
        int before = downloads();

        startAndWait();

        assertEquals(before, downloads());
        // The zero-filled content is unchanged, which shows the file was neither fetched nor
        // rewritten.
        assertArrayEquals(other, Files.readAllBytes(local.toPath()));
        assertEquals(local.getAbsolutePath(), DLR.index.getPath(KEY));
    }

    @Test
    public void aFillShowsTheDownloadedBitmapOrTheFallback() throws Exception {
        startAndWait();
        ImageView image = new ImageView(game);
        ImageView background = new ImageView(game);
        ImageView unknown = new ImageView(game);

        // asImage sets the view's drawable and asBackground sets its background. "UNKNOWN" is not
        // in the index, so its view gets the fallback colour.
        DLR.fill2(new DLRFillOptions(KEY, image).setResId(FALLBACK).asImage());
        DLR.fill2(new DLRFillOptions(KEY, background).setResId(FALLBACK).asBackground());
        DLR.fill2(new DLRFillOptions("UNKNOWN", unknown).setResId(FALLBACK).asImage());

        TestHost.await(() -> image.getDrawable() != null && background.getBackground() != null
                && unknown.getDrawable() != null);
        // The served test image is 8 pixels wide, so this checks that the decoded bitmap is the
        // served one.
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(background.getBackground() instanceof BitmapDrawable);
        assertNull(background.getDrawable());
        assertTrue(unknown.getDrawable() instanceof ColorDrawable);
        // A fill leaves the decoded bitmap in the cache under its key, and evict removes that
        // entry.
        assertNotNull(DLR.cache.get(KEY));
        DLR.evict(KEY);
        assertNull(DLR.cache.get(KEY));
    }

    @Test
    public void aFillQueuedBeforeReadyGetsTheBitmapAfterTheFlush() throws Exception {
        ImageView view = new ImageView(game);

        // Made before startInit, this fill gets the fallback colour at once and is queued. When
        // DLR becomes ready, the queue is flushed, the bitmap replaces the colour, and pending
        // ends up empty. With neither asImage nor asBackground, the fill still sets the image
        // drawable.
        DLR.fill2(new DLRFillOptions(KEY, view).setResId(FALLBACK));
        TestHost.await(() -> view.getDrawable() != null);
        assertTrue(view.getDrawable() instanceof ColorDrawable);

        startAndWait();

        TestHost.await(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(DLR.pending.isEmpty());
    }

    @Test
    public void eventsGoToTheTrackingAddressUnderOneTrackId() throws Exception {
        int before = events().size();
        startAndWait();
        DLR.fill2(new DLRFillOptions(KEY, new ImageView(game)));

        // The three events can arrive in any order, so the wait lasts until all of them are in.
        TestHost.await(() -> event(before, DLRTrack.EVENT_APPLY_RES, "element_type", DLRTrack.ELEMENT_EXTERNAL) != null
                && event(before, DLRTrack.EVENT_DETECT_VERSION, "element_name", KEY) != null
                && event(before, DLRTrack.EVENT_DOWNLOAD_RES, "element_name", KEY) != null);
        Map<String, String> download = event(before, DLRTrack.EVENT_DOWNLOAD_RES, "element_name", KEY);
        // result holds a JSON string whose success field is the string "true".
        assertEquals("true", new JSONObject(download.get("result")).getString("success"));
        assertFalse(download.get("start_at").isEmpty());
        Map<String, String> apply = event(before, DLRTrack.EVENT_APPLY_RES, "element_type", DLRTrack.ELEMENT_EXTERNAL);
        assertEquals("dlr", apply.get("event_type"));
        assertEquals(TestHost.GAME_ID, apply.get("game_id"));
    }

    @Test
    public void aSizeMismatchLeavesTheTargetAloneAndIsReported() throws Exception {
        int before = events().size();
        // Passing 1 as the last argument makes the served file's length disagree with it, so the
        // download ends in a size mismatch.
        AlResult<Void> result = DLRDownloader.download(KEY, "/files/" + FILE, local, 1);

        assertFalse(result.success());
        assertTrue(result.message(), result.message().startsWith("size mismatch"));
        // Neither the target nor any partial file remains, although the directory itself exists.
        assertFalse(local.exists());
        assertEquals(0, local.getParentFile().list().length);
        TestHost.await(() -> event(before, DLRTrack.EVENT_DOWNLOAD_RES, "result", "size mismatch") != null);
    }
}
