/*
 * Bridges the web layer to a foreground screen-recording service and a video picker. A start call
 * first opens the system screen-capture consent screen, then starts the service and passes it the
 * consent result. The service is reached through the bound `boundService`, through
 * `NativeScreenRecordService.getInstance()`, or through a fresh one-off binding, and stop and
 * cancel reach it the same way. `pendingStartCall` carries the start call across the consent
 * activity. Finished recordings and picked videos are both returned as name, path, optional
 * webPath, size, mime and, under 25,000,000 bytes, a base64 data URL; picked videos are first
 * copied into the cache directory on a background thread.
 */
package com.oblario.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@CapacitorPlugin(name = "NativeScreenRecorder")
public class NativeScreenRecorderPlugin extends Plugin {

    /**
     * Set by either connection's onServiceConnected and cleared on disconnect; start, stop and
     * cancel prefer it over the static instance.
     */
    private NativeScreenRecordService boundService;
    /**
     * Guards the unbind in handleOnDestroy so unbindService is attempted only after a connection
     * callback has reported the service.
     */
    private boolean isBound = false;
    /**
     * Holds the start call while the consent screen is open, for use when the activity callback
     * delivers no call.
     */
    private PluginCall pendingStartCall;
    private ServiceConnection startConnection;

    /**
     * Primary binding made in load; it only records the binder's service instance and never starts
     * recording.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NativeScreenRecordService.LocalBinder binder = (NativeScreenRecordService.LocalBinder) service;
            boundService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundService = null;
            isBound = false;
        }
    };

    @Override
    public void load() {
        super.load();
        // Bind to service
        Intent intent = new Intent(getContext(), NativeScreenRecordService.class);
        // Binding is asynchronous, so boundService can still be null when start or stop runs right
        // after load; BIND_AUTO_CREATE creates the service for the binding.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void handleOnDestroy() {
        // unbindService throws when the connection is not registered, so failures are swallowed to
        // let teardown continue.
        if (isBound) {
            try {
                getContext().unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
            isBound = false;
        }
        // The one-off connection made in handleCapturePermission is released separately from the
        // primary one.
        if (startConnection != null) {
            try {
                getContext().unbindService(startConnection);
            } catch (Exception ignored) {
            }
            startConnection = null;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // Always reports true; only start checks whether the projection manager exists.
        ret.put("available", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // A null manager means screen capture is unavailable, so the call is rejected before any
        // state is stored.
        if (projectionManager == null) {
            call.reject("Ekran kaydı bu cihazda desteklenmiyor");
            return;
        }

        // Stored before launching so handleCapturePermission can recover the call if the bridge
        // hands back none.
        pendingStartCall = call;

        // Launch the system dialog to request capture permission
        Intent permissionIntent = projectionManager.createScreenCaptureIntent();
        // The string must match the name of the ActivityCallback method below.
        startActivityForResult(call, permissionIntent, "handleCapturePermission");
    }

    @ActivityCallback
    private void handleCapturePermission(PluginCall call, ActivityResult result) {
        // When the bridge delivers no call, fall back to the one start stored.
        if (call == null) {
            call = pendingStartCall;
        }
        // Cleared on every path so a later callback cannot reuse the same call.
        pendingStartCall = null;

        if (call == null) return;

        // A dismissed dialog or missing result data rejects with code "cancelled", letting the web
        // side tell a user dismissal from a failure.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Ekran kaydı izni iptal edildi", "cancelled");
            return;
        }

        Intent permissionData = result.getData();
        int resultCode = result.getResultCode();

        // Start the recording service in the foreground
        Intent serviceIntent = new Intent(getContext(), NativeScreenRecordService.class);
        // ContextCompat uses startForegroundService on API 26 and later, plain startService below.
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        // Get or bind to service
        NativeScreenRecordService service = boundService != null
                ? boundService
                : NativeScreenRecordService.getInstance();

        // Without a bound or static instance, the code binds and starts recording from the
        // connection callback instead.
        if (service != null) {
            startWithService(service, resultCode, permissionData, call);
        } else {
            // Service not bound yet, bind and wait
            final PluginCall finalCall = call;
            // One-off connection that captures resultCode, permissionData and the call, so the
            // consent result is delivered once the binder arrives.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    NativeScreenRecordService.LocalBinder localBinder =
                            (NativeScreenRecordService.LocalBinder) binder;
                    boundService = localBinder.getService();
                    isBound = true;
                    // Also fills boundService and isBound so later stop and cancel calls find the
                    // service.
                    startWithService(localBinder.getService(), resultCode, permissionData, finalCall);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Rejects the captured start call when the service connection drops.
                    finalCall.reject("Ekran kaydı servisi bağlantısı kesildi");
                }
            };
            // Kept so handleOnDestroy can unbind it.
            startConnection = connection;
            getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Forwards the consent result to the service; the call resolves with started true from
     * onStarted or rejects with the service's message from onError.
     */
    private void startWithService(
            NativeScreenRecordService service,
            int resultCode,
            Intent permissionData,
            PluginCall call) {
        service.startRecording(resultCode, permissionData, new NativeScreenRecordService.RecordCallback() {
            @Override
            public void onStarted() {
                JSObject ret = new JSObject();
                ret.put("started", true);
                call.resolve(ret);
            }

            @Override
            public void onError(String message) {
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Same lookup as in start, but with no binding fallback, so an absent service rejects at
        // once.
        NativeScreenRecordService service = boundService != null
                ? boundService
                : NativeScreenRecordService.getInstance();

        if (service == null) {
            call.reject("Ekran kaydı servisi aktif değil");
            return;
        }

        service.stopRecording(new NativeScreenRecordService.StopCallback() {
            @Override
            public void onCompleted(File file, String mime) {
                JSObject ret = new JSObject();
                ret.put("name", file.getName());
                ret.put("path", file.getAbsolutePath());

                // webPath is optional; any failure getting the local URL just omits it.
                try {
                    String localUrl = getBridge().getLocalUrl();
                    if (localUrl != null) {
                        // The absolute path already starts with a slash, so /data/x/rec.mp4 yields
                        // localUrl/_capacitor_file_/data/x/rec.mp4, which the bridge's local
                        // server maps back to the file.
                        String encoded = "_capacitor_file_" + file.getAbsolutePath();
                        ret.put("webPath", localUrl + "/" + encoded);
                    }
                } catch (Exception ignored) {}

                ret.put("size", file.length());
                ret.put("mime", mime);

                // Also return as base64 data URL when small enough
                if (file.length() < 25_000_000) { // 25MB limit for data URL
                    try {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        ret.put("dataUrl", "data:" + mime + ";base64," + base64);
                    } catch (Exception ignored) {}
                }

                call.resolve(ret);
            }

            @Override
            public void onError(String message) {
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Resolves whether or not a service exists, so cancel never fails.
        NativeScreenRecordService service = boundService != null
                ? boundService
                : NativeScreenRecordService.getInstance();
        if (service != null) {
            service.cancelRecording();
        }
        call.resolve();
    }

    @PluginMethod
    public void pickVideo(PluginCall call) {
        // CATEGORY_OPENABLE limits results to items that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(call, intent, "handleVideoPick");
    }

    @ActivityCallback
    private void handleVideoPick(PluginCall call, ActivityResult result) {
        // Unlike start there is no stored fallback call, so a null call is dropped.
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Video seçimi iptal edildi", "cancelled");
            return;
        }

        Uri uri = result.getData().getData();
        if (uri == null) {
            call.reject("Dosya seçilemedi");
            return;
        }

        // Copy to app cache directory
        new Thread(() -> {
            try {
                // The name always ends in .mp4 whatever the detected type; the millisecond
                // timestamp keeps successive names apart.
                String fileName = "video_" + System.currentTimeMillis() + ".mp4";

                // Detect mime from content resolver
                String mime = getContext().getContentResolver().getType(uri);
                // Unknown or non-video types fall back to video/mp4.
                if (mime == null || !mime.startsWith("video/")) mime = "video/mp4";
                final String fileMime = mime;

                File dest = new File(getContext().getCacheDir(), fileName);

                // Both streams close before the size is read; the copy runs in 64 KiB chunks.
                try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(dest)) {
                    if (in == null) {
                        // Results are posted to the main thread because this code runs on a worker
                        // thread.
                        getBridge().executeOnMainThread(() -> call.reject("Dosya okunamadı"));
                        return;
                    }
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.flush();
                }

                // Measured after the streams close, so the length includes every flushed byte.
                final long size = dest.length();

                getBridge().executeOnMainThread(() -> {
                    JSObject ret = new JSObject();
                    ret.put("name", fileName);
                    ret.put("path", dest.getAbsolutePath());

                    try {
                        String localUrl = getBridge().getLocalUrl();
                        if (localUrl != null) {
                            ret.put("webPath", localUrl + "/_capacitor_file_" + dest.getAbsolutePath());
                        }
                    } catch (Exception ignored) {}

                    ret.put("size", size);
                    ret.put("mime", fileMime);

                    // Return a data URL for files under 25MB
                    if (size < 25_000_000) {
                        try {
                            byte[] bytes = Files.readAllBytes(dest.toPath());
                            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            ret.put("dataUrl", "data:" + fileMime + ";base64," + b64);
                        } catch (Exception ignored) {}
                    }

                    call.resolve(ret);
                });

            } catch (Exception e) {
                // Any resolver or I/O failure rejects with the exception message appended.
                getBridge().executeOnMainThread(() ->
                    call.reject("Dosya yüklenemedi: " + e.getMessage()));
            }
        }).start();
    }
}
