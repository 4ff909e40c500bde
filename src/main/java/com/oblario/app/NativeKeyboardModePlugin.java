/*
 * Lets the web layer switch the app's custom WebView between normal and raw terminal keyboard
 * input, applying the change on the UI thread.
 */
package com.oblario.app;

import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeKeyboardMode")
public class NativeKeyboardModePlugin extends Plugin {

    @PluginMethod
    public void setRawTerminalInput(PluginCall call) {
        // getBoolean may return null, and Boolean.TRUE.equals treats null as false. A missing raw
        // flag therefore turns raw input off.
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("raw", false));

        getActivity().runOnUiThread(() -> {
            WebView webView = bridge.getWebView();
            // Only OblaRioWebView supports this mode; any other WebView rejects the call.
            if (!(webView instanceof OblaRioWebView)) {
                call.reject("OblaRio WebView klavye modu kullan\u0131lam\u0131yor");
                return;
            }

            ((OblaRioWebView) webView).setRawTerminalInput(enabled);
            call.resolve();
        });
    }
}
