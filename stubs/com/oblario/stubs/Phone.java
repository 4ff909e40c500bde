/*
 * Drives the app under Robolectric as the phone around it would. Boot grants notifications,
 * registers a WebView package and a speech recognition service, installs the picker documents,
 * binds the screen recording service, launches MainActivity and subscribes a page to every plugin
 * event. Each user or device action reaches the app through shadows or direct calls, then calls
 * settle, which turns the main looper and polls observe until half a second passes with nothing
 * new. observe starts and stops services, keeps the last screen opened for a result, and prints
 * new activities, notifications, shortcuts and evaluated scripts to out. answer prints and stores
 * plugin results and events.
 */
package com.oblario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.messaging.RemoteMessage;
import com.oblario.app.MainActivity;
import com.oblario.app.NativeScreenRecordService;
import com.oblario.app.OblaRioMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone around the app under Robolectric, for the start and the tests: the
 * launcher, the system's service host and binder, the notification shade, the web page that calls
 * the plugins through Capacitor's bridge and listens to their events, and the user who answers the
 * screens the app opens. Devices are played by Robolectric's shadows (fingerprint, microphone) or by
 * this folder's own (screen capture, encoder). Everything the user or the page would see is handed
 * to {@code out} as one line.
 */
public final class Phone {
    /** The events each plugin sends, which the page listens to. */
    private static final String[][] EVENTS = {
        {"NativeFileTransfer", "uploadProgress", "downloadProgress", "apkInstallProgress"},
        {"NativeSpeechRecognition", "speechState", "speechResult", "speechError"},
        {"NativeMediaSession", "mediaAction"},
        {"PushNotifications", "registration", "registrationError", "pushNotificationReceived", "pushNotificationActionPerformed"},
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final File storage;
    private final Consumer<String> out;
    public ActivityController<MainActivity> controller;
    private MessageHandler page;
    private final Map<String, String> listeners = new HashMap<>();
    /** Each call's answer by callback id: the resolved data, or {code, message} with "rejected". */
    public final Map<String, JSObject> answers = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final Map<Integer, String> shade = new TreeMap<>();
    private ShadowActivity.IntentForResult screen;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;
    private String shortcuts = "";
    private String lastScript;
    private int nextCall;

    public Phone(File storage, Consumer<String> out) {
        this.storage = storage;
        this.out = out;
    }

    /** Boots the app as the launcher does, with the web page loaded and listening. */
    public Phone boot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ResolveInfo speechService = new ResolveInfo();
        speechService.serviceInfo = new ServiceInfo();
        speechService.serviceInfo.packageName = "com.google.android.tts";
        speechService.serviceInfo.name = "com.google.android.tts.RecognitionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speechService);
        PickerDocuments.install(storage);
        foreground(true);
        // The system binds the plugin to the screen recording service.
        bindHost(NativeScreenRecordService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        loadPage();
        settle();
        return this;
    }

    private void bindHost(Class<? extends Service> type) {
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    public MainActivity activity() {
        return controller.get();
    }

    public Bridge bridge() {
        return activity().getBridge();
    }

    private void loadPage() {
        WebView webView = bridge().getWebView();
        // The page is a MessageHandler whose responses are caught here instead of reaching
        // JavaScript, so results and events are printed and stored rather than evaluated in the
        // WebView.
        page = new MessageHandler(bridge(), webView, null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                answer(call, success, error);
            }
        };
        // The page the bridge loaded is the WebView's first history entry.
        shadowOf(webView).pushEntryToHistory(bridge().getLocalUrl());
        listeners.clear();
        for (String[] plugin : EVENTS) {
            for (int i = 1; i < plugin.length; i++) {
                PluginCall call = newCall(plugin[0], "addListener", new JSObject().put("eventName", plugin[i]));
                listeners.put(call.getCallbackId(), plugin[0] + "." + plugin[i]);
                bridge().callPluginMethod(plugin[0], "addListener", call);
            }
        }
    }

    private PluginCall newCall(String plugin, String method, JSObject options) {
        return new PluginCall(page, plugin, "cb" + (++nextCall), method, options);
    }

    private synchronized void answer(PluginCall call, PluginResult success, PluginResult error) {
        String listener = listeners.get(call.getCallbackId());
        if (listener != null) {
            print("event " + listener + " " + success);
            return;
        }
        String label = call.getPluginId() + "." + call.getMethodName();
        JSObject data;
        try {
            data = new JSObject(error != null ? error.toString() : success == null ? "{}" : success.toString());
        } catch (Exception e) {
            data = new JSObject();
        }
        if (error != null) data.put("rejected", true);
        answers.put(call.getCallbackId(), data);
        print((error != null ? "rejected " : "resolved ") + label + " " + data);
    }

    /** A plugin call from the web page; returns its callback id once the app has settled. */
    public String call(String plugin, String method, JSObject options) {
        PluginCall call = newCall(plugin, method, options);
        bridge().callPluginMethod(plugin, method, call);
        settle();
        return call.getCallbackId();
    }

    /** The answer to a call, or null while it is still open. */
    public synchronized JSObject answer(String callbackId) {
        return answers.get(callbackId);
    }

    // The user

    /** Picks local files in the system picker, offered to the app as content Uris. */
    public void pick(File... files) {
        Intent data = new Intent();
        Uri first = PickerDocuments.uriFor(files[0]);
        data.setData(first);
        if (files.length > 1) {
            android.content.ClipData clip = android.content.ClipData.newRawUri("files", first);
            for (int i = 1; i < files.length; i++) clip.addItem(new android.content.ClipData.Item(PickerDocuments.uriFor(files[i])));
            data.setClipData(clip);
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        answerScreen(Activity.RESULT_OK, data);
    }

    /** Creates a new document in the save dialog; the picker names a duplicate as it does on a phone. */
    public File save(String name) {
        File file = PickerDocuments.create(storage, name);
        print("save dialog: new document " + file);
        Intent data = new Intent().setData(PickerDocuments.uriFor(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        answerScreen(Activity.RESULT_OK, data);
        return file;
    }

    /** Grants or refuses the consent or permission dialog the app opened last. */
    public void consent(boolean granted) {
        if (screen != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
            String[] names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            if (granted) shadowOf(app).grantPermissions(names);
            else shadowOf(app).denyPermissions(names);
            Arrays.fill(results, granted ? 0 : -1);
            // Answered through the REQUEST_PERMISSIONS screen's own result, so the activity's request ends as on a phone.
            answerScreen(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        answerScreen(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, granted ? new Intent("consent.granted") : null);
    }

    public void cancel() {
        answerScreen(Activity.RESULT_CANCELED, null);
    }

    private void answerScreen(int resultCode, Intent data) {
        if (screen == null) throw new IllegalStateException("no screen is open");
        Intent request = screen.intent;
        screen = null;
        shadowOf(activity()).receiveResult(request, resultCode, data);
        settle();
    }

    /** A push message delivered by Firebase, with the app in the foreground or the background. */
    public void push(boolean appInForeground, Map<String, String> data) {
        foreground(appInForeground);
        RemoteMessage.Builder message = new RemoteMessage.Builder("oblario@fcm.googleapis.com");
        data.forEach(message::addData);
        // onMessageReceived is called on a freshly created service rather than through an intent
        // to the service, and that service is never destroyed afterwards.
        Robolectric.buildService(OblaRioMessagingService.class).create().get().onMessageReceived(message.build());
        settle();
        foreground(true);
    }

    public void pushToken(String token) {
        Robolectric.buildService(OblaRioMessagingService.class).create().get().onNewToken(token);
        settle();
    }

    private void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Only the reported process importance changes; the activity is never paused or stopped
        // here, so an app marked as backgrounded keeps the MainActivity it had.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** A new intent to MainActivity, as a launcher shortcut or a link sends it. */
    public void intent(Intent intent) {
        controller.newIntent(intent.setClass(app, MainActivity.class));
        settle();
    }

    /** Taps a posted notification, or its button with the given title. */
    public void tap(int id, String button) throws Exception {
        Notification notification = null;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (posted.getId() == id) notification = posted.getNotification();
        }
        if (notification == null) throw new IllegalStateException("no notification " + id);
        PendingIntent target = notification.contentIntent;
        if (button != null) {
            target = null;
            for (Notification.Action action : notification.actions) {
                if (button.contentEquals(action.title)) target = action.actionIntent;
            }
        }
        if (target == null) throw new IllegalStateException("nothing to tap on notification " + id);
        if (button == null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(id);
        target.send();
        settle();
    }

    public void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        WebView webView = bridge().getWebView();
        print(activity().isFinishing() ? "activity finishing" : "page back to " + webView.copyBackForwardList().getCurrentItem().getUrl());
        settle();
    }

    /** The page navigates, which gives the WebView a history entry. */
    public void navigate(String url) {
        shadowOf(bridge().getWebView()).pushEntryToHistory(url);
    }

    public void rendererGone() {
        WebView webView = bridge().getWebView();
        MainActivity before = activity();
        // The crash is played by calling the WebView client directly with a detail that always
        // reports a crash at priority 0; no renderer process actually stops.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        if (activity() != before) {
            print("activity recreated");
            loadPage();
        }
        settle();
    }

    // The devices

    public void fingerprintEnrolled(boolean enrolled) {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    public void fingerprint(String outcome, int errorCode, String message) {
        if ("success".equals(outcome)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else if ("fail".equals(outcome)) ShadowBiometricPrompt.failCurrentSessionOnce();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(errorCode, message);
        settle();
    }

    /** The microphone: heard words, partial or final, or an error code from the speech engine. */
    public void speech(String kind, String text) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        if ("error".equals(kind)) {
            recognizer.triggerOnError(Integer.parseInt(text));
        } else {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
            if ("partial".equals(kind)) recognizer.triggerOnPartialResults(results);
            else recognizer.triggerOnResults(results);
        }
        settle();
    }

    /** A seek from the media session, as a headset or the lock screen sends it. */
    public void mediaSeek(long positionMs) throws Exception {
        Service service = service(Class.forName("com.oblario.app.NativeMediaPlaybackService").asSubclass(Service.class));
        java.lang.reflect.Field field = service.getClass().getDeclaredField("mediaSession");
        field.setAccessible(true);
        android.media.session.MediaSession session = (android.media.session.MediaSession) field.get(service);
        // The session's controller does not reach its callback under Robolectric, so the
        // system's dispatch into the session plays that sender.
        java.lang.reflect.Method dispatch = android.media.session.MediaSession.class.getDeclaredMethod(
            "dispatchSeekTo", android.media.session.MediaSessionManager.RemoteUserInfo.class, long.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new android.media.session.MediaSessionManager.RemoteUserInfo("com.android.systemui", 0, 0), positionMs);
        settle();
    }

    /** A value in the web side's CapacitorStorage, as the page's storage writes it. */
    public void storage(String key, String value) {
        app.getSharedPreferences("CapacitorStorage", 0).edit().putString(key, value).commit();
    }

    // The system

    private Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> hosted = services.get(type);
        if (hosted == null) {
            hosted = Robolectric.buildService(type).create();
            services.put(type, hosted);
        }
        return hosted.get();
    }

    /**
     * Lets the app's threads, services and posted work finish, turning the main looper meanwhile:
     * returns once nothing has changed for half a second and no download is transferring.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // The quiet period is measured in wall-clock time, so a queued or downloading job keeps
        // this loop running until the job changes status.
        while (System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            // A download waiting between retries counts as quiet, so the user can act meanwhile.
            boolean busy = com.oblario.app.NativeDownloadService.snapshots().stream()
                .anyMatch(job -> "queued".equals(job.status) || "downloading".equals(job.status));
            if (observe() || busy) quietSince = System.currentTimeMillis();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Runs started services, opens started activities and prints what changed on screen. */
    private boolean observe() {
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                int startId = startIds.merge(type, 1, Integer::sum);
                services.get(type).withIntent(started).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            org.robolectric.shadows.ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = startIds.get(entry.getKey());
            if (shadow.isStoppedBySelf() || (last != null && shadow.getStopSelfId() == last)) {
                it.remove();
                startIds.remove(entry.getKey());
                entry.getValue().destroy();
                changed = true;
            }
        }
        ShadowActivity shadowActivity = shadowOf(activity());
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowActivity.getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) screen = forResult;
        }
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            print("permission dialog " + Arrays.toString(request.requestedPermissions));
        }
        Intent activityIntent;
        while ((activityIntent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
 print("activity " + (activityIntent.getAction() != null ? activityIntent.getAction() : activityIntent.getComponent().getShortClassName()) + " data=" + activityIntent.getData() + " type=" + activityIntent.getType()
                + (activityIntent.getExtras() != null && activityIntent.hasExtra(Intent.EXTRA_TITLE) ? " title=" + activityIntent.getStringExtra(Intent.EXTRA_TITLE) : ""));
            ComponentName component = activityIntent.getComponent();
            if (component != null && component.getClassName().equals(MainActivity.class.getName())) {
                controller.newIntent(activityIntent);
            }
        }
        changed |= observeShade();
        String now = describeShortcuts();
        if (!now.equals(shortcuts)) {
            shortcuts = now;
            print("shortcuts " + now);
            changed = true;
        }
        WebView webView = bridge() == null ? null : bridge().getWebView();
        String script = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) {
            lastScript = script;
            print("script " + script);
            changed = true;
        }
        return changed;
    }

