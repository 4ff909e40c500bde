/*
 * Bridges the web layer to native Android file transfers: picker-driven multipart uploads,
 * authorized and public downloads handed to NativeDownloadService, plain-text saves, and an APK
 * self-update that downloads, hashes and launches the system installer. Each plugin method
 * validates its arguments, then opens a system document picker, and the matching activity callback
 * continues the work once the user picks a file or location. Uploads and the APK download run on
 * plain background threads and settle the call back on the main thread. Progress reaches
 * JavaScript through the uploadProgress, downloadProgress and apkInstallProgress events, and
 * through notifications on one shared low-importance channel.
 */
package com.oblario.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Capacitor plugin registered under the name the web side uses. The only instance state is the
 * progress receiver, which load creates and handleOnDestroy removes.
 */
@CapacitorPlugin(name = "NativeFileTransfer")
public class NativeFileTransferPlugin extends Plugin {
    /**
     * The 64 KiB (65536-byte) chunk size is shared by the APK download loop and the upload file
     * copy.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * The trailing space is part of the prefix. An authorization value that starts with it is
     * treated as a direct transfer ticket, and that choice changes both host validation and upload
     * fallback handling.
     */
    private static final String TRANSFER_AUTH_SCHEME = "OblaRio-Transfer ";
    /**
     * One channel id serves the APK update notification and the notifications the web side drives
     * through updateProgressNotification.
     */
    private static final String PROGRESS_CHANNEL_ID = "oblario-file-transfers";

    /**
     * A ticket host must end with this suffix and have at least one more label in front of it.
     */
    private static final String TRANSFER_HOST_SUFFIX = ".node.transfer-portal.example";

    /**
     * Set in load and cleared in handleOnDestroy. Null means no receiver is registered.
     */
    private BroadcastReceiver downloadReceiver;

