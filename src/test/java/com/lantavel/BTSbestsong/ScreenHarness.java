package com.lantavel.BTSbestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a player screen as Robolectric starts it and does Android's part for the services it
 * starts: its PlaylistManager runs each request, AudioService is created on the screen's intent.
 */
final class ScreenHarness {

    private ScreenHarness() {
    }

    /** Opens the screen and runs its PlaylistManager until its playlist is listed. */
    static <T extends PlayerActivity> T open(Class<T> screen) throws ReflectiveOperationException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runPlaylistManager();
        return activity;
    }

    /** Runs every PlaylistManager request started so far, and those that their answers start. */
    static void runPlaylistManager() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
            shadowOf(app).getNextStartedService();
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            PlaylistManagerHarness.handle(Robolectric.buildService(manager, intent).create().get(), intent, 1);
        }
    }

    /** The titles that the screen's track grid shows. */
    static List<String> titles(PlayerActivity screen) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static View track(PlayerActivity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(position);
    }

    /** Creates AudioService on the intent the screen started it with, as Android would. */
    static AudioService startedAudioService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Long-clicks a track and waits until the reader has answered and dialog 3 is removed. */
    static void requestInfo(PlayerActivity screen, int position) throws InterruptedException {
        track(screen, position).performLongClick();
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