    private boolean observeShade() {
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            now.put(posted.getId(), describe(posted.getNotification()));
        }
        boolean changed = false;
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shade.get(entry.getKey()))) {
                print("notification " + entry.getKey() + " " + entry.getValue());
                changed = true;
            }
        }
        for (Integer id : shade.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " removed");
                changed = true;
            }
        }
        shade.clear();
        shade.putAll(now);
        return changed;
    }

    public NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String describe(Notification notification) {
        Bundle extras = notification.extras;
        StringBuilder text = new StringBuilder()
            .append(notification.getChannelId())
            .append(" \"").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
            .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append("\" icon=")
            .append(app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        if (extras.containsKey(Notification.EXTRA_PROGRESS_MAX) && extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            text.append(" progress=").append(extras.getInt(Notification.EXTRA_PROGRESS));
        }
        if (notification.actions != null) {
            List<String> buttons = new ArrayList<>();
            for (Notification.Action action : notification.actions) buttons.add(String.valueOf(action.title));
            text.append(" buttons=").append(buttons);
        }
        return text.toString();
    }

    private String describeShortcuts() {
        List<String> list = new ArrayList<>();
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            list.add(info.getId() + " \"" + info.getShortLabel() + "\" " + info.getIntent().getStringExtra("route"));
        }
        list.sort(null);
        return list.toString();
    }

    private void print(String line) {
        out.accept(line);
    }

    public static JSObject json(String text) throws Exception {
        return text == null || text.isBlank() ? new JSObject() : new JSObject(text);
    }

    public static Map<String, String> map(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }
}
