package com.lantavel.BTSbestsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by uri, at most as many as the size it was made with. When a new entry
 * would pass that size the eldest entry goes, and its downloaded file is deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Told when the file of an evicted entry has been deleted, or could not be. */
    public DeleteListener onDeleteListener;
    /** Told by setStatus and the setters that change the status. */
    public CacheCallbacks.StatusListener onStatusChangeListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener onDeleteListener) {
        this.capacity = size;
        this.onDeleteListener = onDeleteListener;
    }

    private void deleteFile(final String uri, CacheItem item) {
        final String path = item.cachedPath;
        if (item.downloaded && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean deleted) {
                    if (onDeleteListener != null) {
                        onDeleteListener.onFileDeleted(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /** Reads the map that save wrote to this file in the app's files. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                item.cachedPath = in.readUTF();
                item.tempPath = in.readUTF();
                map.items.put(uri, item);
            }
            return map;
        }
    }

    /** Writes the map to this file in the app's files. */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(capacity);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.cachedPath);
                out.writeUTF(item.tempPath);
            }
        }
    }

    /** Adds the other map's entries, replacing entries for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** The folder the downloaded files go to. */
    public String getFolder() {
        return new File(AudioPlayerApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /** Where a download of this uri goes: a file in the folder named after the uri. */
    public String getOutputPath(String uri) {
        return new File(getFolder(), UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getPath();
    }

    /** Where the downloader writes this uri's file until it is complete. */
    public String getTempPath(String uri) {
        return getOutputPath(uri) + FileDownloader.PARTIAL_SUFFIX;
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized String getCachedPath(String uri) {
        return getItem(uri).cachedPath;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    // The setters add an entry for an unknown uri, with its cached path at its output path.
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.cachedPath = getOutputPath(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setTempPath(String uri, String path) {
        entry(uri).tempPath = path;
    }

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        if (onStatusChangeListener != null) {
            onStatusChangeListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        entry(uri).size = size;
        setStatus(uri, status);
    }

    /** Records the uri as downloaded to this path. */
    synchronized void setDownloaded(String uri, String path) {
        CacheItem item = entry(uri);
        item.cachedPath = path;
        item.downloaded = true;
        setStatus(uri, CacheItem.Status.DOWNLOADED);
    }
}
