package com.lantavel.BTSbestsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates a PlaylistManager, hands it intents as Android does (onStartCommand, then its worker
 * looper) and records the local broadcasts it sends.
 */
final class PlaylistManagerHarness {
    static final String EXTRA = "com.lantavel.BTSbestsong.PlaylistManager.extra.";

    final IntentService service;
    /** A playlist whose details all differ, with one track. */
    final Playlist sample = new Playlist();
    private final String prefix;
    private final List<String> outcomes = new ArrayList<>();
    private int startId;

    PlaylistManagerHarness(Class<? extends IntentService> manager) {
        service = Robolectric.buildService(manager).create().get();
        prefix = "com.lantavel.BTSbestsong."
                + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                outcomes.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status == null ? "" : " " + status));
            }
        }, filter);
        String[] details = new String[sample.details().length];
        for (int i = 0; i < details.length; i++) {
            details[i] = "detail" + i;
        }
        sample.setDetails(details);
        sample.tracks.add(new AudioItem("Intro", "First", "https://example.com/intro.mp3", "audio"));
    }

    /** An intent for the manager's action (LOAD, EXPAND, SAVE, CANCEL) on the given file. */
    Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND intent with a screen's four track arrays, saving the result to the file. */
    Intent expand(String screen, String filename) {
        Intent intent = intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(EXTRA + array + "_RES_ID", service.getResources().getIdentifier(
                    "audioplayer_" + screen + "_" + array.toLowerCase(), "array", service.getPackageName()));
        }
        return intent;
    }

    /** Delivers the intent and returns the broadcasts it caused, as "ACTION" or "ACTION STATUS". */
    List<String> deliver(Intent intent) throws ReflectiveOperationException {
        outcomes.clear();
        handle(service, intent, ++startId);
        return new ArrayList<>(outcomes);
    }

    /** Hands the manager the intent as Android does, then runs its worker and the main looper. */
    static void handle(IntentService service, Intent intent, int startId) throws ReflectiveOperationException {
        service.onStartCommand(intent, 0, startId);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void save(Playlist playlist, String filename) throws IOException {
        new Playlist.PlaylistLoader(playlist).save(service, filename);
    }

    Playlist reload(String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(service, filename);
        return loader.createPlaylist(service);
    }

    /** The tracks as "title|description|url|type" strings. */
    static List<String> tracks(Playlist playlist) {
        List<String> rows = new ArrayList<>();
        for (AudioItem t : playlist.tracks) {
            rows.add(t.title + "|" + t.description + "|" + t.url + "|" + t.trackType);
        }
        return rows;
    }

    /** The three tracks of a screen's arrays in res/values/arrays.xml. */
    static List<String> screenTracks(String screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            rows.add("Track " + i + "|Sample track " + i + "|https://example.com/" + screen + "/track" + i
                    + ".mp3|audio");
        }
        return rows;
    }

    /**
     * Loads the sample from a file through the manager, expands it from the screen's arrays
     * saving it back, and checks the saved file: the sample's id, the manager's carried details
     * and the screen's tracks, which AudioService has too.
     */
    void loadExpandSave(String screen, String... carried) throws Exception {
        save(sample, "list");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), deliver(intent("LOAD", "list")));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), deliver(expand(screen, "list")));
        Playlist saved = reload("list");
        assertEquals(sample.id, saved.id);
        for (String name : carried) {
            Field field = Playlist.class.getField(name);
            assertEquals(name, field.get(sample), field.get(saved));
        }
        assertEquals(screenTracks(screen), tracks(saved));
        assertEquals(screenTracks(screen), tracks(AudioService.playlist));
    }
}
