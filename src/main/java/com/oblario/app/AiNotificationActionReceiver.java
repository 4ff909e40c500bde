/*
 * Shows the app's push notifications and carries out the action buttons on AI approval
 * notifications. showActionNotification and showStandardNotification build notifications from a
 * string map of push data. Each AI action button except "review" is a broadcast back to this
 * receiver carrying the token and action name. onReceive checks both against the same patterns,
 * cancels the original notification and posts them as JSON on a background thread. It then shows
 * the outcome under the same notification id. Routes, ids and channels go through shared helpers,
 * so both paths keep the same fallbacks.
 */
package com.oblario.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiNotificationActionReceiver extends BroadcastReceiver {

    private static final String ACTION_URL = "https://app.push-service.example/api/push/ai-action";
    private static final String CHANNEL_ID = "oblario-ai";
    private static final String EVENT_CHANNEL_ID = "oblario-events";
    /**
     * A token must be exactly 43 characters of letters, digits, underscore or hyphen. Actions use
     * the same alphabet, 1 to 32 characters long. Both the sender and the receiver check these
     * patterns.
     */
    private static final String TOKEN_PATTERN = "^[A-Za-z0-9_-]{43}$";
    private static final String ACTION_PATTERN = "^[A-Za-z0-9_-]{1,32}$";

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("scp_action_token");
        String action = intent.getStringExtra("scp_action");
        // The id defaults to 73001, the same fallback stableId uses for a zero hash.
        int notificationId = intent.getIntExtra("scp_notification_id", 73001);
        String route = safeRoute(intent.getStringExtra("url"));

        // Malformed extras end the broadcast quietly, without cancelling anything and without a
        // network call.
        if (token == null || action == null || !token.matches(TOKEN_PATTERN) || !action.matches(ACTION_PATTERN)) {
            return;
        }

        // The original notification is removed at once, so the buttons cannot be pressed twice
        // while the request runs. The result notification later reuses this id.
        NotificationManagerCompat.from(context).cancel(notificationId);
        // goAsync keeps the broadcast alive after onReceive returns, until result.finish() runs at
        // the end of the worker thread. The network call therefore happens off the main thread.
        PendingResult result = goAsync();
        new Thread(() -> {
            // The defaults stand for the failure case. They only change when a response is read.
            boolean ok = false;
            String message = "Bağlantı kurulamadı; sohbetten tekrar deneyin";
            try {
                JSONObject payload = new JSONObject();
                payload.put("token", token);
                payload.put("action", action);

                HttpURLConnection connection = (HttpURLConnection) new URL(ACTION_URL).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-OblaRio-Client", "android-notification-action");
                connection.setRequestProperty("User-Agent", "OblaRio-Android-NotificationAction");

                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                int httpCode = connection.getResponseCode();
                // Codes 200 to 399 read the normal stream and all others read the error stream, so
                // a server error body can still supply a message.
                String response = readResponse(
                    httpCode >= 200 && httpCode < 400 ? connection.getInputStream() : connection.getErrorStream()
                );
                // An empty body becomes an empty object, so the optional lookups below fall back
                // to their defaults.
                JSONObject body = response.isEmpty() ? new JSONObject() : new JSONObject(response);
                // Success needs both a 2xx status and "ok": true in the body. A 3xx reply, or a
                // 200 without the flag, counts as a failure.
                ok = httpCode >= 200 && httpCode < 300 && body.optBoolean("ok", false);
                // The message is taken from "message", then from "detail", then from a default
                // text that depends on ok.
                message = body.optString("message", body.optString("detail", ok ? "Karar agente iletildi" : "İstek artık beklemiyor"));
                connection.disconnect();
            } catch (Exception ignored) {
                message = "Bağlantı kurulamadı; sohbetten tekrar deneyin";
            }

            showResultNotification(context, notificationId, ok, message, route);
            result.finish();
        }, "oblario-ai-notification-action").start();
    }

    public static void showActionNotification(Context context, Map<String, String> data) {
        ensureChannel(context);

        String token = data.get("scp_action_token");
        String actionsJson = data.get("scp_actions");
        // Without a valid token or an actions list, nothing is posted.
        if (token == null || actionsJson == null || !token.matches(TOKEN_PATTERN)) {
            return;
        }

        String title = value(data, "scp_title", "AI onay bekliyor");
        String body = value(data, "scp_body", "Yanıtınız bekleniyor");
        String route = safeRoute(data.get("url"));
        // The id comes from scp_id when it is present, otherwise from the token. A repeated push
        // with the same id therefore replaces the earlier notification.
        int notificationId = stableId(value(data, "scp_id", token));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NotificationIconHelper.getIconForCategory(context, "ai"))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setColor(Color.rgb(99, 102, 241))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setVibrate(new long[]{0, 200, 100, 200})
            .setContentIntent(openAppIntent(context, notificationId, route));

        try {
            JSONArray actions = new JSONArray(actionsJson);
            // At most the first three entries become buttons. Entries that are not objects, that
            // have invalid names or that have empty titles are skipped, but they still use up one
            // of the three places.
            for (int i = 0; i < Math.min(3, actions.length()); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action == null) continue;
                String actionName = action.optString("action", "");
                String actionTitle = action.optString("title", "");
                if (!actionName.matches(ACTION_PATTERN) || actionTitle.isEmpty()) continue;

                // "review" only opens the app at the route and sends nothing to the server.
                if ("review".equals(actionName)) {
                    builder.addAction(new NotificationCompat.Action.Builder(0, actionTitle, openAppIntent(context, notificationId + i + 1, route)).build());
                    continue;
                }

                Intent nativeAction = new Intent(context, AiNotificationActionReceiver.class);
                nativeAction.putExtra("scp_action_token", token);
                nativeAction.putExtra("scp_action", actionName);
                nativeAction.putExtra("scp_notification_id", notificationId);
                nativeAction.putExtra("url", route);
                // The request code notificationId + i + 1 keeps each button's PendingIntent
                // separate from the content intent, which uses notificationId, and from the other
                // buttons. Without it, FLAG_UPDATE_CURRENT would overwrite their extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    notificationId + i + 1,
                    nativeAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                NotificationCompat.Action.Builder nativeButton = new NotificationCompat.Action.Builder(0, actionTitle, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 on, the device must be unlocked before the decision is sent.
                    nativeButton.setAuthenticationRequired(true);
                }
                builder.addAction(nativeButton.build());
            }
        } catch (Exception ignored) {
            return;
        }

        notifySafely(context, notificationId, builder);
    }

    public static void showStandardNotification(Context context, Map<String, String> data) {
        ensureEventChannel(context);
        String title = value(data, "scp_title", "OblaRio");
        String body = value(data, "scp_body", "Yeni bildirim");
        String route = safeGeneralRoute(data.get("url"));
        // Without scp_id, the id is derived from title + body, so two pushes with identical text
        // share one notification slot.
        int notificationId = stableId(value(data, "scp_id", title + body));
        int iconRes = NotificationIconHelper.getIconForCategory(context,
            NotificationIconHelper.categoryFromEvent(data.get("event")));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EVENT_CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setColor(Color.rgb(99, 102, 241))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, notificationId, route, "oblario.notification"));
        notifySafely(context, notificationId, builder);
    }

    private static void showResultNotification(Context context, int notificationId, boolean ok, String message, String route) {
        ensureChannel(context);
        // Posted under the original notification's id. Green or red colour and the title reflect
        // ok, and tapping it opens the same route.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NotificationIconHelper.getIconForCategory(context, "ai"))
            .setContentTitle(ok ? "AI yanıtı iletildi" : "AI yanıtı iletilemedi")
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setColor(ok ? Color.rgb(34, 197, 94) : Color.rgb(239, 68, 68))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, notificationId, route));
        notifySafely(context, notificationId, builder);
    }

    private static void notifySafely(Context context, int notificationId, NotificationCompat.Builder builder) {
        // On Android 13 and later, posting is skipped when the runtime notification permission has
        // not been granted. A SecurityException from notify is also swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    private static PendingIntent openAppIntent(Context context, int requestCode, String route) {
        return openAppIntent(context, requestCode, route, "ai.notification_action");
    }

    /**
     * Opens MainActivity with the route and an event name as extras. CLEAR_TOP and SINGLE_TOP
     * reuse a running instance, which then receives the intent through onNewIntent. The message id
     * extra is derived from requestCode.
     */
    private static PendingIntent openAppIntent(Context context, int requestCode, String route, String eventName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("google.message_id", "oblario-action-" + requestCode);
        intent.putExtra("url", route);
        intent.putExtra("event", eventName);
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Channels exist only from Android O on. An existing channel is left as it is, so changes to
     * the name or importance here do not reach installs that already have it.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "AI sohbetleri",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Codex, Claude ve OblaRio AI soruları");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private static void ensureEventChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(EVENT_CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            EVENT_CHANNEL_ID,
            "OblaRio bildirimleri",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Sunucu, yedekleme, güvenlik ve işlem sonuçları");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private static int stableId(String source) {
        // Masking the sign bit keeps the id non-negative. For example, a hash of -5 becomes
        // 2147483643. A result of 0 is replaced by 73001.
        int id = source.hashCode() & 0x7fffffff;
        return id == 0 ? 73001 : id;
    }

    private static String safeRoute(String value) {
        return value != null && value.startsWith("/") && !value.startsWith("//") ? value : "/ai-coding";
    }

    private static String safeGeneralRoute(String value) {
        return value != null && value.startsWith("/") && !value.startsWith("//") ? value : "/notifications/history";
    }

    private static String value(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        // An empty string counts as missing and also gets the fallback.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String readResponse(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Reading stops at the first line that starts once 16384 characters are collected, so
            // the result can run past that by one line. Line breaks are not kept.
            while ((line = reader.readLine()) != null && builder.length() < 16384) {
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
