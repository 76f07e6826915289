/*
 * Queues download requests from start intents as Job records in a shared list, runs each on one
 * worker thread, and reports every stage as a local broadcast named by adding a stage word to one
 * common prefix. onStartCommand adds the job and hands runJob to the executor; runJob calls
 * download, which uses connect to follow redirects by hand and then streams the body and renames
 * the partial file under the job's lock. A cancel sets the job's flag under that same lock and
 * disconnects a live connection, so the worker notices it either in checkCancelled or through a
 * failing read. finish removes the job and posts stopIfIdle to the main thread, which stops the
 * service once the list is empty.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on a single worker thread.
 * The body goes to TO_PATH + ".part", which is renamed to TO_PATH only when complete and deleted
 * on any failure or cancel. The CANCEL action is handled at once on the main thread: a queued
 * request is dropped and reported CANCELLED there; a running one is disconnected and reported
 * CANCELLED by the worker once its partial file is gone. The service stops itself when idle.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * connect follows redirects while its counter is 0 to 4, so five redirects are followed and a
     * sixth redirect response fails the job.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Because lastProgress starts at 0, the first chunk always sends PROGRESS; later ones send it
     * at most every 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** One queued or running request. Guarded by its own lock. */
    private static final class Job {
        final Intent intent;
        final String uri, toPath, cacheFileName;
        /**
         * started is set by the worker before any network work and cancelled by cancel(); read
         * together under the lock, they decide whether cancel() or the worker sends CANCELLED.
         */
        boolean started, cancelled;
        /**
         * Published by connect under the lock so cancel() can disconnect it; runJob clears it when
         * done.
         */
        HttpURLConnection connection;

        Job(Intent intent) {
            this.intent = intent;
            uri = intent.getStringExtra(EXTRA_FROM_URI);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        }
    }

    /**
     * An IOException subclass so it passes through the throws clauses of connect and download;
     * runJob catches it before the general handler.
     */
    private static final class CancelledException extends IOException {
    }

    /** Queued and running jobs, touched from both threads. */
    private final List<Job> jobs = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopIfIdle passes this id, so the stop only succeeds while no newer start request
        // exists.
        lastStartId = startId;

        if (intent != null) {
            // Every job whose FROM_URI equals the extra is cancelled; a CANCEL without FROM_URI
            // matches none.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Iterates a copy because cancel() removes jobs from the list.
                for (Job job : snapshot()) {
                    if ((job.uri != null) && job.uri.equals(uri))
                        cancel(job);
                }
            }
            else {
                final Job job = new Job(intent);

                // Added before the executor runs it, so a CANCEL arriving while the job waits
                // finds it and runJob later returns at its check.
                synchronized (jobs) {
                    jobs.add(job);
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runJob(job);
                    }
                });
            }
        }

        // Also runs after a CANCEL or a null intent, so a service with nothing left stops at once.
        stopIfIdle();

        return START_NOT_STICKY;
    }

    /**
     * Whatever is still queued or running is cancelled (and reported) when the service goes.
     */
    @Override
    public void onDestroy() {
        for (Job job : snapshot())
            cancel(job);

        // Interrupts the worker; since every job was flagged above, its failure is reported as
        // CANCELLED rather than ERROR.
        executor.shutdownNow();
        super.onDestroy();
    }

    private List<Job> snapshot() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    /** Main thread. Stops only when no job is left and no newer start arrived since. */
    private void stopIfIdle() {
        boolean idle;

        synchronized (jobs) {
            idle = jobs.isEmpty();
        }

        if (idle)
            stopSelf(lastStartId);
    }

    /**
     * Called on the worker; stopIfIdle is posted because lastStartId is written and read on the
     * main thread.
     */
    private void finish(Job job) {
        synchronized (jobs) {
            jobs.remove(job);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopIfIdle();
            }
        });
    }

    /** Main thread. A job not yet started is reported here; a running one by its worker. */
    private void cancel(Job job) {
        boolean started;
        HttpURLConnection connection;

        // Checking and setting the flag under the job's lock makes a second cancel, such as one
        // from onDestroy after a CANCEL, a no-op, and pairs with runJob's check of started.
        synchronized (job) {
            if (job.cancelled)
                return;
            job.cancelled = true;
            started = job.started;
            connection = job.connection;
        }

        // runJob will return at its first check without reporting or calling finish, so the job is
        // removed and reported here.
        if (!started) {
            synchronized (jobs) {
                jobs.remove(job);
            }
            broadcast(job, "CANCELLED");
        }
        else if (connection != null) {
            // Unblocks a worker waiting in connect or read.
            try {
                connection.disconnect();
            } catch (RuntimeException e) {
                // The worker notices the cancel flag anyway.
            }
        }
    }

    /** Worker thread. */
    private void runJob(Job job) {
        synchronized (job) {
            if (job.cancelled)
                return;         // Already reported by cancel().
            job.started = true;
        }

        File part = null;

        try {
            // A missing source or destination is reported as ERROR, with part still null.
            if ((job.uri == null) || (job.uri.length() == 0) || (job.toPath == null) || (job.toPath.length() == 0))
                throw new IOException("Missing source or destination");

            part = new File(job.toPath + ".part");
            broadcast(job, "DOWNLOADING");
            download(job, part);
            broadcast(job, "DOWNLOADED");
        } catch (CancelledException e) {
            deleteQuietly(part);
            broadcast(job, "CANCELLED");
        } catch (Exception e) {
            deleteQuietly(part);

            // A failure after a cancel, such as a read broken by disconnect(), is reported as
            // CANCELLED, not ERROR.
            boolean cancelled;
            synchronized (job) {
                cancelled = job.cancelled;
            }

            if (cancelled)
                broadcast(job, "CANCELLED");
            else {
                Intent intent = createBroadcast(job, "ERROR");
                String message = e.getMessage();
                // Falls back to toString when the exception has no message.
                intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", (message != null) ? message : e.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } finally {
            // Cleared so a later cancel finds no connection to disconnect.
            synchronized (job) {
                job.connection = null;
            }
            // Runs for every started job, so each leaves the list once and the idle check follows.
            finish(job);
        }
    }

    private void download(Job job, File part) throws IOException {
        HttpURLConnection connection = connect(job);

        try {
            // Only 2xx passes; a 304, or a 3xx without Location that connect returned as is, fails
            // here.
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299))
                throw new IOException("HTTP " + code + " for " + job.uri);

            String contentType = connection.getContentType();
            if (contentType != null) {
                // A type such as "audio/mpeg; charset=x" is cut to "audio/mpeg"; refused entries
                // are trimmed and compared ignoring case.
                int semicolon = contentType.indexOf(';');
                String mime = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
                ArrayList<String> refused = job.intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

                if (refused != null) {
                    for (String type : refused) {
                        if ((type != null) && type.trim().equalsIgnoreCase(mime))
                            throw new IOException("Unacceptable content type " + mime + " for " + job.uri);
                    }
                }
            }

            long total = 0;     // 0 = unknown
            try {
                // A missing header makes trim throw and a non-number makes parseLong throw, both
                // leaving 0; a negative value becomes 0.
                total = Math.max(0, Long.parseLong(connection.getHeaderField("Content-Length").trim()));
            } catch (RuntimeException e) {
                // No or bad length: unknown.
            }

            // The result of mkdirs is not checked; a missing folder surfaces as an exception from
            // FileOutputStream.
            File parent = part.getParentFile();
            if (parent != null)
                parent.mkdirs();

            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[16 * 1024];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel stops within one 16
                    // KB buffer.
                    checkCancelled(job);
                    out.write(buffer, 0, count);
                    done += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent intent = createBroadcast(job, "PROGRESS");
                        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        // TOTAL_BYTES of 0 tells receivers the size is unknown.
                        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
            } finally {
                try {
                    out.close();
                } finally {
                    in.close();
                }
            }

            // Only a known length is enforced: with total 1000 and done 900 the job fails, while
            // with total 0 any size is accepted.
            if ((total > 0) && (done != total))
                throw new IOException("Incomplete download: " + done + " of " + total + " bytes");

            // Decided under the lock: a cancel arriving after this point finds a finished file.
            synchronized (job) {
                checkCancelled(job);

                File target = new File(job.toPath);
                // If the first rename fails, the old target is deleted and the rename tried once
                // more; a second failure is an error and runJob deletes the part.
                if (!part.renameTo(target)) {
                    target.delete();
                    if (!part.renameTo(target))
                        throw new IOException("Cannot rename " + part + " to " + target);
                }
            }
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }

    /** Opens the connection, following up to MAX_REDIRECTS redirects (also http <-> https). */
    private HttpURLConnection connect(Job job) throws IOException {
        // A malformed address throws MalformedURLException, an IOException, so it is reported as
        // ERROR.
        URL url = new URL(job.uri);
        String accept = job.intent.getStringExtra(EXTRA_ACCEPT_HEADER);

        for (int redirects = 0; ; redirects++) {
            // Rechecked on every hop, so a redirect to a non-HTTP scheme fails the job.
            String protocol = url.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol))
                throw new IOException("Not an HTTP(S) address: " + url);

            URLConnection opened = url.openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an HTTP(S) address: " + url);

            HttpURLConnection connection = (HttpURLConnection) opened;
            // Redirects are followed here so they can be counted and can cross between http and
            // https, which HttpURLConnection does not do by itself.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);

            // A cancel before this point throws here; one after it can disconnect the published
            // connection.
            synchronized (job) {
                checkCancelled(job);
                job.connection = connection;
            }

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");

            // Only 301, 302, 303, 307 and 308 with a Location are followed; any other code is
            // returned for download to judge.
            if ((code < 300) || (code > 308) || (code == 304) || (code == 305) || (code == 306) || (location == null))
                return connection;

            connection.disconnect();
            if (redirects >= MAX_REDIRECTS)
                throw new IOException("Too many redirects for " + job.uri);
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
        }
    }

    private static void checkCancelled(Job job) throws CancelledException {
        synchronized (job) {
            if (job.cancelled)
                throw new CancelledException();
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null)
            file.delete();
    }

    /**
     * DOWNLOADED carries all the request's extras; every broadcast carries FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(Job job, String name) {
        Intent intent = new Intent(BROADCAST + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the three extras set below still hold the
        // job's own values.
        if ("DOWNLOADED".equals(name) && (job.intent.getExtras() != null))
            intent.putExtras(job.intent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, job.uri);
        intent.putExtra(EXTRA_TO_PATH, job.toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, job.cacheFileName);

        return intent;
    }

    private void broadcast(Job job, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(job, name));
    }
}
