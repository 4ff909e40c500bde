/*
 * Records the screen to a timestamped .mp4 in the cache directory through a chain: a
 * MediaProjection mirrors into a VirtualDisplay, whose surface is the input of an H.264
 * MediaRecorder. A client reaches the service through LocalBinder or the static getInstance. It
 * calls startRecording with the consent result code and Intent, and later calls stopRecording or
 * cancelRecording. Results come back through RecordCallback and StopCallback rather than return
 * values. Start, stop, cancel and onDestroy all synchronize on the service, so the chain is never
 * torn down twice at once. finishRecording is the single teardown path for every exit, and it also
 * drops the foreground notification.
 */
package com.oblario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Foreground service that records the screen into an .mp4 in the app's cache: a MediaProjection
 * from the user's consent feeds a VirtualDisplay whose surface is a MediaRecorder's input.
 * NativeScreenRecorderPlugin binds to it and drives start, stop and cancel.
 */
public class NativeScreenRecordService extends Service {

    private static final String TAG = "NativeScreenRecord";
    private static final String CHANNEL_ID = "oblario-screen-record";
    private static final int NOTIFICATION_ID = 9984;
    private static final String MIME = "video/mp4";

    /**
     * Told synchronously, on the caller's thread, whether startRecording got the recorder running.
     */
    public interface RecordCallback {
        void onStarted();
        void onError(String message);
    }

    /**
     * After onCompleted the file stays in the cache and belongs to the receiver; an error after a
     * failed stop comes only once the partial file has been deleted.
     */
    public interface StopCallback {
        void onCompleted(File file, String mime);
        void onError(String message);
    }

    public class LocalBinder extends Binder {
        public NativeScreenRecordService getService() {
            return NativeScreenRecordService.this;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy only when it still refers to this service.
     */
    private static NativeScreenRecordService instance;

    private final IBinder binder = new LocalBinder();
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    /**
     * A non-null recorder marks a live recording: startRecording refuses while it is set, and
     * stopRecording needs both it and outputFile.
     */
    private MediaRecorder recorder;
    private File outputFile;

    /** The running service, or null. */
    public static NativeScreenRecordService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground; it leaves the
        // foreground at once when nothing is recording.
        enterForeground();
        // Calling stopForeground right away removes the notification again, so with no recording
        // running the service stays started but not in the foreground.
        if (recorder == null) stopForeground(STOP_FOREGROUND_REMOVE);
        // The system does not restart the service on its own after its process is killed.
        return START_NOT_STICKY;
    }

    public synchronized void startRecording(int resultCode, Intent data, RecordCallback callback) {
        if (recorder != null) {
            callback.onError("Ekran kaydı zaten sürüyor");
            return;
        }
        try {
            // Android 14 hands out the projection only to a service already in the foreground
            // with the mediaProjection type.
            enterForeground();
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A missing manager and a refused token both leave projection null, and the exception
            // below then sends them into the catch.
            projection = manager == null ? null : manager.getMediaProjection(resultCode, data);
            if (projection == null) throw new IllegalStateException("ekran yansıtma izni alınamadı");
            // Android 14 requires a callback before the virtual display; when the system ends the
            // projection, the web side's stop still hands over what was recorded.
            projection.registerCallback(new MediaProjection.Callback() {}, new Handler(Looper.getMainLooper()));

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Encoders want even dimensions.
            int width = metrics.widthPixels & ~1;
            int height = metrics.heightPixels & ~1;
            // The millisecond timestamp keeps successive recordings from writing to the same file.
            outputFile = new File(getCacheDir(), "screen_record_" + System.currentTimeMillis() + ".mp4");

            // Android 12 (S) and later take a Context in the constructor; older releases only have
            // the no-argument one.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder needs these calls in this order: source before output format, format
            // before encoder and size, then prepare before getSurface and start.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            // At 30 frames per second and 6,000,000 bits per second the video grows by about
            // 750,000 bytes each second.
            recorder.setVideoEncodingBitRate(6_000_000);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            // The display is created only after prepare, because the recorder has no input surface
            // before then; AUTO_MIRROR copies the default display onto it.
            virtualDisplay = projection.createVirtualDisplay("OblaRioScreenRecord", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            callback.onStarted();
        } catch (Exception error) {
            // finishRecording(true) releases whatever part of the chain was built, deletes the
            // output file and leaves the foreground, so a failed start leaves no state behind.
            Log.e(TAG, "Screen recording failed to start", error);
            finishRecording(true);
            callback.onError("Ekran kaydı başlatılamadı: " + error.getMessage());
        }
    }

    public synchronized void stopRecording(StopCallback callback) {
        if (recorder == null || outputFile == null) {
            callback.onError("Durdurulacak ekran kaydı yok");
            return;
        }
        // The reference is copied here because finishRecording sets outputFile to null.
        File file = outputFile;
        // Three cases end up here: stop threw, the file is missing, or it holds zero bytes. Each
        // one deletes the file before reporting.
        if (!finishRecording(false) || !file.exists() || file.length() == 0) {
            file.delete();
            callback.onError("Ekran kaydı kaydedilemedi");
            return;
        }
        callback.onCompleted(file, MIME);
    }

    public synchronized void cancelRecording() {
        // Cancel never reports back and deletes any output; when nothing is recording it only
        // leaves the foreground.
        finishRecording(true);
    }

    /** Releases the recorder, display and projection; returns whether the recorder stopped cleanly. */
    private boolean finishRecording(boolean deleteFile) {
        boolean stopped = false;
        if (recorder != null) {
            try {
                recorder.stop();
                stopped = true;
            } catch (Exception error) {
                // stop throws when no frame was recorded; the file is then unusable.
                Log.w(TAG, "MediaRecorder stop failed", error);
            }
            // release runs whether or not stop succeeded, so the recorder's native resources are
            // freed either way.
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            // The field is cleared before stop is called, so it never points to an ended
            // projection, even if stop throws.
            MediaProjection ending = projection;
            projection = null;
            ending.stop();
        }
        // With deleteFile false the file stays on disk, and only this service's reference to it is
        // dropped.
        if (deleteFile && outputFile != null) outputFile.delete();
        outputFile = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        return stopped;
    }

    private void enterForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android 8 (O); the channel is created once and
        // reused by later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Ekran kaydı", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Ekran kaydı sürerken gösterilir");
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(NotificationIconHelper.getSystemIcon(this))
                .setContentTitle("Ekran kaydediliyor")
                .setContentText("OblaRio ekranı kaydediyor")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // Android 10 (Q) and later get the media projection foreground type passed explicitly;
        // older releases use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which hands callers in the same process this
        // service directly.
        return binder;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // A recording still live when the service is destroyed is discarded, file included,
            // under the same lock the public methods use.
            if (recorder != null) finishRecording(true);
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
