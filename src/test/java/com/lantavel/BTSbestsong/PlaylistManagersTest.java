package com.lantavel.BTSbestsong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each other PlaylistManager loads a saved playlist, expands it from a screen's arrays, saves it,
 * and carries its own details into the expanded playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    @Test
    public void p502503() throws Exception {
        // p502503 has no screen of its own; any screen's arrays do.
        new PlaylistManagerHarness(Audioplayer_1591502503_5d74537cba_PlaylistManager.class)
                .loadExpandSave("1591505413", "title", "description", "date", "author", "version");
    }

    @Test
    public void p503015() throws Exception {
        PlaylistManagerHarness h = new PlaylistManagerHarness(Audioplayer_1591503015_af1b0649f8_PlaylistManager.class);
        h.loadExpandSave("1591503015", "maxDelays", "randomDelays", "delayDuration", "maxTrackType");
        // This manager hands the expander maxTracks where the others hand it a title.
        assertEquals(h.sample.maxTracks, h.reload("list").title);
    }

    @Test
    public void p503661() throws Exception {
        new PlaylistManagerHarness(Audioplayer_1591503661_68cf2e5d82_PlaylistManager.class)
                .loadExpandSave("1591503661", "title", "genre", "artist", "description");
    }

    @Test
    public void p504365() throws Exception {
        new PlaylistManagerHarness(Audioplayer_1591504365_d53b6b0beb_PlaylistManager.class)
                .loadExpandSave("1591504365", "title", "description", "copyright", "author", "imageUrl");
    }

    @Test
    public void p505413() throws Exception {
        new PlaylistManagerHarness(Audioplayer_1591505413_ff547a5187_PlaylistManager.class)
                .loadExpandSave("1591505413", "title", "description", "image", "creator", "info");
    }
}
