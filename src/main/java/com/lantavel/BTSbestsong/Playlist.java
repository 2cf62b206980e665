package com.lantavel.BTSbestsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its details (kept as text, as the PlaylistManagers copy them from a loaded
 * playlist into the expanded one) and its tracks.
 */
public class Playlist {
    public String id;
    public String title, name, description, date, author, version;
    public String maxTracks, maxDelays, randomDelays, delayDuration, maxTrackType;
    public String genre, artist, source, updated, category, copyright, imageUrl, image, creator, info;
    public final List<AudioItem> tracks = new ArrayList<>();

    /** The id and the details, in the order {@link #setDetails} takes them. */
    String[] details() {
        return new String[] {id, title, name, description, date, author, version, maxTracks,
                maxDelays, randomDelays, delayDuration, maxTrackType, genre, artist, source, updated,
                category, copyright, imageUrl, image, creator, info};
    }

    void setDetails(String[] d) {
        id = d[0];
        title = d[1];
        name = d[2];
        description = d[3];
        date = d[4];
        author = d[5];
        version = d[6];
        maxTracks = d[7];
        maxDelays = d[8];
        randomDelays = d[9];
        delayDuration = d[10];
        maxTrackType = d[11];
        genre = d[12];
        artist = d[13];
        source = d[14];
        updated = d[15];
        category = d[16];
        copyright = d[17];
        imageUrl = d[18];
        image = d[19];
        creator = d[20];
        info = d[21];
    }

    /**
     * Reads a playlist from a file in the app's private files, or writes one there. The file
     * holds the serialized details array, then one array of title, description, url and track
     * type per track.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED by a PlaylistManager to stop a load; the loaded playlist is dropped. */
        public volatile LoaderState state = LoaderState.PENDING;

        /** The loaded file's last-modified time in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. Does nothing when the loader is cancelled, and drops what it read
         * when it is cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                Playlist loaded = new Playlist();
                loaded.setDetails((String[]) in.readObject());
                for (String[] t : (String[][]) in.readObject()) {
                    loaded.tracks.add(new AudioItem(t[0], t[1], t[2], t[3]));
                }
                if (isCancelled()) {
                    return;
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (ClassNotFoundException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Returns the playlist read by {@link #load}. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist this loader was made with to the named file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String[][] rows = new String[playlist.tracks.size()][];
            for (int i = 0; i < rows.length; i++) {
                AudioItem t = playlist.tracks.get(i);
                rows[i] = new String[] {t.title, t.description, t.url, t.trackType};
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeObject(playlist.details());
                out.writeObject(rows);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }

        /** True while the loader is set up but has not begun reading or writing. */
        public boolean isStarted() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from an id, a title, the details a PlaylistManager sets on it and one
     * track per entry of four parallel string arrays.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file; stops when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** Returns a new Playlist with this expander's id, details and tracks. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setDetails(details());
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** True while the expander is set up but has not begun expanding. */
        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
