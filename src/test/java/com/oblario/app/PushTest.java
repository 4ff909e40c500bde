/*
 * Tests for push messages, which phone.push(foreground, data) delivers as the app would receive
 * them, and for the notifications and plugin events that follow. usesBackend makes the harness
 * provide backend, whose decisions map records the first answer sent for each token. That lets a
 * tap on an approval button be checked at the backend. Approval notification ids are derived from
 * the scp_id value, and the tests rebuild them the same way.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Push routing, AI approval notifications answered through the backend, notification icons. */
public class PushTest extends AppCase {
    /**
     * A 43-character token, which the app accepts, while "short" and "../x" in
     * invalidTokenOrActionsPostNothing are refused.
     */
    private static final String TOKEN = "abcdefghijabcdefghijabcdefghijabcdefghij123";

    /**
     * Returns true so the harness makes backend available for this class.
     */
    @Override
    protected boolean usesBackend() {
        return true;
    }

    /**
     * Builds a map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last pairs[i + 1], and a repeated key keeps its last
     * value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * An AI approval message with routing switched on, whose scp_id of a1 fixes the notification
     * id. url may be null, which HashMap stores as a null value.
     */
    private Map<String, String> approval(String actions, String url) {
        return data("scp_contextual_routing", "1", "event", "ai.approval", "scp_action_token", TOKEN, "scp_actions", actions,
            "scp_title", "AI onayı", "scp_body", "Komut çalıştırılsın mı?", "scp_id", "a1", "url", url);
    }

    /**
     * Finds the active notification with this id, or returns null if none is posted.
     */
    private Notification posted(int id) {
        for (StatusBarNotification notification : phone.notifications().getActiveNotifications()) {
            if (notification.getId() == id) return notification.getNotification();
        }
        return null;
    }

    @Test
    public void approvalButtonIsAnsweredOnceThroughTheBackend() throws Exception {
        phone.push(false, approval("[{\"action\":\"approve\",\"title\":\"Onayla\"}]", "/ai-coding/chat/1"));
        // The id is scp_id's hash with the sign bit cleared: "a1".hashCode() is 97 * 31 + 49 =
        // 3056, which the mask leaves unchanged; a negative hash would become non-negative.
        int id = "a1".hashCode() & 0x7fffffff;
        phone.tap(id, "Onayla");
        // The tap sends the decision to the backend, which records approve under the token.
        assertEquals("approve", backend.decisions.get(TOKEN));
        // The result replaces the approval under the same id, with the backend's message as its
        // text.
        assertTrue(saw("notification " + id + " oblario-ai \"AI yanıtı iletildi\" \"Karar iletildi: approve\""));

        // Same token again: the backend keeps the first decision and refuses this one, and its
        // refusal detail becomes the notification text.
        phone.push(false, approval("[{\"action\":\"deny\",\"title\":\"Reddet\"}]", "/ai-coding/chat/1"));
        phone.tap(id, "Reddet");
        assertEquals("approve", backend.decisions.get(TOKEN));
        assertTrue(saw("notification " + id + " oblario-ai \"AI yanıtı iletilemedi\" \"Bu onay artık yanıt beklemiyor\""));
    }

    @Test
    public void unreachableBackendIsReportedUnderTheSameId() throws Exception {
        // With the backend stopped the answer cannot connect, and the failure is reported under
        // the approval's id.
        backend.stop();
        backend = null;
        phone.push(false, approval("[{\"action\":\"approve\",\"title\":\"Onayla\"}]", null));
        phone.tap("a1".hashCode() & 0x7fffffff, "Onayla");
        assertTrue(saw("\"AI yanıtı iletilemedi\" \"Bağlantı kurulamadı; sohbetten tekrar deneyin\""));
    }

    @Test
    public void approvalKeepsThreeValidButtonsAndReviewOpensTheAppAtASafeRoute() throws Exception {
        // Of four entries the test expects only İncele to remain. The action with a space, the
        // entry with an empty title and the fourth entry, Reddet, are all left out. The url starts
        // with // and so names another host.
        phone.push(false, approval("[{\"action\":\"review\",\"title\":\"İncele\"},{\"action\":\"bad action\",\"title\":\"X\"},"
            + "{\"action\":\"approve\",\"title\":\"\"},{\"action\":\"deny\",\"title\":\"Reddet\"}]", "//evil.example/x"));
        int id = "a1".hashCode() & 0x7fffffff;
        assertEquals(1, posted(id).actions.length);
        assertEquals("İncele", posted(id).actions[0].title.toString());
        // Review does not answer the backend; it opens the app through the push plugin's action
        // event.
        phone.tap(id, "İncele");
        assertTrue(saw("pushNotificationActionPerformed"));
        // The off-site url is replaced by /ai-coding, written here with / escaped as \/.
        assertTrue(saw("\"url\":\"\\/ai-coding\""));

        phone.push(false, approval("[{\"action\":\"a\",\"title\":\"A\"},{\"action\":\"b\",\"title\":\"B\"},"
            + "{\"action\":\"c\",\"title\":\"C\"},{\"action\":\"d\",\"title\":\"D\"}]", "/x"));
        // Four valid buttons are capped at three.
        assertEquals(3, posted(id).actions.length);
    }

