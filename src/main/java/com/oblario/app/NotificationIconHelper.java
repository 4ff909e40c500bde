/*
 * Picks the small status-bar drawable for a notification. Event names become categories via
 * categoryFromEvent, and categories map to one of four slots (music, download, operations, system)
 * via getIconForCategory. Each slot reads a chosen icon name from a JSON object stored in shared
 * preferences, falling back to that slot's default, and mapNameToResource turns the name into a
 * drawable id. For example, deploy.done gives operations, the operations slot with nothing saved
 * gives terminal, and terminal gives ic_stat_terminal.
 */
package com.oblario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Resolve a notification slot to native Android drawable resources.
 */
public final class NotificationIconHelper {
    private static final String TAG = "NotificationIconHelper";
    /**
     * The same preference file that OblaRioMessagingService reads its routing rules from.
     */
    private static final String PREF_FILE = "CapacitorStorage";
    /**
     * Key of a JSON object that maps the slot names music, system, operations and download to icon
     * names.
     */
    private static final String PREF_KEY = "notificationIconPack";

    /**
     * Per-slot icon names used when nothing is saved; each one matches a case in
     * mapNameToResource.
     */
    public static final String DEFAULT_MUSIC = "music_note";
    public static final String DEFAULT_SYSTEM = "oblario";
    public static final String DEFAULT_OPERATIONS = "terminal";
    public static final String DEFAULT_DOWNLOAD = "download";

    private NotificationIconHelper() {
    }

    public static int getMusicIcon(Context context) {
        return resolveSlotIcon(context, "music", DEFAULT_MUSIC);
    }

    public static int getSystemIcon(Context context) {
        return resolveSlotIcon(context, "system", DEFAULT_SYSTEM);
    }

    public static int getOperationsIcon(Context context) {
        return resolveSlotIcon(context, "operations", DEFAULT_OPERATIONS);
    }

    public static int getDownloadIcon(Context context) {
        return resolveSlotIcon(context, "download", DEFAULT_DOWNLOAD);
    }

    /**
     * Only four slots exist, so categories share them. Media goes to music, transfer goes to
     * download, and job, terminal, task and ai go to operations. Anything else, including null,
     * goes to system.
     */
    public static int getIconForCategory(Context context, String category) {
        if (category == null) return getSystemIcon(context);
        // Locale.ROOT keeps lowercasing independent of the device language. Under a Turkish locale
        // MEDIA would otherwise lowercase with a dotless i and miss the media match.
        String normalized = category.toLowerCase(Locale.ROOT);
        if ("music".equals(normalized) || "media".equals(normalized)) return getMusicIcon(context);
        if ("download".equals(normalized) || "transfer".equals(normalized)) return getDownloadIcon(context);
        if ("operations".equals(normalized) || "job".equals(normalized)
            || "terminal".equals(normalized) || "task".equals(normalized) || "ai".equals(normalized)) {
            return getOperationsIcon(context);
        }
        return getSystemIcon(context);
    }

    /**
     * Decided by prefix. Backup, monitoring and security are returned here but have no branch in
     * getIconForCategory, so those events show the system slot icon.
     */
    public static String categoryFromEvent(String event) {
        String normalized = event == null ? "" : event.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("music.") || normalized.startsWith("media.")) return "music";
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
        if (normalized.startsWith("download.") || normalized.startsWith("file_transfer.")) return "download";
        if (normalized.startsWith("operation.") || normalized.startsWith("job.")
            || normalized.startsWith("deploy.") || normalized.startsWith("terminal.")) {
            return "operations";
        }
        return "system";
    }

    /**
     * Looks up the saved name, then the drawable id; a result of 0 is replaced with the oblario
     * icon.
     */
    private static int resolveSlotIcon(Context context, String slot, String defaultIcon) {
        String iconName = getSavedIconName(context, slot, defaultIcon);
        int iconRes = mapNameToResource(iconName);
        return iconRes != 0 ? iconRes : R.drawable.ic_stat_oblario;
    }

    /**
     * Returns the fallback for a null context, an empty preference, unparseable JSON (logged), or
     * a blank value for the slot. A stored music value of " Headphones " is trimmed to Headphones,
     * which mapNameToResource then matches regardless of case.
     */
    private static String getSavedIconName(Context context, String slot, String fallback) {
        if (context == null) return fallback;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String json = prefs.getString(PREF_KEY, "");
            if (json == null || json.trim().isEmpty()) return fallback;
            JSONObject object = new JSONObject(json);
            String value = object.optString(slot, fallback);
            return value == null || value.trim().isEmpty() ? fallback : value.trim();
        } catch (Exception error) {
            Log.w(TAG, "Error reading notification icon pack preference: " + error.getMessage());
            return fallback;
        }
    }

    /**
     * Matching ignores case. Null and unknown names give the oblario icon, so callers always get
     * a drawable id.
     */
    public static int mapNameToResource(String name) {
        if (name == null) return R.drawable.ic_stat_oblario;
        switch (name.toLowerCase(Locale.ROOT)) {
            case "music_note":
                return R.drawable.ic_stat_music_note;
            case "equalizer":
                return R.drawable.ic_stat_equalizer;
            case "headphones":
                return R.drawable.ic_stat_headphones;
            case "disc":
                return R.drawable.ic_stat_disc;
            case "pulse":
                return R.drawable.ic_stat_pulse;
            case "shield":
                return R.drawable.ic_stat_shield;
            case "oblario":
                return R.drawable.ic_stat_oblario;
            case "server":
                return R.drawable.ic_stat_server;
            case "cpu":
                return R.drawable.ic_stat_cpu;
            case "bell":
                return R.drawable.ic_stat_bell;
            case "download":
                return R.drawable.ic_stat_download;
            case "task":
                return R.drawable.ic_stat_task;
            case "terminal":
                return R.drawable.ic_stat_terminal;
            case "cube":
                return R.drawable.ic_stat_cube;
            default:
                return R.drawable.ic_stat_oblario;
        }
    }
}
