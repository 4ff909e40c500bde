/*
 * Robolectric tests for MainActivity, driven through the AppCase harness. Each test gives the
 * activity an intent, a back press, a renderer crash or a plugin call. It then checks what reached
 * the page through saw, what a plugin call returned, or the activity's own state. The route tests
 * depend on call order, because reading the initial route consumes it.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MainActivityTest extends AppCase {

    /**
     * Each call has a side effect: the tests expect the first read after an intent to return its
     * route and every later read to return an empty string, so call it once per expected value.
     */
    private String initialRoute() throws Exception {
        return call("NativeShortcuts", "getInitialRoute", "{}").getString("route");
    }

    @Test
    public void shortcutRouteReachesThePageQuotedAndIsConsumedOnce() throws Exception {
        // Both a route extra and a data URI are set, and the expectations below show the route
        // extra wins while the URI is ignored.
        phone.intent(new Intent().putExtra("route", "/files?name=\"a\\b\"").setData(Uri.parse("https://app.panel.example/ignored")));
        // The route reaches the page as a JSON-escaped string literal: " becomes \", \ becomes \\
        // and / becomes \/, so quotes or backslashes in a route cannot end the literal early.
        assertTrue(saw("CustomEvent('oblario:shortcut', { detail: { path: \"\\/files?name=\\\"a\\\\b\\\"\" } })"));
        assertEquals("/files?name=\"a\\b\"", initialRoute());
        // Empty because the read just above consumed the route.
        assertEquals("", initialRoute());
    }

    @Test
    public void routeFallsBackToShortcutPathThenDataUriAndIgnoresRootLinks() throws Exception {
        // With no route extra, the shortcut_path extra supplies the route.
        phone.intent(new Intent().putExtra("shortcut_path", "/docker"));
        assertEquals("/docker", initialRoute());
        // A view link yields its path plus query with %2F decoded, so dir=%2Fvar arrives as
        // dir=/var.
        phone.intent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.panel.example/files?dir=%2Fvar")));
        assertEquals("/files?dir=/var", initialRoute());
        // A link to the bare site root yields an empty route rather than "/".
        phone.intent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.panel.example/")));
        assertEquals("", initialRoute());
    }

    @Test
    public void backGoesThroughWebViewHistoryThenToTheDefault() {
        // After one in-page navigation the WebView has history, so the first back must return to
        // the previous page and leave the activity running.
        phone.navigate("https://localhost/servers");
        phone.back();
        assertTrue(saw("page back to https://localhost"));
        assertTrue(!phone.activity().isFinishing());
        // With no history left, the back press falls through to the default handling, which
        // finishes the activity here.
        phone.back();
        assertTrue(phone.activity().isFinishing());
        // Where the default back only moves the task away, the next back still reaches the history.
        assertTrue(phone.activity().getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void rendererLossDropsTheWebViewAndRecreatesOnce() {
        // The callback is registered after the first activity already exists, so the count covers
        // only activities created by the recreation.
        AtomicInteger created = new AtomicInteger();
        phone.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.incrementAndGet(); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        MainActivity before = phone.activity();
        WebView webView = phone.bridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // RenderProcessGoneDetail is abstract, so the test builds a crash report by subclassing
        // it.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true marks the loss as handled; WebView kills the app process when this
        // callback returns false. The second call checks that a repeated report schedules no
        // second recreation.
        assertTrue(client.onRenderProcessGone(webView, detail));
        assertTrue(client.onRenderProcessGone(webView, detail));
        // The dead WebView is detached from its parent, since a WebView whose renderer is gone
        // cannot be used again.
        assertEquals(null, webView.getParent());
        // Recreation is posted rather than done inside the callback, so it only happens once the
        // main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, phone.activity());
        assertEquals(1, created.get());
    }

    @Test
    public void rawTerminalInputReplacesTheInputType() throws Exception {
        // The cast relies on the bridge using OblaRioWebView, the subclass whose
        // onCreateInputConnection reads the raw-input switch.
        OblaRioWebView webView = (OblaRioWebView) phone.bridge().getWebView();
        call("NativeKeyboardMode", "setRawTerminalInput", "{\"raw\":true}");
        EditorInfo raw = new EditorInfo();
        webView.onCreateInputConnection(raw);
        // The whole inputType is replaced rather than combined with the WebView's own value, so it
        // must equal exactly these three flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, raw.inputType);
        assertTrue((raw.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
        call("NativeKeyboardMode", "setRawTerminalInput", "{\"raw\":false}");
        EditorInfo plain = new EditorInfo();
        webView.onCreateInputConnection(plain);
        // The flag is gone after switching back, so the switch is read each time an input
        // connection is created rather than fixed once.
        assertEquals(0, plain.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }
}