    @Test
    public void invalidTokenOrActionsPostNothing() {
        // Neither a token that is too short nor actions that are not JSON posts a notification.
        phone.push(false, data("scp_action_token", "short", "scp_actions", "[]", "scp_contextual_routing", "1"));
        phone.push(false, data("scp_action_token", TOKEN, "scp_actions", "not json", "scp_contextual_routing", "1"));
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // A broadcast sent straight to the receiver with a path-like token must not reach the
        // backend.
        Intent forged = new Intent(phone.app, AiNotificationActionReceiver.class)
            .putExtra("scp_action_token", "../x").putExtra("scp_action", "approve");
        phone.app.sendBroadcast(forged);
        // Lets the broadcast and any work it started finish before decisions is checked.
        phone.settle();
        assertTrue(backend.decisions.isEmpty());
    }

    @Test
    public void backgroundCategoriesFollowTheSavedRoutingSwitches() {
        // With no saved routing switches, this operations event posts nothing.
        phone.push(false, data("scp_contextual_routing", "1", "event", "deploy.done", "scp_title", "Deploy", "scp_body", "bitti"));
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // The saved switches turn operations on and backup off; the setting is stored as a JSON
        // string.
        phone.storage("notificationRouting", "{\"backgroundSystem\":{\"operations\":true,\"backup\":false}}");
        phone.push(false, data("scp_contextual_routing", "1", "event", "backup.done", "scp_title", "Yedek", "scp_body", "tamam"));
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // Deploy events fall under operations and now post on oblario-events with the terminal
        // icon.
        phone.push(false, data("scp_contextual_routing", "1", "event", "deploy.done", "scp_title", "Deploy", "scp_body", "bitti"));
        assertTrue(saw("oblario-events \"Deploy\" \"bitti\" icon=ic_stat_terminal"));
        // An unreadable setting does not block events: the security alert below is still posted,
        // with the default icon.
        phone.storage("notificationRouting", "not json");
        phone.push(false, data("scp_contextual_routing", "1", "event", "security.alert", "scp_title", "Güvenlik", "scp_body", "giriş"));
        assertTrue(saw("oblario-events \"Güvenlik\" \"giriş\" icon=ic_stat_oblario"));
        // Routed background messages are shown by the app itself and never reach the push plugin.
        assertFalse(saw("pushNotificationReceived"));
    }

    @Test
    public void foregroundOrUnroutedMessagesAndTokensGoToThePushPlugin() {
        // Foreground messages go to the push plugin even with routing on. Messages without
        // scp_contextual_routing go there in the background too.
        phone.push(true, data("scp_contextual_routing", "1", "event", "backup.done", "scp_title", "Yedek"));
        phone.push(false, data("event", "backup.done", "scp_title", "Eski"));
        assertTrue(saw("pushNotificationReceived {\"data\":{\"scp_title\":\"Yedek\""));
        assertTrue(saw("pushNotificationReceived {\"data\":{\"scp_title\":\"Eski\""));
        // A message with an action token and actions posts its notification even without the
        // routing flag.
        phone.push(false, data("scp_action_token", TOKEN, "scp_actions", "[{\"action\":\"ok\",\"title\":\"Tamam\"}]"));
        assertEquals(1, phone.notifications().getActiveNotifications().length);
        // A new token reaches the plugin as a registration event.
        phone.pushToken("token-1");
        assertTrue(saw("registration {\"value\":\"token-1\"}"));
    }

    @Test
    public void iconPackAppliesToEveryNotificationAndUnknownNamesFallBack() throws Exception {
        // An icon per category. HEADPHONES is matched regardless of case, while "nope" and a blank
        // name fall back to the defaults.
        phone.storage("notificationIconPack", "{\"download\":\"cube\",\"music\":\"HEADPHONES\",\"system\":\"nope\",\"operations\":\" \"}");
        call("NativeFileTransfer", "updateProgressNotification", "{\"id\":7,\"title\":\"Yedek\",\"progress\":40}");
        // The transfer progress notification takes the download entry's cube icon, with progress
        // 40 and empty text.
        assertTrue(saw("notification 7 oblario-file-transfers \"Yedek\" \"\" icon=ic_stat_cube progress=40"));
        call("NativeMediaSession", "updateSession", "{\"title\":\"Şarkı\",\"isPlaying\":true}");
        assertTrue(saw("\"Şarkı\" \"OblaRio Medya\" icon=ic_stat_headphones"));
        // backup is not in the pack and gets the default icon. "AI" matches ai regardless of case
        // and keeps its terminal icon, and transfer uses the download entry.
        assertEquals(R.drawable.ic_stat_oblario, NotificationIconHelper.getIconForCategory(phone.app, "backup"));
        assertEquals(R.drawable.ic_stat_terminal, NotificationIconHelper.getIconForCategory(phone.app, "AI"));
        assertEquals(R.drawable.ic_stat_cube, NotificationIconHelper.getIconForCategory(phone.app, "transfer"));
        call("NativeFileTransfer", "cancelProgressNotification", "{\"id\":7}");
        // Cancelling with the same id 7 removes the progress notification.
        assertTrue(saw("notification 7 removed"));
    }

    @Test
    public void eventsMapToIconCategoriesByPrefix() {
        // Matching ignores case and accepts either . or _ after the prefix; a null event maps to
        // system.
        String[][] cases = {{"Media.play", "music"}, {"ai.ask", "ai"}, {"backup_failed", "backup"}, {"monitor.cpu", "monitoring"},
            {"auth_failed", "security"}, {"file_transfer.done", "download"}, {"Deploy.started", "operations"}, {null, "system"}};
        // The event doubles as the failure message, so a failing assertion names its case.
        for (String[] c : cases) assertEquals(c[0], c[1], NotificationIconHelper.categoryFromEvent(c[0]));
        // A null icon name maps to the default icon.
        assertEquals(R.drawable.ic_stat_oblario, NotificationIconHelper.mapNameToResource(null));
    }
}
