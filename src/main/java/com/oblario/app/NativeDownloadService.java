/*
 * Runs file downloads as an Android foreground service and shows each job's progress in a
 * notification and through an in-package broadcast. The static methods are called from other
 * components: they look up jobs in the shared JOBS map and send ENQUEUE, CANCEL or RETRY intents
 * that onStartCommand handles. Jobs go to a single-thread executor, so they run one at a time.
 * runJob tries up to MAX_ATTEMPTS times, switching to a fallback URL after a failure, and transfer
 * resumes from the bytes already in the destination using an HTTP Range request. The service stops
 * itself only when every job in JOBS has a terminal status.
 */
package com.oblario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeDownloadService extends Service {
    private static final String ACTION_ENQUEUE = "com.oblario.app.download.ENQUEUE";
    private static final String ACTION_CANCEL = "com.oblario.app.download.CANCEL";
    private static final String ACTION_RETRY = "com.oblario.app.download.RETRY";
    public static final String EVENT_ACTION = "com.oblario.app.DOWNLOAD_STATE";
    public static final String EXTRA_JOB_ID = "jobId";
    private static final String CHANNEL_ID = "oblario-downloads";
    private static final int BUFFER_SIZE = 64 * 1024;
    static final int MAX_ATTEMPTS = 3;
    /**
     * With a single worker thread, a second job waits in "queued" until the current job's runJob
     * returns.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Shared by every service instance and by the static API, and keyed by job id; entries stay
     * after a job finishes until dismiss removes them.
     */
    private static final Map<String, DownloadJob> JOBS = new ConcurrentHashMap<>();
    /**
     * Holds the running or pending task per job so cancel can interrupt it; runJob's finally block
     * and dismiss remove entries.
     */
    private static final Map<String, Future<?>> FUTURES = new ConcurrentHashMap<>();

    public static void enqueue(Context context, Intent source) {
        Intent intent = new Intent(context, NativeDownloadService.class);
        intent.setAction(ACTION_ENQUEUE);
        intent.putExtras(source);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Returns false for unknown or already finished jobs. Disconnecting the live connection
     * unblocks a read that is waiting on the network, and cancelling the future interrupts the
     * worker; the CANCEL intent then marks the job cancelled in the service.
     */
    public static boolean cancel(Context context, String jobId) {
        DownloadJob job = JOBS.get(jobId);
        if (job == null || terminal(job.status)) return false;
        job.cancelled.set(true);
        HttpURLConnection connection = job.connection;
        if (connection != null) connection.disconnect();
        Future<?> future = FUTURES.get(jobId);
        if (future != null) future.cancel(true);
        Intent intent = new Intent(context, NativeDownloadService.class)
            .setAction(ACTION_CANCEL)
            .putExtra(EXTRA_JOB_ID, jobId);
        ContextCompat.startForegroundService(context, intent);
        return true;
    }

    public static boolean retry(Context context, String jobId) {
        DownloadJob job = JOBS.get(jobId);
        // Only failed or cancelled jobs can be retried; a done or running job returns false. The
        // job object is reused, so the next attempt resumes from the bytes already written.
        if (job == null || (!"error".equals(job.status) && !"cancelled".equals(job.status))) return false;
        job.cancelled.set(false);
        job.error = "";
        Intent intent = new Intent(context, NativeDownloadService.class)
            .setAction(ACTION_RETRY)
            .putExtra(EXTRA_JOB_ID, jobId);
        ContextCompat.startForegroundService(context, intent);
        return true;
    }

    public static boolean dismiss(String jobId) {
        DownloadJob job = JOBS.get(jobId);
        // Running or queued jobs cannot be dismissed, so a worker never loses the entry it is
        // updating.
        if (job == null || !terminal(job.status)) return false;
        JOBS.remove(jobId);
        FUTURES.remove(jobId);
        return true;
    }

    public static boolean openCompleted(Context context, String jobId) {
        DownloadJob job = JOBS.get(jobId);
        // Requires status "done" and a non-empty destination; a failure to start a viewer activity
        // is reported as false rather than thrown.
        if (job == null || !"done".equals(job.status) || job.destination.toString().isEmpty()) return false;
        try {
            context.startActivity(openIntent(job));
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static DownloadJob getJob(String jobId) {
        return JOBS.get(jobId);
    }

    public static List<DownloadJob> snapshots() {
        // The list is new, but it holds the same job objects, which the worker keeps changing.
        return new ArrayList<>(JOBS.values());
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an action there is nothing to do; START_NOT_STICKY is returned on every path.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        String jobId = intent.getStringExtra(EXTRA_JOB_ID);
        if (ACTION_CANCEL.equals(action)) {
            DownloadJob job = JOBS.get(jobId);
            if (job != null && !terminal(job.status)) {
                // Calling startForeground here answers the foreground start made by cancel before
                // the status changes.
                startForeground(notificationId(job.id), notification(job, true));
                job.cancelled.set(true);
                HttpURLConnection connection = job.connection;
                if (connection != null) connection.disconnect();
                // Status is set at once so the UI reacts without waiting; the worker also sees the
                // cancelled flag and publishes "cancelled" again when it exits.
                job.status = "cancelled";
                job.speedBps = 0;
                job.etaSec = -1;
                publish(job);
            }
            stopWhenIdle(startId);
            return START_NOT_STICKY;
        }
        if (ACTION_RETRY.equals(action)) {
            DownloadJob job = JOBS.get(jobId);
            if (job != null && ("error".equals(job.status) || "cancelled".equals(job.status))) {
                job.cancelled.set(false);
                queue(job, startId);
            } else stopWhenIdle(startId);
            return START_NOT_STICKY;
        }
        // Unknown actions are ignored.
        if (!ACTION_ENQUEUE.equals(action)) return START_NOT_STICKY;
        // The constructor falls back to "download" when no id extra is sent, so this check rejects
        // only an explicitly empty id.
        DownloadJob job = new DownloadJob(intent);
        if (job.id.isEmpty() || job.url.isEmpty() || job.destination.toString().isEmpty()) {
            // A foreground start must reach startForeground before the service stops; while
            // another job runs, the service is already in the foreground and keeps running.
            if (JOBS.values().stream().allMatch(other -> terminal(other.status))) {
                startForeground(notificationId(job.id), notification(job, false));
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            stopWhenIdle(startId);
            return START_NOT_STICKY;
        }
        // A duplicate id keeps the first job; the new request only republishes that job's current
        // state.
        DownloadJob existing = JOBS.putIfAbsent(job.id, job);
        if (existing != null) {
            // startForeground is still needed for this foreground start; the notification is
            // ongoing only if the existing job is not finished.
            startForeground(notificationId(existing.id), notification(existing, !terminal(existing.status)));
            publish(existing);
            stopWhenIdle(startId);
            return START_NOT_STICKY;
        }
        queue(job, startId);
        return START_NOT_STICKY;
    }

    private void queue(DownloadJob job, int startId) {
        // Reset for both new jobs and retries, so a retried job shows "queued" while it waits
        // behind another job.
        job.status = "queued";
        job.error = "";
        publish(job);
        startForeground(notificationId(job.id), notification(job, true));
        // The future is stored before the worker can finish, so cancel can find and interrupt it.
        FUTURES.put(job.id, EXECUTOR.submit(() -> runJob(job, startId)));
    }

    private void runJob(DownloadJob job, int startId) {
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Not reference counted, so the single release in finally frees it; the six-hour
            // timeout limits how long it is held if release is never reached.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OblaRio:Download:" + job.id);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(6 * 60 * 60 * 1000L);
            Exception lastError = null;
            // Cancellation is checked before each attempt, so a job cancelled during a backoff
            // sleep starts no further attempt.
            for (int attempt = 1; attempt <= MAX_ATTEMPTS && !job.cancelled.get(); attempt++) {
                job.attempt = attempt;
                job.status = attempt == 1 ? "downloading" : "retrying";
                job.error = "";
                publish(job);
                try {
                    transfer(job);
                    // transfer can return normally after a cancel, for example when the stream
                    // ends right after the flag is set; this keeps such a job from being marked
                    // done.
                    if (job.cancelled.get()) throw new InterruptedException("cancelled");
                    job.status = "done";
                    job.speedBps = 0;
                    job.etaSec = 0;
                    // When the server gave no length and no expected size, the bytes received
                    // become the final size.
                    if (job.size <= 0) job.size = job.loaded;
                    publish(job);
                    maybeOpen(job);
                    lastError = null;
                    break;
                } catch (Exception exception) {
                    lastError = exception;
                    // A cancel or interrupt ends the loop at once, without switching URL or
                    // sleeping.
                    if (job.cancelled.get() || Thread.currentThread().isInterrupted()) break;
                    // Switch to the fallback URL, if one was given, for the remaining attempts.
                    if (!job.fallbackUrl.isEmpty() && !job.fallbackUrl.equals(job.url)) {
                        job.url = job.fallbackUrl;
                        job.authorization = job.fallbackAuthorization;
                    }
                    // The last attempt does not sleep, so the final error is reported without
                    // delay.
                    if (attempt >= MAX_ATTEMPTS) break;
                    job.status = "retrying";
                    job.error = "Bağlantı kesildi; kaldığı yerden yeniden deneniyor";
                    job.speedBps = 0;
                    job.etaSec = -1;
                    publish(job);
                    // Backoff doubles per attempt: 1000 ms after attempt 1 and 2000 ms after
                    // attempt 2; with MAX_ATTEMPTS at 3 the 8000 ms cap is not reached.
                    try { Thread.sleep(Math.min(8000L, 1000L << (attempt - 1))); }
                    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
                }
            }
            // A done status is kept; any other way out of the loop becomes cancelled or error,
            // with the last exception turned into a short message.
            if (job.cancelled.get() || Thread.currentThread().isInterrupted()) {
                job.status = "cancelled";
                job.error = "İndirme iptal edildi";
            } else if (!"done".equals(job.status)) {
                job.status = "error";
                job.error = safeError(lastError);
            }
            publish(job);
        } finally {
            // Runs even if an unexpected exception escapes, so the wake lock is released and the
            // service can stop when no other job is active.
            job.connection = null;
            FUTURES.remove(job.id);
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            stopWhenIdle(startId);
        }
    }

    private void transfer(DownloadJob job) throws Exception {
        ContentResolver resolver = getContentResolver();
        // The size already in the destination decides whether a Range request is sent; a failed
        // query counts as zero bytes and the download starts fresh.
        long existing = Math.max(0L, destinationSize(resolver, job.destination));
        HttpURLConnection connection = (HttpURLConnection) new URL(job.url).openConnection();
        job.connection = connection;
        try {
            // With redirects not followed, a 3xx reply reaches the status check below and fails
            // the attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            if (!job.authorization.isEmpty()) connection.setRequestProperty("Authorization", job.authorization);
            connection.setRequestProperty("X-OblaRio-Client", "android-capacitor");
            connection.setRequestProperty("Accept", "application/octet-stream, */*");
            connection.setRequestProperty("User-Agent", "OblaRio-Android/1.0");
            if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = connection.getResponseCode();
            // A 416 reply to a Range request is treated as "already complete" only when the
            // expected size is unknown or already reached; otherwise it fails like any other code.
            if (code == 416 && existing > 0 && (job.expectedSize <= 0 || existing >= job.expectedSize)) {
                job.loaded = existing;
                job.size = job.expectedSize > 0 ? job.expectedSize : existing;
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                if (code >= 300 && code < 400) throw new Exception("Güvensiz indirme yönlendirmesi reddedildi");
                throw new Exception("İndirme başarısız (HTTP " + code + ")");
            }
            // A 200 reply to a Range request means the server sent the whole file, so resumed is
            // false and the file is truncated and rewritten from zero.
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && existing > 0;
            long contentLength = Math.max(0L, connection.getContentLengthLong());
            long totalFromRange = contentRangeTotal(connection.getHeaderField("Content-Range"));
            // Example: Content-Range "bytes 1000-4999/5000" gives 5000; without that header, a
            // resumed reply with length 4000 after 1000 existing bytes also gives 5000.
            long total = totalFromRange > 0 ? totalFromRange : (resumed && contentLength > 0 ? existing + contentLength : contentLength);
            job.size = Math.max(0L, total > 0 ? total : job.expectedSize);
            job.loaded = resumed ? existing : 0L;

            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(job.destination, "rw")) {
                if (descriptor == null) throw new Exception("Hedef dosya açılamadı");
                try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                    FileChannel channel = output.getChannel();
                    // Writing starts at the end of the existing bytes on resume; otherwise old
                    // content is cut so a shorter file leaves no trailing bytes.
                    if (resumed) channel.position(existing);
                    else { channel.truncate(0); channel.position(0); }
                    try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                         BufferedOutputStream buffered = new BufferedOutputStream(output, BUFFER_SIZE)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        // Speed is averaged from the start of this attempt, not per 250 ms window:
                        // 3,000,000 bytes in 2 s gives 1,500,000 B/s, and 3,000,000 bytes left
                        // gives an ETA of 2 s.
                        long windowStart = System.currentTimeMillis();
                        long windowBase = job.loaded;
                        long lastPublished = 0;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked per chunk so a cancel stops writing within one buffer.
                            if (job.cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException("cancelled");
                            buffered.write(buffer, 0, read);
                            job.loaded += read;
                            long now = System.currentTimeMillis();
                            // Updates are throttled to one per 250 ms, plus one when the expected
                            // size is reached; lastPublished starts at 0, so the first chunk
                            // always publishes.
                            if (now - lastPublished >= 250 || (job.size > 0 && job.loaded >= job.size)) {
                                double seconds = Math.max(0.001, (now - windowStart) / 1000.0);
                                job.speedBps = Math.max(0L, job.loaded - windowBase) / seconds;
                                job.etaSec = job.speedBps > 0 && job.size > 0 ? Math.max(0L, job.size - job.loaded) / job.speedBps : -1;
                                publish(job);
                                lastPublished = now;
                            }
                        }
                        buffered.flush();
                    }
                }
            }
            // A stream that ends early throws, so runJob retries and the next attempt resumes from
            // the bytes written so far.
            if (job.size > 0 && job.loaded < job.size) throw new Exception("İndirme tamamlanmadan bağlantı kapandı");
        } finally {
            connection.disconnect();
            job.connection = null;
        }
    }

    private void publish(DownloadJob job) {
        // The broadcast stays inside this package and carries only the job id; receivers read the
        // state through getJob or snapshots.
        Intent event = new Intent(EVENT_ACTION).setPackage(getPackageName());
        event.putExtra(EXTRA_JOB_ID, job.id);
        sendBroadcast(event);
        // Every state change also replaces the job's notification, which stays ongoing until the
        // status is terminal.
        getSystemService(NotificationManager.class).notify(notificationId(job.id), notification(job, !terminal(job.status)));
    }

    private Notification notification(DownloadJob job, boolean ongoing) {
        // Clamped to 100 because loaded can pass size when the server sends more than announced;
        // for example 2500 of 5000 bytes gives 50.
        int progress = job.size > 0 ? (int) Math.min(100, Math.round(job.loaded * 100.0 / job.size)) : 0;
        String text = "done".equals(job.status) ? "İndirme tamamlandı" : "error".equals(job.status) ? "İndirme başarısız · yeniden deneyin" : "cancelled".equals(job.status) ? "İndirme iptal edildi" : "retrying".equals(job.status) ? "Bağlantı yenileniyor · deneme " + job.attempt + "/" + MAX_ATTEMPTS : job.size > 0 ? "%" + progress + " indirildi" : "İndiriliyor";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(NotificationIconHelper.getDownloadIcon(this))
            .setContentTitle(job.filename)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        if (ongoing) {
            // With an unknown size the bar is indeterminate with a maximum of 0.
            builder.setProgress(job.size > 0 ? 100 : 0, progress, job.size <= 0);
            Intent cancel = new Intent(this, NativeDownloadService.class).setAction(ACTION_CANCEL).putExtra(EXTRA_JOB_ID, job.id);
            // Request codes are the notification id plus 1, 2 or 3, so the cancel, retry and open
            // intents of one job do not replace each other.
            builder.addAction(0, "İptal", PendingIntent.getService(this, notificationId(job.id) + 1, cancel, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else if ("error".equals(job.status) || "cancelled".equals(job.status)) {
            Intent retry = new Intent(this, NativeDownloadService.class).setAction(ACTION_RETRY).putExtra(EXTRA_JOB_ID, job.id);
            builder.addAction(0, "Yeniden dene", PendingIntent.getService(this, notificationId(job.id) + 2, retry, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else if ("done".equals(job.status)) {
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId(job.id) + 3, openIntent(job), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void maybeOpen(DownloadJob job) {
        if (!job.openAfterDownload) return;
        // A missing viewer does not turn a finished download into a failure.
        try { startActivity(openIntent(job)); } catch (Exception ignored) {}
    }

    private static Intent openIntent(DownloadJob job) {
        return new Intent(Intent.ACTION_VIEW)
            .setDataAndType(job.destination, openMimeType(job))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // Uses the given MIME type unless it is missing or generic; otherwise
    // derives one from the file extension, with `.apk` mapped explicitly
    // to the package-archive type.
    private static String openMimeType(DownloadJob job) {
        String explicit = job.mimeType == null ? "" : job.mimeType.trim();
        if (!explicit.isEmpty() && !"application/octet-stream".equalsIgnoreCase(explicit)) return explicit;

        String filename = job.filename == null ? "" : job.filename;
        int dot = filename.lastIndexOf('.');
        String extension = dot >= 0 && dot + 1 < filename.length()
            ? filename.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if ("apk".equals(extension)) return "application/vnd.android.package-archive";

        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return guessed == null || guessed.isEmpty() ? "*/*" : guessed;
    }

    private void stopWhenIdle(int startId) {
        // Queued, downloading and retrying jobs all keep the service alive.
        boolean active = JOBS.values().stream().anyMatch(job -> !terminal(job.status));
        if (!active) {
            // DETACH leaves the last notification, such as done or error with its actions, visible
            // after the service leaves the foreground.
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf(startId);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Dosya indirmeleri", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("OblaRio arka plan dosya indirmeleri");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Keeps the low 24 bits of the id's hash under a fixed high byte; different ids can share a
     * notification if their low 24 bits collide.
     */
    private static int notificationId(String jobId) { return 0x53000000 | (jobId.hashCode() & 0x00FFFFFF); }
    private static boolean terminal(String status) { return "done".equals(status) || "error".equals(status) || "cancelled".equals(status); }

    private static long contentRangeTotal(String value) {
        if (value == null) return 0;
        int slash = value.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= value.length()) return 0;
        try { return Long.parseLong(value.substring(slash + 1).trim()); }
        catch (Exception ignored) { return 0; }
    }

    private static long destinationSize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {android.provider.OpenableColumns.SIZE}, null, null, null)) {
            // An empty cursor, a null size column or any query failure gives 0.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (Exception ignored) {}
        return 0L;
    }

    private static String safeError(Exception error) {
        String message = error == null ? "Bilinmeyen bağlantı hatası" : error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = error != null ? error.getClass().getSimpleName() : "Bilinmeyen bağlantı hatası";
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        // Low-level socket and timeout messages are replaced with one generic retry message; other
        // messages are cut to 240 characters.
        if (normalized.contains("software caused connection abort") || normalized.contains("socket") || normalized.contains("timed out")) {
            return "Bağlantı kesildi; yeniden deneyebilirsiniz";
        }
        return message.length() > 240 ? message.substring(0, 240) : message;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Fields changed by the worker thread are volatile because the static API and the broadcast
     * receivers read them from other threads.
     */
    public static final class DownloadJob {
        public final String id;
        /**
         * Not final, because runJob replaces url and authorization with the fallback values after
         * a failed attempt.
         */
        public volatile String url;
        public volatile String authorization;
        public final String fallbackUrl;
        public final String fallbackAuthorization;
        public final String filename;
        public final String mimeType;
        public final Uri destination;
        public final boolean openAfterDownload;
        public final long expectedSize;
        public final AtomicBoolean cancelled = new AtomicBoolean(false);
        public volatile HttpURLConnection connection;
        public volatile String status = "queued";
        public volatile long loaded;
        public volatile long size;
        public volatile double speedBps;
        public volatile double etaSec = -1;
        public volatile String error = "";
        public volatile int attempt;
        DownloadJob(Intent intent) {
            this.id = safe(intent.getStringExtra(EXTRA_JOB_ID), "download");
            this.url = safe(intent.getStringExtra("url"), "");
            this.authorization = safe(intent.getStringExtra("authorization"), "");
            this.fallbackUrl = safe(intent.getStringExtra("fallbackUrl"), "");
            this.fallbackAuthorization = safe(intent.getStringExtra("fallbackAuthorization"), "");
            this.filename = safe(intent.getStringExtra("filename"), "download");
            this.mimeType = safe(intent.getStringExtra("mimeType"), "application/octet-stream");
            this.destination = Uri.parse(safe(intent.getStringExtra("destination"), ""));
            this.openAfterDownload = intent.getBooleanExtra("openAfterDownload", false);
            this.expectedSize = Math.max(0L, intent.getLongExtra("expectedSize", 0L));
            // size starts at the expected size so the first notification can show a determinate
            // bar before any response headers arrive.
            this.size = expectedSize;
        }
        private static String safe(String value, String fallback) { return value == null ? fallback : value; }
    }
}
