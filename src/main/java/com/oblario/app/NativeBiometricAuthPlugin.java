/*
 * Exposes device biometric checks and prompts to the web layer as a Capacitor plugin. isAvailable
 * probes the platform by API level: BiometricManager with authenticator flags on 30+, plain
 * canAuthenticate on 29, and FingerprintManager on 28. It resolves with a result object on every
 * path, including thrown errors, and never rejects. authenticate shows a system BiometricPrompt
 * and resolves the call at most once from its callbacks, while cancel aborts the prompt in flight.
 * The two share one CancellationSignal field, and they read or write it only inside main-thread
 * lambdas.
 */
package com.oblario.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OblaRio Native Biometric Authentication Plugin
 *
 * Android native BiometricPrompt tabanli Capacitor plugini.
 */
@CapacitorPlugin(name = "NativeBiometricAuth")
public class NativeBiometricAuthPlugin extends Plugin {

    private static final String TAG = "NativeBiometricAuth";

    /**
     * Signal for the prompt currently showing. Each authenticate replaces it and cancel sets it to
     * null. Every access happens on the main thread, so there is no synchronization.
     */
    private CancellationSignal cancellationSignal;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // The work is posted to the main thread, and the call is resolved from inside the lambda.
        // The plugin method therefore returns before any result exists.
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();

