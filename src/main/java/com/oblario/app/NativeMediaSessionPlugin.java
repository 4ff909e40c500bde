/*
 * Turns page calls into intents for NativeMediaPlaybackService that carry track metadata and
 * playback state, and turns the service's button presses back into page events through the static
 * dispatchMediaAction. The static instance is set in load and cleared on destroy, so a dispatch
 * before load or after teardown is dropped without error. Only updateSession may put the service
 * in the foreground, and only while playing; clearSession and reloadNotification always use a
 * plain start.
 */
package com.oblario.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that mirrors the web player in NativeMediaPlaybackService's media notification
 * and session, and hands their buttons and callbacks back to the web side as "mediaAction" events.
 */
@CapacitorPlugin(name = "NativeMediaSession")
public class NativeMediaSessionPlugin extends Plugin {

    /** The loaded plugin, which the service's static hand-off reaches. */
    private static NativeMediaSessionPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Comparing before clearing means a newer plugin loaded before this one is destroyed stays
        // registered.
        if (instance == this) instance = null;
    }

    @PluginMethod
    public void updateSession(PluginCall call) {
        // A null result from getBoolean counts as not playing, because Boolean.TRUE.equals is
        // false for null.
        boolean playing = Boolean.TRUE.equals(call.getBoolean("isPlaying", false));
        // Missing title, artist or album go out as null extras, while duration and position
        // default to 0.0.
        Intent intent = serviceIntent(NativeMediaPlaybackService.ACTION_UPDATE)
                .putExtra("title", call.getString("title"))
                .putExtra("artist", call.getString("artist"))
                .putExtra("album", call.getString("album"))
                .putExtra("isPlaying", playing)
                .putExtra("duration", call.getDouble("duration", 0.0).doubleValue())
                .putExtra("position", call.getDouble("position", 0.0).doubleValue());
        // The service goes foreground only while playing.
        if (playing) {
            ContextCompat.startForegroundService(getContext(), intent);
        } else {
            // A paused or stopped state uses startService, which does not oblige the service to
            // call startForeground.
            getContext().startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        getContext().startService(serviceIntent(NativeMediaPlaybackService.ACTION_CLEAR));
        call.resolve();
    }

    @PluginMethod
    public void reloadNotification(PluginCall call) {
        // Only a showing notification is redrawn: starting a stopped service would bring a closed
        // one back.
        for (StatusBarNotification posted : getContext().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == NativeMediaPlaybackService.NOTIFICATION_ID) {
                getContext().startService(serviceIntent(NativeMediaPlaybackService.ACTION_RELOAD));
            }
        }
        // The call resolves whether or not a notification was found, so the page gets the same
        // answer in both cases.
        call.resolve();
    }

    private Intent serviceIntent(String action) {
        return new Intent(getContext(), NativeMediaPlaybackService.class).setAction(action);
    }

    /** Sends a notification button or session callback to the web page; seek carries seconds. */
    public static void dispatchMediaAction(String action, Double seconds) {
        // The static is read once into a local, so a handleOnDestroy running at the same time
        // cannot null it between the check and the use.
        NativeMediaSessionPlugin plugin = instance;
        if (plugin == null) return;
        JSObject event = new JSObject();
        event.put("action", action);
        // When seconds is null the position key is left out instead of being sent as null.
        if (seconds != null) event.put("position", seconds);
        // The true flag retains the event until a listener consumes it, so a listener that
        // subscribes later still receives it.
        plugin.notifyListeners("mediaAction", event, true);
    }
}
