/*
 * Manages launcher app shortcuts on API 25 and later that open MainActivity at a given route.
 * setDynamicShortcuts takes an array from the web side, has applyShortcutsArray build entries from
 * at most the first four items, replace the dynamic set and store the raw JSON in
 * SharedPreferences; an empty or missing array clears both. The static
 * ensureDefaultDynamicShortcuts needs only a Context: it re-applies the stored JSON or, when
 * nothing is stored and no dynamic shortcuts exist, installs four built-in entries without storing
 * them. getInitialRoute passes the web side any route MainActivity holds from a shortcut launch.
 */
package com.oblario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeShortcuts")
public class NativeShortcutsPlugin extends Plugin {

    private static final String TAG = "NativeShortcuts";
    /**
     * SharedPreferences file shared by the static restore path and the plugin method.
     */
    private static final String PREFS_NAME = "oblario_shortcuts";
    /** JSON array of the last applied shortcuts set from the web side. */
    private static final String KEY_SAVED_SHORTCUTS = "dynamic_shortcuts_json";

    /**
     * Each built-in id already starts with dyn_slot_, so applyShortcutsArray keeps it as given;
     * JSONObject.put can throw JSONException, hence the catch.
     */
    private static JSONArray buildDefaultShortcutsJson() {
        JSONArray arr = new JSONArray();
        try {
            arr.put(new JSONObject()
                    .put("id", "dyn_slot_0_ai_coding")
                    .put("label", "AI Coding")
                    .put("longLabel", "AI Kodlama ve Asistan")
                    .put("route", "/ai-coding")
                    .put("icon", "ic_shortcut_ai"));
            arr.put(new JSONObject()
                    .put("id", "dyn_slot_1_websites")
                    .put("label", "Websiteler")
                    .put("longLabel", "Web Site Yönetimi")
                    .put("route", "/websites")
                    .put("icon", "ic_shortcut_websites"));
            arr.put(new JSONObject()
                    .put("id", "dyn_slot_2_docker")
                    .put("label", "Docker")
                    .put("longLabel", "Docker Konteynerleri")
                    .put("route", "/docker")
                    .put("icon", "ic_shortcut_docker"));
            arr.put(new JSONObject()
                    .put("id", "dyn_slot_3_terminal")
                    .put("label", "Terminal")
                    .put("longLabel", "Web Terminal (SSH)")
                    .put("route", "/terminal")
                    .put("icon", "ic_shortcut_terminal"));
        } catch (Exception ignored) {}
        return arr;
    }