    @Override
    public void load() {
        // Turns each service broadcast into a downloadProgress event built from the service's
        // current job record, not from intent extras. A broadcast whose job id is missing or no
        // longer known is dropped.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jobId = intent == null ? null : intent.getStringExtra(NativeDownloadService.EXTRA_JOB_ID);
                NativeDownloadService.DownloadJob job = jobId == null ? null : NativeDownloadService.getJob(jobId);
                // The final true asks Capacitor to keep the event until a listener attaches, so
                // updates sent before the web side subscribes are not lost.
                if (job != null) notifyListeners("downloadProgress", downloadState(job), true);
            }
        };
        IntentFilter filter = new IntentFilter(NativeDownloadService.EVENT_ACTION);
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(getContext(), downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        if (downloadReceiver != null) {
            // Unregistering can throw if the receiver is already gone. That error is ignored so
            // teardown always finishes and the field is reset.
            try { getContext().unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }

    @PluginMethod
    public void pickAndUpload(PluginCall call) {
        if (call.getString("url") == null || call.getString("path") == null || call.getString("authorization") == null) {
            call.reject("Eksik yükleme bilgisi");
            return;
        }

        if (!validTransferTarget(call.getString("url"), call.getString("authorization"), "upload") || !validFallbackTarget(call)) {
            call.reject("Yalnız doğrulanmış OblaRio yükleme adresleri kullanılabilir");
            return;
        }

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE only returns content that can be opened as a
        // stream, which writeFile needs later.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The string must match the callback method's name exactly, or the result is never
        // delivered.
        startActivityForResult(call, picker, "handleUploadSelection");
    }

    @ActivityCallback
    private void handleUploadSelection(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            call.reject("Dosya seçimi iptal edildi");
            return;
        }

        List<Uri> uris = new ArrayList<>();
        Intent data = result.getData();
        // When several files are picked, they arrive in ClipData and getData is usually null. A
        // single pick arrives through getData, so both forms are read.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        if (uris.isEmpty()) {
            call.reject("Dosya seçilemedi");
            return;
        }

        // Files upload one after another on a single worker thread, so the network work stays off
        // the main thread. The first failure that survives uploadWithFallback stops the loop, and
        // the whole call rejects even if earlier files were already sent.
        new Thread(() -> {
            try {
                JSArray files = new JSArray();
                for (int i = 0; i < uris.size(); i++) {
                    files.put(uploadWithFallback(uris.get(i), call, i, uris.size()));
                }
                JSObject response = new JSObject();
                response.put("files", files);
                // Plugin calls are settled on the main thread, both here and in the catch below.
                getBridge().executeOnMainThread(() -> call.resolve(response));
            } catch (Exception error) {
                getBridge().executeOnMainThread(() -> call.reject(error.getMessage(), error));
            }
        }).start();
    }


    @PluginMethod
    public void download(PluginCall call) {
        if (call.getString("url") == null || call.getString("authorization") == null) {
            call.reject("Eksik indirme bilgisi");
            return;
        }
        if (!validTransferTarget(call.getString("url"), call.getString("authorization"), "download") || !validFallbackTarget(call)) {
            call.reject("Yalnız doğrulanmış OblaRio API indirmeleri kullanılabilir");
            return;
        }

        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type and suggested title only shape the save dialog. The user may still change
        // the name, and preserveSelectedExtension reconciles it later.
        picker.setType(call.getString("mimeType", "application/octet-stream"));
        picker.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "download"));
        startActivityForResult(call, picker, "handleDownloadDestination");
    }

    @PluginMethod
    public void downloadPublic(PluginCall call) {
        String urlText = call.getString("url");
        if (urlText == null) { call.reject("Eksik indirme adresi"); return; }
        try {
            URL url = new URL(urlText);
            String host = url.getHost();
            boolean allowedHost = "app.transfer-portal.example".equalsIgnoreCase(host) || "transfer-portal.example".equalsIgnoreCase(host);
            if (!"https".equalsIgnoreCase(url.getProtocol()) || !allowedHost) {
                call.reject("Yalnız doğrulanmış OblaRio yayınları indirilebilir"); return;
            }
            String path = url.getPath();
            boolean allowedPath = path.startsWith("/apk/") || path.startsWith("/download/");
            // When openAfterDownload is set, the path must be under /apk/ or /download/ and end in
            // .apk, ignoring case. For example, /download/App.APK passes and /download/notes.txt
            // is rejected. Without the flag, any path on the allowed hosts is accepted.
            if (call.getBoolean("openAfterDownload", false) && (!allowedPath || !path.toLowerCase(Locale.ROOT).endsWith(".apk"))) {
                call.reject("Yalnız OblaRio APK yayınları yükleyiciye aktarılabilir"); return;
            }
        } catch (Exception error) { call.reject("Geçersiz indirme adresi"); return; }
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(call.getString("mimeType", "application/octet-stream"));
        picker.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "download"));
        startActivityForResult(call, picker, "handlePublicDownloadDestination");
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        String urlText = call.getString("url");
        if (urlText == null || urlText.isEmpty()) { call.reject("Eksik APK adresi"); return; }
        try {
            URL url = new URL(urlText);
            String host = url.getHost();
            boolean allowedHost = "app.transfer-portal.example".equalsIgnoreCase(host) || "transfer-portal.example".equalsIgnoreCase(host);
            if (!"https".equalsIgnoreCase(url.getProtocol()) || !allowedHost) {
                call.reject("Yalnız doğrulanmış OblaRio yayınları indirilebilir"); return;
            }
            String path = url.getPath();
            if ((!path.startsWith("/apk/") && !path.startsWith("/download/")) || !path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                call.reject("Yalnız OblaRio APK yayınları yüklenebilir"); return;
            }
        } catch (Exception error) { call.reject("Geçersiz indirme adresi: " + error.getMessage()); return; }
        // Optional. When it is null or blank, the file is installed without a hash comparison.
        String expectedSha256 = call.getString("expectedSha256");
        // Report progress immediately, before the server responds.
        ensureProgressChannel();
        // A progress of 0 makes updateApkNotification show an indeterminate bar, so the
        // notification appears before the server sends a content length.
        updateApkNotification(9982, "OblaRio Güncellemesi", "Güncelleme paketi indiriliyor…", 0, true);
        emitApkInstallProgress(0, 0L, 0L, "downloading");

        new Thread(() -> {
            // Declared outside the try so the catch block can remove a partial file.
            File destination = null;
            try {
                File dir = new File(getContext().getCacheDir(), "apk_updates");
                if (!dir.exists()) dir.mkdirs();
                destination = new File(dir, "oblario-update.apk");
                // A fixed file name means each update replaces the previous one, so stale bytes
                // from an earlier attempt are never installed.
                if (destination.exists()) destination.delete();

                HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
                // Redirects are followed here, unlike upload, which turns them off.
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(90000);
                connection.setRequestProperty("User-Agent", "OblaRio-Android-Updater");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Only 200 counts as success. Every other code, including other 2xx codes, goes to
                // the error path.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Sunucu yanıtı: HTTP " + responseCode);
                }

                // This is -1 when the server sends no length. The loop then skips progress updates
                // until the verifying or installing events.
                long totalBytes = connection.getContentLengthLong();
                long downloadedBytes = 0L;
                long lastProgressEmitMs = 0L;
                // The hash is fed the same bytes as the file while streaming, so the file is never
                // read a second time.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        downloadedBytes += read;

                        long now = System.currentTimeMillis();
                        // Progress is throttled to at most one update every 250 ms to limit
                        // notification and bridge traffic.
                        if (totalBytes > 0 && now - lastProgressEmitMs > 250L) {
                            // For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                            // 12,000,000 = 25. The product is computed as a long, so large files
                            // do not overflow int before the division.
                            int percent = (int) (downloadedBytes * 100 / totalBytes);
                            updateApkNotification(9982, "OblaRio Güncellemesi", "İndiriliyor: %" + percent, percent, true);
                            emitApkInstallProgress(percent, downloadedBytes, totalBytes, "downloading");
                            lastProgressEmitMs = now;
                        }
                    }
                    out.flush();
                }

                StringBuilder checksum = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, so a SHA-256 digest becomes a
                // 64-character string. The expected value is lowercased before comparing, so
                // uppercase input still matches.
                for (byte value : digest.digest()) checksum.append(String.format(Locale.ROOT, "%02x", value));
                String actualSha256 = checksum.toString();
                if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
                    emitApkInstallProgress(100, downloadedBytes, totalBytes, "verifying");
                    if (!expectedSha256.trim().toLowerCase(Locale.ROOT).equals(actualSha256)) {
                        throw new Exception("İndirilen APK paketinin SHA-256 bütünlük doğrulaması başarısız oldu");
                    }
                }

                emitApkInstallProgress(100, downloadedBytes, totalBytes, "installing");
                cancelApkNotification(9982);

                // The content URI is built with the authority package name plus ".fileprovider",
                // and getUriForFile throws if no provider with that authority covers the cache
                // path. The error path then reports the failure.
                Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", destination);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is needed because the installer is started from the plugin's context
                // rather than an activity. READ_URI lets the installer read the cached file.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(installIntent);

                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("sha256", actualSha256);
                // The call resolves once the installer screen is launched. It does not wait for or
                // report the install result.
                getBridge().executeOnMainThread(() -> call.resolve(result));
            } catch (Exception error) {
                // On any failure, the notification is removed, an error status is sent, and the
                // partial APK is deleted before rejecting.
                cancelApkNotification(9982);
                emitApkInstallProgress(0, 0L, 0L, "error");
                if (destination != null && destination.exists()) {
                    try { destination.delete(); } catch (Exception ignored) {}
                }
                getBridge().executeOnMainThread(() -> call.reject("APK yükleme başlatılamadı: " + error.getMessage(), error));
            }
        }).start();
    }

    /**
     * Sends an apkInstallProgress event with progress clamped to 0–100. Bridge errors are
     * swallowed so progress reporting can never abort the download thread.
     */
    private void emitApkInstallProgress(int progress, long downloadedBytes, long totalBytes, String status) {
        try {
            JSObject event = new JSObject();
            event.put("progress", Math.max(0, Math.min(100, progress)));
            event.put("downloadedBytes", downloadedBytes);
            event.put("totalBytes", totalBytes);
            event.put("status", status);
            notifyListeners("apkInstallProgress", event, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts or replaces the update notification under the given id. A progress of 0 or less shows
     * an indeterminate bar. Ongoing notifications cannot be swiped away and do not auto-cancel.
     */
    private void updateApkNotification(int notificationId, String title, String body, int progress, boolean ongoing) {
        try {
            ensureProgressChannel();
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), PROGRESS_CHANNEL_ID)
                    .setSmallIcon(NotificationIconHelper.getDownloadIcon(getContext()))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setOnlyAlertOnce(true)
                    .setOngoing(ongoing)
                    .setAutoCancel(!ongoing)
                    .setProgress(100, Math.max(0, Math.min(100, progress)), progress <= 0)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            manager.notify(notificationId, builder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the notification by id. Failures are ignored because this also runs from the error
     * path.
     */
    private void cancelApkNotification(int notificationId) {
        try {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(notificationId);
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void saveText(PluginCall call) {
        if (call.getString("filename") == null || call.getString("content") == null) {
            call.reject("Eksik metin dosyası bilgisi");
            return;
        }

        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(call.getString("mimeType", "application/octet-stream"));
        picker.putExtra(Intent.EXTRA_TITLE, call.getString("filename"));
        startActivityForResult(call, picker, "handleTextDestination");
    }

    @ActivityCallback
    private void handleTextDestination(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.reject("Kayıt konumu seçilmedi");
            return;
        }
        Uri uri = result.getData().getData();
        String filename = call.getString("filename", "download");
        // The write goes to the URI returned by the rename, which may differ from the one the
        // picker returned.
        Uri target = preserveSelectedExtension(uri, filename);
        try (OutputStream output = new BufferedOutputStream(getContext().getContentResolver().openOutputStream(target))) {
            output.write(call.getString("content", "").getBytes(StandardCharsets.UTF_8));
            JSObject response = new JSObject();
            response.put("ok", true);
            response.put("filename", displayName(target, filename));
            call.resolve(response);
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @ActivityCallback
    private void handleDownloadDestination(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.reject("İndirme konumu seçilmedi");
            return;
        }
        enqueueDownload(call, result.getData(), true);
    }

    @ActivityCallback
    private void handlePublicDownloadDestination(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.reject("İndirme konumu seçilmedi");
            return;
        }
        enqueueDownload(call, result.getData(), false);
    }

    @PluginMethod
    public void listDownloads(PluginCall call) {
        JSArray downloads = new JSArray();
        for (NativeDownloadService.DownloadJob job : NativeDownloadService.snapshots()) downloads.put(downloadState(job));
        JSObject response = new JSObject();
        response.put("downloads", downloads);
        call.resolve(response);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (jobId.isEmpty() || !NativeDownloadService.cancel(getContext(), jobId)) {
            call.reject("İndirilebilir etkin iş bulunamadı");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("jobId", jobId);
        call.resolve(response);
    }

    @PluginMethod
    public void retryDownload(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (jobId.isEmpty() || !NativeDownloadService.retry(getContext(), jobId)) {
            call.reject("Yeniden denenebilir indirme bulunamadı");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("jobId", jobId);
        call.resolve(response);
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (jobId.isEmpty() || !NativeDownloadService.openCompleted(getContext(), jobId)) {
            call.reject("Tamamlanan dosya açılamadı veya uygun uygulama bulunamadı");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("jobId", jobId);
        call.resolve(response);
    }

    @PluginMethod
    public void dismissDownload(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (jobId.isEmpty() || !NativeDownloadService.dismiss(jobId)) {
            call.reject("Kapatılabilir indirme bulunamadı");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("jobId", jobId);
        call.resolve(response);
    }

    /**
     * Turns a chosen destination into a job for NativeDownloadService and resolves at once with
     * the job id. Later progress arrives only through downloadProgress broadcasts.
     */
    private void enqueueDownload(PluginCall call, Intent result, boolean requiresAuthorization) {
        Uri selectedUri = result.getData();
        if (selectedUri == null) { call.reject("İndirme konumu seçilmedi"); return; }
        String filename = call.getString("filename", "download");
        // The file itself is written later by the native download service.
        Uri destinationUri = preserveSelectedExtension(selectedUri, filename);
        try {
            // The service writes the file after this callback returns, possibly later, so any read
            // or write grant the picker gave is made persistable. A failure here is ignored and
            // the job is still queued.
            int flags = result.getFlags();
            boolean canRead = (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
            boolean canWrite = (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
            if (canRead && canWrite) {
                getContext().getContentResolver().takePersistableUriPermission(
                    destinationUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (canRead) {
                getContext().getContentResolver().takePersistableUriPermission(
                    destinationUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (canWrite) {
                getContext().getContentResolver().takePersistableUriPermission(
                    destinationUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception ignored) {}
        // The caller may pass its own requestId, and it becomes the service job id. Without one, a
        // random id with a "download-" prefix is generated.
        String requestId = call.getString("requestId", "download-" + UUID.randomUUID());
        Intent intent = new Intent();
        intent.putExtra(NativeDownloadService.EXTRA_JOB_ID, requestId);
        intent.putExtra("url", call.getString("url", ""));
        // Public downloads are sent without any authorization value.
        intent.putExtra("authorization", requiresAuthorization ? call.getString("authorization", "") : "");
        if (requiresAuthorization) {
            intent.putExtra("fallbackUrl", call.getString("fallbackUrl", ""));
            intent.putExtra("fallbackAuthorization", call.getString("fallbackAuthorization", ""));
        }
        String displayName = displayName(destinationUri, filename);
        intent.putExtra("filename", displayName);
        intent.putExtra("mimeType", call.getString("mimeType", "application/octet-stream"));
        // A negative expectedSize is clamped to 0, which means unknown.
        intent.putExtra("expectedSize", Math.max(0L, call.getData().optLong("expectedSize", 0L)));
        intent.putExtra("destination", destinationUri.toString());
        intent.putExtra("openAfterDownload", call.getBoolean("openAfterDownload", false));
        NativeDownloadService.enqueue(getContext(), intent);

        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("queued", true);
        // jobId and requestId carry the same value so older and newer web code can both match
        // events.
        response.put("jobId", requestId);
        response.put("requestId", requestId);
        response.put("filename", displayName);
        call.resolve(response);
    }

    /**
     * Tries the primary target first, then the fallback once.
     */
    private JSObject uploadWithFallback(Uri uri, PluginCall call, int index, int totalFiles) throws Exception {
        // Retry through the fallback target only on I/O errors or a rejected direct ticket.
        String fallbackUrl = call.getString("fallbackUrl", "");
        String fallbackAuthorization = call.getString("fallbackAuthorization", "");
        try {
            return upload(uri, call, call.getString("url"), call.getString("authorization"), index, totalFiles);
        } catch (Exception error) {
            // IOExceptions cover connection and stream failures. A DirectTicketRejected comes from
            // a 401 on a ticket. Other failures, such as non-2xx statuses thrown as plain
            // Exception, are rethrown without fallback.
            boolean preTransferFailure = error instanceof IOException
                || error instanceof DirectTicketRejected;
            // Both fallback values must be non-empty. For example, a 500 from the primary fails at
            // once, while a timeout with a fallback configured uploads the same file again from
            // the start.
            if (fallbackUrl.isEmpty() || fallbackAuthorization.isEmpty() || !preTransferFailure) throw error;
            return upload(uri, call, fallbackUrl, fallbackAuthorization, index, totalFiles);
        }
    }

    private JSObject upload(Uri uri, PluginCall call, String urlText, String authorization, int index, int totalFiles) throws Exception {
        // Streams one picked file as a multipart POST with a "path" field and a "file" part, and
        // returns its name and size.
        String name = displayName(uri);
        // The provider's size is clamped to 0 or more. A size of 0 means unknown, so progress
        // stays 0 until the final done event.
        long total = Math.max(0L, size(uri));
        emitUploadProgress(name, total, 0L, 0.0, -1.0, index, totalFiles, "uploading");
        // A random boundary keeps the delimiter from matching bytes inside the file content.
        String boundary = "----OblaRio" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        // Redirects are turned off so the authorization header is never resent to a host that
        // validTransferTarget did not check. A 3xx reply then fails as a non-2xx status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("X-OblaRio-Client", "android-capacitor");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "OblaRio-Android/1.0");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Closing this stream finishes the request body. The closing delimiter needs the trailing
        // double dash, or the server sees a truncated form.
        try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
            writeField(output, boundary, "path", call.getString("path"));
            writeFile(output, boundary, uri, name, total, index, totalFiles);
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        // A 401 on a ticket becomes DirectTicketRejected so uploadWithFallback may switch targets.
        // A 401 on any other token is a plain failure.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED && authorization.startsWith(TRANSFER_AUTH_SCHEME)) {
            throw new DirectTicketRejected("Doğrudan aktarım bileti reddedildi");
        }
        // Up to about 8 KiB of the error body is added to the message for diagnosis.
        if (status < 200 || status >= 300) throw new Exception("Yükleme başarısız (HTTP " + status + "): " + readResponse(connection));
        JSObject result = new JSObject();
        result.put("name", name);
        result.put("size", total);
        emitUploadProgress(name, total, total, 0.0, 0.0, index, totalFiles, "done");
        connection.disconnect();
        return result;
    }

    /** Signals that the direct transfer endpoint rejected the transfer ticket. */
    private static final class DirectTicketRejected extends Exception {
        DirectTicketRejected(String message) { super(message); }
    }

    /**
     * Writes one text part: the boundary line, a Content-Disposition header, a blank line, the
     * UTF-8 value, then CRLF.
     */
    private void writeField(OutputStream output, String boundary, String name, String value) throws Exception {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private void writeFile(OutputStream output, String boundary, Uri uri, String name, long total, int index, int totalFiles) throws Exception {
        // Double quotes would end the quoted filename parameter early, so they are replaced with
        // underscores.
        String safeName = name.replace("\"", "_");
        // The provider's MIME type is used when it has one. Otherwise the part falls back to
        // application/octet-stream.
        String mime = getContext().getContentResolver().getType(uri);
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        long loaded = 0;
        long startedAt = System.currentTimeMillis();
        long lastEmit = 0;
        try (InputStream input = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                loaded += count;
                long now = System.currentTimeMillis();
                // Progress is throttled to one event every 200 ms, but a chunk that reaches the
                // known total always emits. When total is 0, loaded < total is never true, so
                // every chunk emits.
                if (now - lastEmit < 200 && loaded < total) continue;
                // The rate is averaged from the start of the file. For example, 5,000,000 bytes in
                // 2.5 s gives 2,000,000 B/s. The 0.001 s floor avoids dividing by zero on the
                // first chunk.
                double speedBps = loaded / Math.max(0.001, (now - startedAt) / 1000.0);
                // With total 10,000,000 and loaded 5,000,000 at 2,000,000 B/s, the ETA is 2.5 s.
                // Without a known total or rate it is -1, which emitUploadProgress turns into
                // null.
                double etaSec = speedBps > 0 && total > 0 ? Math.max(0, total - loaded) / speedBps : -1.0;
                emitUploadProgress(name, total, loaded, speedBps, etaSec, index, totalFiles, "uploading");
                lastEmit = now;
            }
        }
        // Ends the file part so the closing boundary that follows starts on its own line.
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The event id combines index and name, so two picked files with the same name still get
     * distinct ids.
     */
    private void emitUploadProgress(String name, long size, long loaded, double speedBps, double etaSec, int index, int totalFiles, String status) {
        JSObject event = new JSObject();
        event.put("id", index + "-" + name);
        event.put("name", name);
        event.put("size", size);
        event.put("loaded", loaded);
        // The percentage is rounded and capped at 100. For example, 1,234 of 5,000 bytes gives
        // 24.68, which rounds to 25. An unknown size gives 0.
        event.put("progress", size > 0 ? Math.min(100, Math.round(loaded * 100.0 / size)) : 0);
        event.put("speedBps", speedBps);
        event.put("etaSec", etaSec >= 0 ? etaSec : null);
        event.put("index", index);
        event.put("totalFiles", totalFiles);
        event.put("status", status);
        notifyListeners("uploadProgress", event, true);
    }

    /**
     * Builds the downloadProgress and listDownloads shape from a service job. Any job in the done
     * state reports 100 and canOpen true, whatever its byte counts say.
     */
    private JSObject downloadState(NativeDownloadService.DownloadJob job) {
        JSObject state = new JSObject();
        state.put("jobId", job.id);
        state.put("requestId", job.id);
        state.put("name", job.filename);
        state.put("size", job.size);
        state.put("loaded", job.loaded);
        // The done check comes first, so a finished job whose size stayed 0 still shows 100 and
        // not 0.
        state.put("progress", "done".equals(job.status) ? 100 : (job.size > 0 ? Math.min(100, Math.round(job.loaded * 100.0 / job.size)) : 0));
        state.put("speedBps", job.speedBps);
        state.put("etaSec", job.etaSec >= 0 ? job.etaSec : null);
        state.put("attempt", job.attempt);
        state.put("maxAttempts", NativeDownloadService.MAX_ATTEMPTS);
        state.put("status", job.status);
        state.put("error", job.error);
        state.put("background", true);
        state.put("canOpen", "done".equals(job.status));
        return state;
    }

    /**
     * Checks whether a credential may be sent to a URL. Only HTTPS URLs without embedded user info
     * pass, and the host is compared in lowercase.
     */
    private boolean validTransferTarget(String urlText, String authorization, String operation) {
        if (urlText == null || authorization == null) return false;
        try {
            URL url = new URL(urlText);
            // A URL that carries user info is refused outright, whatever its host.
            if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) return false;
            String host = url.getHost().toLowerCase(Locale.ROOT);
            if (authorization.startsWith(TRANSFER_AUTH_SCHEME)) {
                // Direct transfer tickets are accepted only for a subdomain below the
                // node suffix (never the suffix itself) and the operation's exact path.
                return host.endsWith(TRANSFER_HOST_SUFFIX)
                       && host.length() > TRANSFER_HOST_SUFFIX.length()
                       && ("/transfer/v1/" + operation).equals(url.getPath());
            }
            // Other tokens may only go to the exact backend host on the default port.
            return "app.transfer-portal.example".equals(host) && url.getPort() == -1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts no fallback at all, meaning both values empty. Otherwise the fallback must be a
     * non-ticket credential on the backend host. A lone URL or a lone authorization fails, because
     * validTransferTarget rejects an empty URL or a bad host.
     */
    private boolean validFallbackTarget(PluginCall call) {
        String url = call.getString("fallbackUrl", "");
        String authorization = call.getString("fallbackAuthorization", "");
        if (url.isEmpty() && authorization.isEmpty()) return true;
        // Tickets are never allowed as fallback credentials, so the empty operation argument never
        // matters for the path check.
        if (authorization.startsWith(TRANSFER_AUTH_SCHEME)) return false;
        return validTransferTarget(url, authorization, "");
    }

    /**
     * Compares the name the picker produced with the requested one through
     * DownloadFileNames.normalizePickerDuplicate. If they differ and the URI is a
     * documents-provider URI, the document is renamed. Any failure, or a null result, keeps the
     * original URI.
     */
    private Uri preserveSelectedExtension(Uri selectedUri, String requestedFilename) {
        String selectedName = displayName(selectedUri, requestedFilename);
        String preservedName = DownloadFileNames.normalizePickerDuplicate(requestedFilename, selectedName);
        if (preservedName.equals(selectedName) || !DocumentsContract.isDocumentUri(getContext(), selectedUri)) return selectedUri;
        try {
            Uri renamed = DocumentsContract.renameDocument(getContext().getContentResolver(), selectedUri, preservedName);
            return renamed != null ? renamed : selectedUri;
        } catch (Exception ignored) {
            return selectedUri;
        }
    }

    /**
     * Uploads use "upload" when the provider gives no usable display name.
     */
    private String displayName(Uri uri) { return displayName(uri, "upload"); }

    /**
     * Reads the provider's DISPLAY_NAME from the first row. A missing cursor, a missing column, or
     * a blank name returns the fallback.
     */
    private String displayName(Uri uri, String fallback) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.trim().isEmpty()) return name;
                }
            }
        }
        return fallback;
    }

    /**
     * Reads the provider's SIZE column from the first row. It returns 0 when there is no cursor,
     * no row, or no such column.
     */
    private long size(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0) return cursor.getLong(index);
            }
        }
        return 0;
    }

    /**
     * Reads the error stream when there is one, otherwise the normal body. Any failure is replaced
     * by a fixed message so error reporting itself never throws.
     */
    private String readResponse(HttpURLConnection connection) {
        try (InputStream input = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1 && output.size() < 8192) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception error) {
            return "bilinmeyen hata";
        }
    }

    /**
     * Channels exist only on API 26 and later. Creation is skipped once the channel id is
     * registered, so repeated calls are cheap and do not reset settings the user changed.
     */
    private void ensureProgressChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(PROGRESS_CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            PROGRESS_CHANNEL_ID,
            "Dosya aktarımları",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Dosya yükleme ve aktarım durumu");
        channel.enableVibration(false);
        // No sound, vibration or badge, because progress notifications update often.
        channel.setSound(null, null);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @PluginMethod
    public void updateProgressNotification(PluginCall call) {
        int id = call.getInt("id", 9981);
        String title = call.getString("title", "OblaRio");
        String body = call.getString("body", "");
        int progress = Math.max(0, Math.min(100, call.getInt("progress", 0)));
        boolean ongoing = call.getBoolean("ongoing", true);
        try {
            ensureProgressChannel();
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) { call.resolve(); return; }
            Intent open = new Intent(getContext(), MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
            // PendingIntent. FLAG_IMMUTABLE keeps other apps from changing the intent.
            PendingIntent contentIntent = PendingIntent.getActivity(
                getContext(), 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), PROGRESS_CHANNEL_ID)
                .setSmallIcon(NotificationIconHelper.getDownloadIcon(getContext()))
                .setContentTitle(title)
                .setContentText(body)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setSilent(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);
            // A finished, non-ongoing notification clears its bar by passing a max of 0, and only
            // the text stays.
            if (ongoing) builder.setProgress(100, progress, false);
            else builder.setProgress(0, 0, false);
            manager.notify(id, builder.build());
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Bildirim güncellenemedi: " + error.getMessage());
        }
    }

    @PluginMethod
    public void cancelProgressNotification(PluginCall call) {
        int id = call.getInt("id", 9981);
        try {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(id);
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Bildirim kapatılamadı: " + error.getMessage());
        }
    }
}
