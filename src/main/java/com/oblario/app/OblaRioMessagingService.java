/*
 * Receives Firebase push messages and decides whether to draw them natively through
 * AiNotificationActionReceiver or pass them to the Capacitor push plugin. A message flagged for
 * contextual routing that arrives while the app is not in the foreground is first checked against
 * per-category rules. Those rules are JSON under notificationRouting in the CapacitorStorage
 * preferences. The message is then shown as an action notification if it has both action keys, and
 * as a standard one otherwise. Other background messages with both action keys also get an action
 * notification, and everything else is handed to PushNotificationsPlugin, as are new tokens.
 */
package com.oblario.app;

import android.app.ActivityManager;
import android.content.SharedPreferences;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OblaRioMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Only the exact string 1 turns on contextual routing; a missing key or any other value
        // skips to the checks below.
        boolean contextualRouting = "1".equals(data.get("scp_contextual_routing"));
        boolean appInForeground = isAppForeground();

        // In the background, contextual routing shows the notification natively
        // unless the user disabled its category.
        if (contextualRouting && !appInForeground) {
            String event = data.get("event");
            if (!backgroundSystemEnabled(event)) {
                return;
            }

            if (data.containsKey("scp_action_token") && data.containsKey("scp_actions")) {
                AiNotificationActionReceiver.showActionNotification(this, data);
            } else {
                AiNotificationActionReceiver.showStandardNotification(this, data);
            }
            return;
        }

        // Outside contextual routing, background messages with both action keys are still drawn
        // natively. Foreground messages always reach the Capacitor plugin.
        if (data.containsKey("scp_action_token") && data.containsKey("scp_actions") && !appInForeground) {
            AiNotificationActionReceiver.showActionNotification(this, data);
            return;
        }

        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        PushNotificationsPlugin.onNewToken(token);
    }

    private boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process == null || !getPackageName().equals(process.processName)) continue;
            // The first process whose name equals the package decides; if none matches, the app is
            // treated as being in the background.
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    /**
     * Every category is shown by default except operations, which is hidden by default. With no
     * saved rules, job.done is dropped; with backgroundSystem {ai: false}, ai.summary is dropped
     * too; unreadable JSON falls back to these defaults.
     */
    private boolean backgroundSystemEnabled(String event) {
        String category = notificationCategory(event);
        boolean defaultValue = !"operations".equals(category);
        try {
            SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
            String raw = prefs.getString("notificationRouting", "");
            if (raw == null || raw.isEmpty()) return defaultValue;

            JSONObject rules = new JSONObject(raw);
            JSONObject backgroundSystem = rules.optJSONObject("backgroundSystem");
            if (backgroundSystem == null) return defaultValue;
            return backgroundSystem.optBoolean(category, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Unlike NotificationIconHelper.categoryFromEvent, this has no music, download or terminal
     * branches, so such events count as system here.
     */
    private String notificationCategory(String event) {
        String normalized = event == null ? "" : event.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ai.")) return "ai";
        if (normalized.startsWith("backup.") || normalized.startsWith("backup_")) return "backup";
        if (normalized.startsWith("incident.") || normalized.startsWith("server.")
            || normalized.startsWith("monitor.")) {
            return "monitoring";
        }
        if (normalized.startsWith("security.") || normalized.startsWith("auth_failed")
            || normalized.startsWith("firewall.")) {
            return "security";
        }
        if (normalized.startsWith("operation.") || normalized.startsWith("job.")
            || normalized.startsWith("deploy.")) {
            return "operations";
        }
        return "system";
    }
}
