/*
 * Downloads one file per request on the IntentService worker thread, which handles queued requests
 * one at a time. Before reading any body it checks the HTTP status and the content type. It then
 * streams into a sibling ".part" file, throttling progress broadcasts as it goes, and renames the
 * part over the target at the end. The cancelled flag that onDestroy sets stops the read loop
 * between chunks. Every error is turned into an ERROR broadcast carrying the exception text.
 */
package com.brivimex.bacaanassudaismp3offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH. Broadcasts DOWNLOADING, then PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES) as it reads, and ends with DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED when the
 * service was stopped first; each carries the request's extras. A non-2xx answer or a content
 * type in UNACCEPTABLE_MIME_TYPES is an error. An existing TO_PATH is kept, unless OVERWRITE, and
 * counts as downloaded. The bytes go to a ".part" file first, so no partial file is left at TO_PATH.
 */
public class FileDownloader extends AudioCacheTask {
    /**
     * Minimum gap between PROGRESS broadcasts; without it, 8 KB reads on a fast link would send
     * one broadcast per chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    public FileDownloader() {
        // Not foreground: started with plain startService.
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Sent before the target is checked, so listeners see DOWNLOADING even when an existing
        // file ends the request at once.
        this.send(this.answer("DOWNLOADING", intent));

        String toPath = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection httpConnection = null;
        // Stays DOWNLOADED when the target already exists and OVERWRITE is false, in which case
        // nothing is fetched.
        String result = "DOWNLOADED";
        String errorMessage = null;

        try {
            if (!target.exists() || intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.OVERWRITE", false)) {
                URLConnection connection = new URL(intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI")).openConnection();
                String accept = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.ACCEPT_HEADER");

                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection instanceof HttpURLConnection) {
                    httpConnection = (HttpURLConnection) connection;
                    // getResponseCode makes the connection; a 404, for example, becomes an
                    // IOException reading "HTTP 404 " plus the server's reason phrase, and the
                    // catch below turns it into ERROR.
                    int code = httpConnection.getResponseCode();

                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " " + httpConnection.getResponseMessage());
                    }
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brivimex.bacaanassudaismp3offline.extra.UNACCEPTABLE_MIME_TYPES");

                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so list entries match only when written in lower case.
                if (contentType != null && unacceptable != null &&
                        unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
                // getContentLength gives -1 when the length is unknown; then TOTAL_BYTES is -1 and
                // the equality test below never fires.
                long totalBytes = connection.getContentLength();
                long bytesReceived = 0;
                // Starting at 0 makes the first chunk always broadcast progress.
                long lastProgressTime = 0;
                byte[] buffer = new byte[8192];

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    // cancelled is checked before each read, so a stop takes effect between
                    // chunks; a read that is already blocked finishes first.
                    for (int n; !this.cancelled && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        bytesReceived += n;
                        long now = System.currentTimeMillis();

                        // The equality lets the last chunk report full progress even inside the
                        // interval.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || bytesReceived == totalBytes) {
                            lastProgressTime = now;
                            this.send(this.answer("PROGRESS", intent)
                                    .putExtra("com.brivimex.bacaanassudaismp3offline.extra.PROGRESS_BYTES", bytesReceived)
                                    .putExtra("com.brivimex.bacaanassudaismp3offline.extra.TOTAL_BYTES", totalBytes));
                        }
                    }
                }
                if (this.cancelled) {
                    result = "CANCELLED";
                } else if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            // toString keeps the exception class, for example "java.io.IOException: Unacceptable
            // content type text/html".
            errorMessage = e.toString();
        } finally {
            // After a successful rename the part no longer exists, so this does nothing; after an
            // error or a cancel it removes the partial bytes.
            part.delete();

            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // The result action carries the request's extras, so listeners can match it to TO_PATH and
        // FROM_URI.
        Intent answer = this.answer(result, intent);

        if (errorMessage != null) {
            answer.putExtra("com.brivimex.bacaanassudaismp3offline.extra.ERROR_MESSAGE", errorMessage);
        }
        this.send(answer);
    }
}
