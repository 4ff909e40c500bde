/*
 * Exposes Android's SpeechRecognizer to JavaScript as a Capacitor plugin. `start` first checks the
 * microphone permission, asking for it and resuming in a permission callback if needed. It then
 * builds one recognizer on the main thread and resolves as soon as listening begins; transcripts
 * and progress arrive later as speechResult, speechState and speechError events sent from the
 * class's own RecognitionListener callbacks. The shared `recognizer` field and `listening` flag
 * allow only one session at a time. A final result, an error, `cancel`, a failed start or plugin
 * destruction all end through `releaseRecognizer`, which clears both so a new start is accepted.
 */
package com.oblario.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(
    name = "NativeSpeechRecognition",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class NativeSpeechRecognitionPlugin extends Plugin implements RecognitionListener {
    // Created per session in startListening and set back to null only by releaseRecognizer; while
    // non-null, a second start is rejected with recognizer-busy.
    private SpeechRecognizer recognizer;
    // Set just before the recognizer starts and cleared by releaseRecognizer; stop only calls
    // stopListening while it is true.
    private boolean listening = false;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            JSObject response = new JSObject();
            response.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
            call.resolve(response);
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Without a grant the call is parked and resumed by name, so the string passed here must
        // match the callback method's name.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "startAfterPermission");
            return;
        }
        startListening(call);
    }

    @PermissionCallback
    private void startAfterPermission(PluginCall call) {
        // Runs after the permission dialog closes; checking again separates a grant from a denial,
        // which rejects with microphone-permission-denied.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Mikrofon izni verilmedi", "microphone-permission-denied");
            return;
        }
        startListening(call);
    }

    private void startListening(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // A session counts as running while either field is set, including after stop until
            // onResults or onError releases it.
            if (listening || recognizer != null) {
                call.reject("Konuşma tanıma zaten çalışıyor", "recognizer-busy");
                return;
            }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("Cihazda konuşma tanıma hizmeti bulunamadı", "service-unavailable");
                return;
            }

            try {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(this);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // The optional language option is sent as a language tag; without it the device
                // locale's tag is used, for example en-US.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("language", Locale.getDefault().toLanguageTag()));
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Up to three alternatives are requested, and every one returned reaches
                // JavaScript in the matches array.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());

                // If creation or start throws after this, the catch block's releaseRecognizer
                // clears the flag again, so a failed start does not leave the plugin reporting
                // busy.
                listening = true;
                recognizer.startListening(intent);
                emitState("listening");

                JSObject response = new JSObject();
                response.put("started", true);
                // The call only confirms that listening started; recognized text comes through
                // speechResult events.
                call.resolve(response);
            } catch (Exception error) {
                releaseRecognizer();
                call.reject("Konuşma tanıma başlatılamadı", "start-failed", error);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Does nothing when no session is running, and the call resolves either way. After
            // stopListening the session stays open until onResults or onError releases it.
            if (recognizer != null && listening) {
                try {
                    recognizer.stopListening();
                    emitState("processing");
                } catch (Exception error) {
                    releaseRecognizer();
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            if (recognizer != null) {
                try {
                    recognizer.cancel();
                } catch (Exception ignored) {
                }
            }
            releaseRecognizer();
            // cancelled is emitted and the call resolves even when no session was running.
            emitState("cancelled");
            call.resolve();
        });
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        emitState("ready");
    }

    @Override
    public void onBeginningOfSpeech() {
        emitState("speaking");
    }

    @Override
    public void onRmsChanged(float rmsdB) {}

    @Override
    public void onBufferReceived(byte[] buffer) {}

    @Override
    public void onEndOfSpeech() {
        emitState("processing");
    }

    @Override
    public void onError(int error) {
        JSObject event = new JSObject();
        event.put("code", errorCode(error));
        event.put("nativeCode", error);
        // Carries both the mapped string and the raw Android code. The true flag asks Capacitor to
        // hold the event until a listener receives it.
        notifyListeners("speechError", event, true);
        // An error ends the session just like a final result does: the recognizer is destroyed and
        // ended follows, so a later start is accepted.
        releaseRecognizer();
        emitState("ended");
    }

    @Override
    public void onResults(Bundle results) {
        // Final results are sent with partial false before the release and the ended state, so
        // listeners see the transcript first.
        emitResults(results, false);
        releaseRecognizer();
        emitState("ended");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        emitResults(partialResults, true);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {}

    private void emitResults(Bundle bundle, boolean partial) {
        // A null bundle and a missing result list both lead to an empty matches array and an empty
        // transcript.
        ArrayList<String> matches = bundle == null
            ? null
            : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        JSArray matchArray = new JSArray();
        if (matches != null) {
            for (String match : matches) {
                matchArray.put(match);
            }
        }

        JSObject event = new JSObject();
        // The transcript is the first alternative. For matches [turn on lights, turn on light] it
        // is turn on lights, while matches holds both entries.
        event.put("transcript", matches == null || matches.isEmpty() ? "" : matches.get(0));
        event.put("matches", matchArray);
        event.put("partial", partial);
        notifyListeners("speechResult", event, true);
    }

    private void emitState(String state) {
        JSObject event = new JSObject();
        event.put("state", state);
        notifyListeners("speechState", event, true);
    }

    // ERROR_SPEECH_TIMEOUT becomes no-speech, and any code outside the listed cases becomes
    // unknown.
    private String errorCode(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_CLIENT:
                return "client";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_NETWORK:
                return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network-timeout";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no-match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "recognizer-busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "too-many-requests";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "server-disconnected";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "language-not-supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "language-unavailable";
            default:
                return "unknown";
        }
    }

    // Ends every session the same way. It clears the flag even when no recognizer exists and
    // ignores errors from destroy, so the field is nulled in every case.
    private void releaseRecognizer() {
        listening = false;
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        getBridge().executeOnMainThread(this::releaseRecognizer);
    }
}
