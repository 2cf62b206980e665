/*
 * Checks Playlist's loader and expander directly, without a service: once cancelled, neither
 * builds anything.
 */
package com.lantavel.BTSbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void cancelledLoaderAndExpanderDoNoWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist();
        playlist.id = "id";
        // A readable file exists, so only the cancelled state can stop the load.
        new Playlist.PlaylistLoader(playlist).save(context, "list");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // State is set before load, so load runs already cancelled.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "list");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        String[] one = {"x"};
        // Even with one entry in each array, a cancelled expander yields no tracks.
        assertEquals(0, expander.expand(one, one, one, one).build().tracks.size());
        assertTrue(expander.isCancelled());
    }
}
