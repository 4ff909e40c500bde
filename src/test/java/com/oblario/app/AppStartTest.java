/*
 * Checks the state right after startup: each named plugin is registered with the bridge, the web
 * view is an OblaRioWebView, the status bar icons are not set for a light background, and exactly
 * four dynamic shortcuts exist.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutManager;

import androidx.core.view.WindowCompat;

import org.junit.Test;

public class AppStartTest extends AppCase {

    @Test
    public void startRegistersEveryPluginWithDarkBarsAndDefaultShortcuts() {
        for (String name : new String[] {"NativeFileTransfer", "NativeSpeechRecognition", "NativeKeyboardMode", "NativeScreenRecorder",
                "NativeBiometricAuth", "NativeMediaSession", "NativeShortcuts", "PushNotifications"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(name, phone.bridge().getPlugin(name));
        }
        assertTrue(phone.bridge().getWebView() instanceof OblaRioWebView);
        MainActivity activity = phone.activity();
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        assertEquals(4, phone.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
    }
}