            // BiometricPrompt does not exist below API 28. These devices report unavailable with a
            // reason, and no system service is queried.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                result.put("available", false);
                result.put("hasEnrolled", false);
                result.put("reason", "unsupported_android_version");
                call.resolve(result);
                return;
            }

            // Uses the activity when one is attached and falls back to the plugin context
            // otherwise. Only system services are looked up here, so either context works.
            Context context = getActivity() != null ? getActivity() : getContext();
            try {
                // Only API 30+ accepts authenticator flags. Passing strong and weak together means
                // a device with only weak biometrics still reports available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    BiometricManager manager = context.getSystemService(BiometricManager.class);
                    if (manager == null) {
                        result.put("available", false);
                        result.put("hasEnrolled", false);
                        result.put("reason", "no_manager");
                        call.resolve(result);
                        return;
                    }
                    int status = manager.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG |
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                    );
                    // hasEnrolled is true for every status except "none enrolled" and "no
                    // hardware". For example, BIOMETRIC_ERROR_HW_UNAVAILABLE gives available false
                    // but hasEnrolled true.
                    boolean hasEnrolled = status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED &&
                        status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                    result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
                    result.put("hasEnrolled", hasEnrolled);
                    // The raw status code is passed through so the web side can tell apart the
                    // reasons behind available being false.
                    result.put("status", status);
                    call.resolve(result);
                    return;
                }
                // Android 10: BiometricManager kullan
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BiometricManager manager = context.getSystemService(BiometricManager.class);
                    if (manager == null) {
                        result.put("available", false);
                        result.put("hasEnrolled", false);
                        result.put("reason", "no_manager");
                        call.resolve(result);
                        return;
                    }
                    // On API 29 canAuthenticate takes no arguments and checks the platform default
                    // biometrics. That is why this branch is separate from the one above.
                    int status = manager.canAuthenticate();
                    boolean hasEnrolled = status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED &&
                        status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                    result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
                    result.put("hasEnrolled", hasEnrolled);
                    result.put("status", status);
                    call.resolve(result);
                    return;
                }
                // Android 9: FingerprintManager fallback
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                // Missing fingerprint hardware yields both flags false. Unlike the branches above,
                // this path adds no reason or status key.
                if (fm == null || !fm.isHardwareDetected()) {
                    result.put("available", false);
                    result.put("hasEnrolled", false);
                    call.resolve(result);
                    return;
                }
                boolean hasEnrolled = fm.hasEnrolledFingerprints();
                // On API 28 availability simply equals enrollment. Hardware with no enrolled
                // fingerprint gives false for both flags.
                result.put("available", hasEnrolled);
                result.put("hasEnrolled", hasEnrolled);
                call.resolve(result);
            } catch (Throwable e) {
                Log.w(TAG, "isAvailable check failed: " + e.getMessage());
                result.put("available", false);
                result.put("hasEnrolled", false);
                result.put("error", e.getMessage());
                call.resolve(result);
            }
        });
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                call.reject("Biyometrik do\u011frulama bu Android s\u00fcr\u00fcm\u00fcnde desteklenmiyor", "unsupported");
                return;
            }

            Activity activity = getActivity();
            // The prompt is built on the activity. A missing, finishing or destroyed activity is
            // rejected with code activity_unavailable before anything is created.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                call.reject("Uygulama penceresi aktif de\u011fil", "activity_unavailable");
                return;
            }

            // getString falls back only when the key is absent. An explicitly blank title
            // therefore passes through and is replaced on the next line, because the prompt
            // builder rejects an empty title.
            final String title = call.getString("title", "Kimlik Do\u011frulama");
            final String promptTitle = (title == null || title.trim().isEmpty()) ? "Kimlik Do\u011frulama" : title;
            // Subtitle and description keep a blank value when the caller sends one. A blank value
            // is then simply not set on the builder, instead of being replaced by a default.
            final String subtitle = call.getString("subtitle", "\u0130\u015flemi onaylamak i\u00e7in parmak izinizi okutun");
            final String description = call.getString("description", "OblaRio G\u00fcvenlik Onay\u0131");
            final String negativeButtonText = call.getString("negativeButtonText", "\u0130ptal");
            // Blank negative-button text gets a default, because on API 28 the prompt cannot be
            // built without a negative button.
            final String negativeText = (negativeButtonText == null || negativeButtonText.trim().isEmpty()) ? "\u0130ptal" : negativeButtonText;

            // Onceki dogrulama istegini iptal et
            if (cancellationSignal != null) {
                // Ends any prompt still showing before a new one starts. Its callbacks may report
                // a cancel error to the earlier call, which then resolves with cancelled true.
                // Exceptions from a stale signal are ignored so they cannot block the new prompt.
                try { cancellationSignal.cancel(); } catch (Throwable ignore) {}
            }
            cancellationSignal = new CancellationSignal();

            // Birden fazla cevap uretilmesini onlemek icin
            final AtomicBoolean callbackInvoked = new AtomicBoolean(false);
            // All callbacks run on the activity's main executor, the same thread that owns
            // cancellationSignal.
            final Executor mainExecutor = activity.getMainExecutor();

            try {
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle(promptTitle);
                if (subtitle != null && !subtitle.trim().isEmpty()) {
                    builder.setSubtitle(subtitle);
                }
                if (description != null && !description.trim().isEmpty()) {
                    builder.setDescription(description);
                }
                BiometricPrompt prompt = builder
                    .setNegativeButton(negativeText, mainExecutor, (dialog, which) -> {
                        if (callbackInvoked.compareAndSet(false, true)) {
                            JSObject out = new JSObject();
                            out.put("success", false);
                            out.put("cancelled", true);
                            out.put("reason", "user_cancelled");
                            call.resolve(out);
                        }
                    })
                    .build();

                BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (callbackInvoked.compareAndSet(false, true)) {
                            JSObject out = new JSObject();
                            out.put("success", true);
                            out.put("cancelled", false);
                            call.resolve(out);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        if (callbackInvoked.compareAndSet(false, true)) {
                            JSObject out = new JSObject();
                            out.put("success", false);
                            // cancelled is true for user cancel, system cancel (including a signal
                            // cancelled by a later authenticate or by cancel) and the
                            // negative-button code. Other codes, such as lockout, resolve with
                            // cancelled false plus errorCode and message.
                            out.put("cancelled", errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON);
                            out.put("errorCode", errorCode);
                            out.put("message", errString != null ? errString.toString() : "Do\u011frulama hatas\u0131");
                            call.resolve(out);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Basarisiz deneme istegi sonuclandirmaz;
                        // BiometricPrompt yeni denemeye izin verir.
                    }
                };

                // Starts the prompt. The outcome arrives later through the callback on the main
                // executor.
                prompt.authenticate(cancellationSignal, mainExecutor, callback);
            } catch (Throwable e) {
                Log.e(TAG, "BiometricPrompt build/authenticate failed: " + e.getMessage(), e);
                // Any build or start failure rejects with code "failed". A Throwable that is not
                // an Exception is wrapped, because reject takes an Exception.
                call.reject("Biyometrik do\u011frulama ba\u015flat\u0131lamad\u0131: " + e.getMessage(), "failed", e instanceof Exception ? (Exception) e : new Exception(e));
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Resolves even when no prompt is active. Setting the field to null means the next
            // authenticate skips its cancel step.
            if (cancellationSignal != null) {
                try { cancellationSignal.cancel(); } catch (Throwable ignore) {}
                cancellationSignal = null;
            }
            call.resolve();
        });
    }
}
