/*
 * Drives Audioplayer_1591504148_85edac759f_PlaylistManager through PlaylistManagerHarness and
 * asserts the local broadcasts each intent causes, written as "ACTION" or "ACTION STATUS". Each
 * intent is handled through onStartCommand and then the worker and main loopers. The manager's
 * current playlist is static, so it outlives a test. A loaded or expanded playlist is also placed
 * in AudioService.playlist. A CANCEL sticks to its service: later LOAD and EXPAND intents to the
 * same harness report that they were cancelled.
 */
package com.lantavel.BTSbestsong;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** Every outcome of p504148's PlaylistManager, through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManager504148Test {
    /**
     * The manager's own screen number, which selects the audioplayer_1591504148_* arrays for
     * EXPAND.
     */
    private static final String SCREEN = "1591504148";
    private PlaylistManagerHarness h;

    @Before
    public void setUp() {
        h = new PlaylistManagerHarness(Audioplayer_1591504148_85edac759f_PlaylistManager.class);
        // Clearing the static playlist lets the error test see a manager with nothing to expand or
        // save.
        Audioplayer_1591504148_85edac759f_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void savesThePlaylistAndLoadsItBackFresh() throws Exception {
        Audioplayer_1591504148_85edac759f_PlaylistManager.setCurrentPlaylist(h.sample);
        assertEquals(asList("PLAYLIST_SAVED"), h.deliver(h.intent("SAVE", "list")));

        // createLoadIntent is the manager's own way of building a LOAD intent; it must match what
        // the harness's receiver and extras expect.
        Intent load = Audioplayer_1591504148_85edac759f_PlaylistManager.createLoadIntent(h.service, "list");
        assertEquals(asList("PLAYLIST_LOADED"), h.deliver(load));
        Playlist loaded = Audioplayer_1591504148_85edac759f_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object read from the file, equal to the sample in details
        // and tracks.
        assertNotSame(h.sample, loaded);
        assertArrayEquals(h.sample.details(), loaded.details());
        assertEquals(PlaylistManagerHarness.tracks(h.sample), PlaylistManagerHarness.tracks(loaded));
        assertSame(loaded, AudioService.playlist);
        // readStatus reports FRESH right after a successful load.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591504148_85edac759f_PlaylistManager.readStatus(h.service));
    }

    @Test
    public void reportsAMissingStaleOrUnreadableFileAsNotLoaded() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), h.deliver(h.intent("LOAD", "missing")));

        h.save(h.sample, "old");
        // Two days is 172800000 ms, older than the manager's default maximum age, since the first
        // load below reports STALE.
        long twoDays = 2 * 86400000L;
        h.service.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - twoDays);
        Intent load = h.intent("LOAD", "old");
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), h.deliver(load));
        // A maximum of 172860000 ms exceeds the file's age of just over 172800000 ms, so the same
        // file now loads.
        load.putExtra(PlaylistManagerHarness.EXTRA + "MAX_AGE_MILLISECS", twoDays + 60000L);
        assertEquals(asList("PLAYLIST_LOADED"), h.deliver(load));

        // Mode 0 is MODE_PRIVATE; bytes that are not a playlist make the load fail with
        // ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = h.service.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), h.deliver(h.intent("LOAD", "bad")));
    }

    @Test
    public void reportsErrorsWithoutAFileNameOrAPlaylist() throws Exception {
        // Without a file name the result is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), h.deliver(h.intent("LOAD", null)));
        // Expanding and saving both need a current playlist, and setUp left none.
        assertEquals(asList("ERROR ERROR_EXPANDING"), h.deliver(h.expand(SCREEN, "list")));
        assertEquals(asList("ERROR ERROR_SAVING"), h.deliver(h.intent("SAVE", "list")));
    }

    @Test
    public void expandsFromTheArraysThenSavesWhenAsked() throws Exception {
        Audioplayer_1591504148_85edac759f_PlaylistManager.setCurrentPlaylist(h.sample);
        // With SAVE_AFTER_EXPANDING the expand broadcast comes first, then the save.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), h.deliver(h.expand(SCREEN, "list")));

        Playlist expanded = Audioplayer_1591504148_85edac759f_PlaylistManager.getCurrentPlaylist();
        assertEquals(h.sample.id, expanded.id);
        // The sample's name becomes the expanded playlist's title.
        assertEquals(h.sample.name, expanded.title);
        assertEquals(asList(h.sample.source, h.sample.updated, h.sample.version, h.sample.category),
                asList(expanded.source, expanded.updated, expanded.version, expanded.category));
        // The sample's own track is replaced by the three tracks from the arrays.
        assertEquals(PlaylistManagerHarness.screenTracks(SCREEN), PlaylistManagerHarness.tracks(expanded));
        assertSame(expanded, AudioService.playlist);

        Playlist saved = h.reload("list");
        assertArrayEquals(expanded.details(), saved.details());
        assertEquals(PlaylistManagerHarness.tracks(expanded), PlaylistManagerHarness.tracks(saved));
    }

    @Test
    public void cancelsLoadsAndExpandsAfterCancel() throws Exception {
        Audioplayer_1591504148_85edac759f_PlaylistManager.setCurrentPlaylist(h.sample);
        h.save(h.sample, "list");
        // CANCEL itself broadcasts nothing.
        assertEquals(emptyList(), h.deliver(h.intent("CANCEL", null)));

        assertEquals(asList("ERROR CANCELLED_LOADING"), h.deliver(h.intent("LOAD", "list")));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), h.deliver(h.expand(SCREEN, "list")));
        // Cancelled requests leave the current playlist as it was.
        assertSame(h.sample, Audioplayer_1591504148_85edac759f_PlaylistManager.getCurrentPlaylist());
    }
}