    /**
     * Re-applies the last saved shortcuts, or installs built-in defaults when nothing is saved
     * and no dynamic shortcuts exist.
     */
    public static void ensureDefaultDynamicShortcuts(Context context) {
        // ShortcutManager exists only from API 25 (N_MR1).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || context == null) return;
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) return;

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedStr = prefs.getString(KEY_SAVED_SHORTCUTS, null);
            JSONArray toApply = null;
            // Unparseable stored JSON leaves toApply null and is treated as nothing saved.
            if (savedStr != null && !savedStr.isEmpty()) {
                try {
                    toApply = new JSONArray(savedStr);
                } catch (Exception ignored) {}
            }
            if (toApply == null || toApply.length() == 0) {
                // With nothing saved, existing dynamic shortcuts are left in place rather than
                // replaced by defaults.
                if (!shortcutManager.getDynamicShortcuts().isEmpty()) {
                    return;
                }
                toApply = buildDefaultShortcutsJson();
            }
            // persistPrefs is false, so restoring never rewrites the stored JSON and defaults are
            // never saved.
            applyShortcutsArray(context, shortcutManager, toApply, false);
        } catch (Exception e) {
            Log.w(TAG, "Failed to ensure default dynamic shortcuts", e);
        }
    }

    private static List<ShortcutInfo> applyShortcutsArray(Context ctx, ShortcutManager sm, JSONArray shortcuts, boolean persistPrefs) throws Exception {
        List<ShortcutInfo> list = new ArrayList<>();
        // Items past the fourth are ignored here, though the full array is still what gets
        // persisted.
        int size = Math.min(shortcuts.length(), 4); // At most 4 shortcuts

        for (int i = 0; i < size; i++) {
            JSONObject s = shortcuts.getJSONObject(i);
            String route = s.optString("route", "/");
            // Non-alphanumerics become underscores, then leading and trailing underscores are
            // trimmed: "/ai-coding" gives "_ai_coding" then "ai_coding"; "/" gives "", which falls
            // back to the index.
            String routeSlug = route.replaceAll("[^a-zA-Z0-9]", "_").replaceAll("^_+|_+$", "");
            if (routeSlug.isEmpty()) routeSlug = String.valueOf(i);
            String id = s.optString("id", "");
            // Ids lacking the prefix are rebuilt from position and slug: id "foo" at index 2 with
            // route "/docker" becomes "dyn_slot_2_docker".
            if (!id.startsWith("dyn_slot_")) {
                id = "dyn_slot_" + i + "_" + routeSlug;
            }
            String label = s.optString("label", "Kısayol");
            String longLabel = s.optString("longLabel", label);
            String iconName = s.optString("icon", "ic_shortcut_default");

            // getIdentifier returns 0 when no drawable has that name, which selects the default
            // icon.
            int iconRes = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
            if (iconRes == 0) iconRes = R.drawable.ic_shortcut_default;

            // An explicit class and package make the intent resolve only to MainActivity; the
            // route travels both as an extra and as the data URI path.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(ctx, MainActivity.class);
            intent.setPackage(ctx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("route", route);
            intent.putExtra("shortcut_id", id);
            // A route missing its leading slash gets one, so "docker" becomes "/docker" in the URI
            // path.
            intent.setData(Uri.parse("https://app.panel.example" + (route.startsWith("/") ? route : "/" + route)));

            // Rank follows array position, so launcher order matches input order.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(ctx, id)
                    .setShortLabel(label)
                    .setLongLabel(longLabel)
                    .setRank(i)
                    .setIcon(Icon.createWithResource(ctx, iconRes))
                    .setIntent(intent)
                    .build();
            list.add(shortcut);
        }

        // Existing dynamic shortcuts are removed before the new list is set; updateShortcuts also
        // refreshes pinned shortcuts sharing these ids, and its failure is ignored.
        sm.removeAllDynamicShortcuts();
        sm.setDynamicShortcuts(list);
        try {
            sm.updateShortcuts(list);
        } catch (Exception ignored) {}

        // Only the plugin path persists, storing the whole input array including any items past
        // the fourth.
        if (persistPrefs) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SAVED_SHORTCUTS, shortcuts.toString()).apply();
        }
        return list;
    }

    @PluginMethod
    public void getInitialRoute(PluginCall call) {
        String route = MainActivity.consumePendingShortcutRoute();
        JSObject ret = new JSObject();
        // An empty string stands in for no pending route, so the web side always receives a
        // string.
        ret.put("route", route != null ? route : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void setDynamicShortcuts(PluginCall call) {
        // Only available API 25+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // An unsupported API level resolves with supported false instead of rejecting.
            JSObject ret = new JSObject();
            ret.put("supported", false);
            call.resolve(ret);
            return;
        }

        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Context is unavailable");
            return;
        }

        ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
        if (sm == null) {
            JSObject ret = new JSObject();
            ret.put("supported", false);
            call.resolve(ret);
            return;
        }

        JSArray shortcuts = call.getArray("shortcuts");
        // A missing or empty array clears both the shortcuts and the stored JSON, ignoring errors,
        // and reports count 0.
        if (shortcuts == null || shortcuts.length() == 0) {
            try {
                sm.removeAllDynamicShortcuts();
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .remove(KEY_SAVED_SHORTCUTS)
                        .apply();
            } catch (Exception ignored) {}
            JSObject ret = new JSObject();
            ret.put("count", 0);
            ret.put("supported", true);
            call.resolve(ret);
            return;
        }

        try {
            // count reflects the shortcuts installed, at most four, not the input length.
            List<ShortcutInfo> list = applyShortcutsArray(ctx, sm, shortcuts, true);

            JSObject ret = new JSObject();
            ret.put("count", list.size());
            ret.put("supported", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Error setting dynamic shortcuts", e);
            call.reject("Failed to set shortcuts: " + e.getMessage(), e);
        }
    }
}
