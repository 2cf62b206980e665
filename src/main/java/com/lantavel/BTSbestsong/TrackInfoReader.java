package com.lantavel.BTSbestsong;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on a thread of its own and answers on the main
 * thread: onInfo with what was read, onNoInfo when the track has none of the tags, onFailure when
 * the track can't be read.
 */
final class TrackInfoReader {

    private TrackInfoReader() {
    }

    static void read(final String location, final TrackInfoCallback onInfo, final Runnable onNoInfo,
            final Runnable onFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(location, new HashMap<String, String>());
                    final TrackInfo info = new TrackInfo(
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
                    if ((info.artist + info.album + info.genre + info.year).length() == 0) {
                        answer = onNoInfo;
                    } else {
                        answer = new Runnable() {
                            @Override
                            public void run() {
                                onInfo.onTrackInfo(info);
                            }
                        };
                    }
                } catch (RuntimeException e) {
                    answer = onFailure;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // nothing is left to free
                    }
                }
                new Handler(Looper.getMainLooper()).post(answer);
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
