package com.lantavel.BTSbestsong;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, writing to TO_PATH plus
 * PARTIAL_SUFFIX until the file is complete. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras.
 * The CANCEL action stops the running or queued downloads of its FROM_URI.
 */
public class FileDownloader extends CacheWorker {
    static final String PARTIAL_SUFFIX = ".part";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel marks its uri at once, so the running download stops at its next read and the
        // queued ones when their turn comes. The mark goes when the cancel itself is handled,
        // after every download queued before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        File partial = new File(toPath + PARTIAL_SUFFIX);
        try {
            download(intent, fromUri, toPath, partial);
            answer("FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (CancellationException e) {
            partial.delete();
            answer("FileDownloader.broadcast.CANCELLED", intent);
        } catch (IOException e) {
            partial.delete();
            answer("FileDownloader.broadcast.ERROR", new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void download(Intent request, String fromUri, String toPath, File partial) throws IOException {
        if (cancelled.contains(fromUri)) throw new CancellationException();
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && new File(toPath).exists()) {
            throw new IOException("File exists: " + toPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type + ": " + fromUri);
            }
            long total = connection.getContentLength();
            answer("FileDownloader.broadcast.DOWNLOADING", request);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(fromUri)) throw new CancellationException();
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most every PROGRESS_INTERVAL_MS, and once complete.
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MS || done == total) {
                        reported = now;
                        answer("FileDownloader.broadcast.PROGRESS", new Intent(request)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (!partial.renameTo(new File(toPath))) {
                throw new IOException("Unable to rename " + partial + " to " + toPath);
            }
        } finally {
            connection.disconnect();
        }
    }
}
