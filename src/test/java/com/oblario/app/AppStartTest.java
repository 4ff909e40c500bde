package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutManager;

import com.oblario.stubs.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startRegistersEveryPluginAndDefaultShortcuts() throws Exception {
        List<String> seen = new ArrayList<>();
        Phone phone = new Phone(folder.newFolder(), seen::add).boot();
        for (String name : new String[] {"NativeFileTransfer", "NativeSpeechRecognition", "NativeKeyboardMode", "NativeScreenRecorder",
                "NativeBiometricAuth", "NativeMediaSession", "NativeShortcuts", "PushNotifications"}) {
            assertNotNull(name, phone.bridge().getPlugin(name));
        }
        assertTrue(phone.bridge().getWebView() instanceof OblaRioWebView);
        assertEquals(4, phone.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        System.out.println(seen);
    }
}
