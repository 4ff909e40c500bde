package com.oblario.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of the phone's WebView provider (Chromium) that Robolectric lacks: the
 * service worker controller Capacitor's bridge sets its request client on. No service worker runs
 * here, so the client is never called.
 */
@Implements(ServiceWorkerController.class)
public class WebViewProvider {
    /**
     * Unlike Android's, this controller returns null settings and ignores the client it is given.
     */
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
