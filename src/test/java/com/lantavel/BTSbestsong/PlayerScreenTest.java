/*
 * Tests the Audioplayer_1591504148_85edac759f screen under Robolectric. ScreenHarness.open first
 * runs the screen's PlaylistManager requests so that the track grid is filled. The tests then
 * click tracks, which start AudioService, and long-click them, which reads a track's info on a
 * worker and shows it in a dialog. Shadow registrations such as media info, metadata and
 * exceptions are static, so each test makes them before opening the screen that will use them.
 */
package com.lantavel.BTSbestsong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen p504148: list its tracks, play one, show a track's info. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * These are the first two locations in the screen's track arrays, in the form that
     * PlaylistManagerHarness.screenTracks builds from the screen number.
     */
    private static final String TRACK1 = "https://example.com/1591504148/track1.mp3";
    private static final String TRACK2 = "https://example.com/1591504148/track2.mp3";

    @Test
    public void listsTheTracksExpandedFromItsArraysAndSavesThem() throws Exception {
        Audioplayer_1591504148_85edac759f screen = ScreenHarness.open(Audioplayer_1591504148_85edac759f.class);

        assertEquals(asList("Track 1", "Track 2", "Track 3"), ScreenHarness.titles(screen));
        assertTrue(screen.getFileStreamPath("Audioplayer_1591504148_85edac759f.playlist").exists());
    }

    @Test
    public void playsTheChosenTrackInAudioServiceAndStops() throws Exception {
        // Robolectric's shadow player only prepares sources registered this way: 60000 ms of
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audioplayer_1591504148_85edac759f screen = ScreenHarness.open(Audioplayer_1591504148_85edac759f.class);

        // Grid child 1 is "Track 2", so TRACK2 is the source that should reach the player.
        ScreenHarness.track(screen, 1).performClick();
        // The click only asks for AudioService; this creates it on that intent and runs its start
        // command with startId 1.
        AudioService service = ScreenHarness.startedAudioService();

        ShadowMediaPlayer player = Shadow.extract(service.player);
        assertEquals(DataSource.toDataSource(TRACK2), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.now_playing)).getText().toString());

        // Stop only sends AudioService another intent; the test must deliver it, using startId 2,
        // before the player is released and the service stops itself.
        screen.findViewById(R.id.stop).performClick();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        assertEquals(null, service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, screen.findViewById(R.id.player_views).getVisibility());
    }

    @Test
    public void showsWhyATrackWithoutAPlayableLocationIsNotPlayed() throws Exception {
        // A playlist saved under the screen's own file name before opening is the one the screen
        // lists, as the messages for tracks 0 and 1 show.
        Playlist saved = new Playlist();
        saved.id = "saved";
        // An empty location and a non-HTTP one give the two different refusal messages checked
        // below.
        saved.tracks.add(new AudioItem("Nowhere", "", "", "audio"));
        saved.tracks.add(new AudioItem("Elsewhere", "", "ftp://example.com/a.mp3", "audio"));
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(),
                "Audioplayer_1591504148_85edac759f.playlist");
        Audioplayer_1591504148_85edac759f screen = ScreenHarness.open(Audioplayer_1591504148_85edac759f.class);
        TextView status = (TextView) screen.findViewById(R.id.status);

        ScreenHarness.track(screen, 0).performClick();
        assertEquals("Nowhere has no location", status.getText().toString());
        ScreenHarness.track(screen, 1).performClick();
        assertEquals("Unable to play ftp://example.com/a.mp3", status.getText().toString());
        // Neither refused track started AudioService; open had already taken the PlaylistManager
        // intents.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void showsTheInfoReadFromATrackOrOnlyItsTitleAndLocation() throws Exception {
        // Metadata is registered for TRACK1 only, so the dialog for TRACK2 can show just its title
        // and location.
        DataSource track1 = DataSource.toDataSource(TRACK1);
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        Audioplayer_1591504148_85edac759f screen = ScreenHarness.open(Audioplayer_1591504148_85edac759f.class);

        // requestInfo polls the main looper up to 500 times, 10 ms apart, until dialog 3 is gone.
        ScreenHarness.requestInfo(screen, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        // Lines run title, artist, album, genre, location.
        assertEquals("Track 1\nArtist\nAlbum\nPop\n" + TRACK1, shadowOf(info).getMessage().toString());
        assertTrue(screen.trackInfoLoaded);

        // The same dialog object is checked again after the second request, so the screen shows
        // that dialog again rather than another.
        info.dismiss();
        ScreenHarness.requestInfo(screen, 1);
        assertTrue(info.isShowing());
        assertEquals("Track 2\n" + TRACK2, shadowOf(info).getMessage().toString());
    }

    @Test
    public void toastsWhenATrackCannotBeRead() throws Exception {
        // Reading TRACK1 now throws, which the screen reports only with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK1), new IllegalArgumentException());
        Audioplayer_1591504148_85edac759f screen = ScreenHarness.open(Audioplayer_1591504148_85edac759f.class);

        ScreenHarness.requestInfo(screen, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog with id 2 was created for the failed read.
        assertEquals(null, shadowOf(screen).getDialogById(2));
    }
}
