/*
 * Drives four player screens through ScreenHarness with the same steps: list three tracks, click
 * the first so AudioService plays it, and ask for the first track's info. Robolectric's media
 * shadows are fed a playable source and tags for the first track's URL before the screen opens;
 * the tests differ only in which fields the info dialog is expected to show.
 */
package com.lantavel.BTSbestsong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each of the other four screens lists its tracks, plays one and shows one track's info. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private static void listPlayAndShowInfo(Class<? extends PlayerActivity> screenClass, String info)
            throws Exception {
        // The ten characters after "Audioplayer_" in the class name give each screen its own track
        // URL, so the shadow data below belongs to that screen alone.
        String track = "https://example.com/" + screenClass.getSimpleName().substring(12, 22) + "/track1.mp3";
        DataSource source = DataSource.toDataSource(track);
        // Makes the URL playable in the shadow player, as a 60-second track that prepares at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // No album is added, so the reader returns an empty album and the expected messages have
        // none.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        PlayerActivity screen = ScreenHarness.open(screenClass);

        assertEquals(asList("Track 1", "Track 2", "Track 3"), ScreenHarness.titles(screen));

        ScreenHarness.track(screen, 0).performClick();
        ShadowMediaPlayer player = Shadow.extract(ScreenHarness.startedAudioService().player);
        assertEquals(source, player.getDataSource());
        // The click must have handed this exact source to the service's player and left it
        // playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        ScreenHarness.requestInfo(screen, 0);
        // "URL" in the expected text stands for the track's address, so screens that show the
        // address can share one template.
        assertEquals(info.replace("URL", track), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void screen1591503015() throws Exception {
        listPlayAndShowInfo(Audioplayer_1591503015_af1b0649f8.class, "Track 1\nArtist\nPop\nURL");
    }

    @Test
    public void screen1591503661ShowsTheYearAndDescription() throws Exception {
        // This screen shows the year and a description of the track in place of the genre and the
        // address.
        listPlayAndShowInfo(Audioplayer_1591503661_68cf2e5d82.class, "Track 1\nArtist\n2013\nSample track 1");
    }

    @Test
    public void screen1591504365() throws Exception {
        listPlayAndShowInfo(Audioplayer_1591504365_d53b6b0beb.class, "Track 1\nArtist\nPop\nURL");
    }

    @Test
    public void screen1591505413() throws Exception {
        listPlayAndShowInfo(Audioplayer_1591505413_ff547a5187.class, "Track 1\nArtist\nPop\nURL");
    }
}
