/*
 * Hosts the Capacitor web app and sets up its native side. Plugins are registered in load(), and
 * routes from launch or new intents go to the page as a JavaScript event. They are also kept in a
 * static field for the web app to take later. A WebView renderer that crashes or is reclaimed
 * leads to one activity recreate. Back presses navigate the WebView history before the default
 * handling runs.
 */
package com.oblario.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String LOG_TAG = "OblaRioWebView";

    /**
     * Static, so a route survives recreate() and is shared by every instance until
     * consumePendingShortcutRoute clears it.
     */
    private static String pendingShortcutRoute = null;

    /**
     * A per-instance flag. A recreated activity starts with it false, so each instance schedules
     * at most one recovery.
     */
    private boolean rendererRecoveryScheduled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeShortcutsPlugin.ensureDefaultDynamicShortcuts(this);

        // Handle shortcut intents
        handleShortcutIntent(getIntent());

        // Set dark status bar
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Later renderer-gone reports for this instance are only acknowledged, which stops
                // the recreate from being queued twice.
                if (rendererRecoveryScheduled) {
                    return true;
                }
                rendererRecoveryScheduled = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
                    Log.e(LOG_TAG, "WebView renderer crashed; recreating the activity");
                } else {
                    Log.w(LOG_TAG, "WebView renderer was reclaimed; recreating the activity");
                }

                // The dead WebView is detached and destroyed before the recreate, so the view is
                // not used again. Returning true tells the system the loss was handled, so the app
                // process is not killed.
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                view.destroy();

                // Posted so that recreate runs after this callback returns. It is skipped when the
                // activity is already going away.
                getWindow().getDecorView().post(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        recreate();
                    }
                });
                return true;
            }
        });

        // Handle WebView back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge != null && bridge.getWebView() != null && bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                } else {
                    // No history — fall back to the default back behaviour
                    setEnabled(false);
                    // Disabling this callback first makes the dispatcher fall through to the next
                    // handler instead of calling this one again.
                    getOnBackPressedDispatcher().onBackPressed();
                    // Enabled again, since a newer Android may only move the task to the background
                    // and the user can come back to the WebView.
                    setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the launch
        // intent.
        setIntent(intent);
        handleShortcutIntent(intent);
    }

    private void handleShortcutIntent(Intent intent) {
        if (intent == null) return;

        String route = null;

        // Route from intent extras, falling back to the data URI
        if (intent.hasExtra("route")) {
            route = intent.getStringExtra("route");
        } else if (intent.hasExtra("shortcut_path")) {
            route = intent.getStringExtra("shortcut_path");
        } else if (intent.getData() != null) {
            // Route from the data URI path and query
            Uri data = intent.getData();
            String path = data.getPath();
            if (path != null && !path.isEmpty() && !path.equals("/")) {
                route = path;
                String query = data.getQuery();
                if (query != null && !query.isEmpty()) route += "?" + query;
            }
        }

        if (route != null && !route.isEmpty()) {
            // Store pending route for when WebView loads
            pendingShortcutRoute = route;
            // The dispatch may find no WebView yet, and the page may not be listening. The stored
            // route lets the web app pick it up later.
            dispatchShortcutRoute(route);
        }
    }

    /** Passes the route to the web app as a JavaScript event. */
    private void dispatchShortcutRoute(String route) {
        runOnUiThread(() -> {
            if (bridge == null || bridge.getWebView() == null) return;
            try {
                // quote turns the route into an escaped JavaScript string literal, so quotes in it
                // cannot break out of the script.
                String quoted = JSONObject.quote(route);
                bridge.getWebView().evaluateJavascript(
                        "(function() {" +
                        "  window.__oblario_initial_route = " + quoted + ";" +
                        "  window.dispatchEvent(new CustomEvent('oblario:shortcut', { detail: { path: " + quoted + " } }));" +
                        "})();",
                        null
                );
            } catch (Exception ignored) {}
        });
    }

    /** Returns and clears the pending shortcut route. */
    public static String consumePendingShortcutRoute() {
        // Read-and-clear means each stored route is returned only once, and later calls get null
        // until a new intent arrives.
        String route = pendingShortcutRoute;
        pendingShortcutRoute = null;
        return route;
    }

    @Override
    protected void load() {
        // Register native plugins before the Capacitor bridge initializes.
        registerPlugin(NativeFileTransferPlugin.class);
        registerPlugin(NativeSpeechRecognitionPlugin.class);
        registerPlugin(NativeKeyboardModePlugin.class);
        registerPlugin(NativeScreenRecorderPlugin.class);
        registerPlugin(NativeBiometricAuthPlugin.class);
        registerPlugin(NativeMediaSessionPlugin.class);
        registerPlugin(NativeShortcutsPlugin.class);
        // super.load() starts the bridge, so the registrations above must come before it.
        super.load();
    }
}
