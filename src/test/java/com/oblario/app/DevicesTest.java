/*
 * Drives the biometric and speech plugins through the Phone. phone.call returns the id of a
 * pending call. fingerprint, consent or speech then injects an event. phone.answer reads the
 * result, or null while the call still waits. Speech events reach the page as lines in seen, so
 * they are checked with saw.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** Fingerprint and microphone: biometric availability and prompt, speech to text. */
public class DevicesTest extends AppCase {

    @Test
    public void biometricAvailabilityFollowsTheSensor() throws Exception {
        phone.fingerprintEnrolled(true);
        JSObject enrolled = call("NativeBiometricAuth", "isAvailable", "{}");
        assertTrue(enrolled.getBoolean("available"));
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, enrolled.getInt("status"));
        phone.fingerprintEnrolled(false);
        JSObject none = call("NativeBiometricAuth", "isAvailable", "{}");
        assertFalse(none.getBoolean("available"));
        // hasEnrolled must be false exactly when the unenrolled device reports NONE_ENROLLED or
        // NO_HARDWARE; for any other status it must be true.
        assertEquals(none.getInt("status") != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
            && none.getInt("status") != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, none.getBoolean("hasEnrolled"));
    }

    @Test
    public void promptResolvesOnSuccessNotOnAFailedTry() throws Exception {
        // A title of only a space still lets the prompt start.
        String id = phone.call("NativeBiometricAuth", "authenticate", new JSObject().put("title", " "));
        // A failed try leaves the prompt open, so the call must still be unanswered when the
        // success arrives.
        phone.fingerprint("fail", 0, null);
        assertNull(phone.answer(id));
        phone.fingerprint("success", 0, null);
        assertTrue(phone.answer(id).getBoolean("success"));
    }

    @Test
    public void promptErrorsMapToCancelledOrNot() throws Exception {
        String negative = phone.call("NativeBiometricAuth", "authenticate", new JSObject());
        // The negative button counts as a cancel; lockout is an error that is not a cancel, and
        // its message passes through unchanged.
        phone.fingerprint("error", BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "İptal");
        assertTrue(phone.answer(negative).getBoolean("cancelled"));
        String lockout = phone.call("NativeBiometricAuth", "authenticate", new JSObject());
        phone.fingerprint("error", BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Çok fazla deneme");
        JSObject out = phone.answer(lockout);
        assertFalse(out.getBoolean("cancelled"));
        assertEquals("Çok fazla deneme", out.getString("message"));
    }

    @Test
    public void cancelEndsTheRunningPromptAsCancelled() throws Exception {
        String id = phone.call("NativeBiometricAuth", "authenticate", new JSObject());
        // The cancel call's own answer is not checked; what matters is that the earlier
        // authenticate call ends.
        call("NativeBiometricAuth", "cancel", "{}");
        JSObject out = phone.answer(id);
        assertFalse(out.getBoolean("success"));
        assertTrue(out.getBoolean("cancelled"));
    }

    @Test
    public void speechAsksForTheMicrophoneAndSendsResults() throws Exception {
        assertTrue(call("NativeSpeechRecognition", "isAvailable", "{}").getBoolean("available"));
        String id = phone.call("NativeSpeechRecognition", "start", new JSObject().put("language", "tr-TR"));
        // Granting the microphone is what lets the pending start resolve.
        phone.consent(true);
        assertTrue(phone.answer(id).getBoolean("started"));
        // A second start while the first session runs is refused with recognizer-busy.
        assertTrue(call("NativeSpeechRecognition", "start", "{}").getString("code").equals("recognizer-busy"));
        phone.speech("partial", "merhaba");
        phone.speech("final", "merhaba dünya");
        assertTrue(saw("speechResult {\"transcript\":\"merhaba\",\"matches\":[\"merhaba\"],\"partial\":true}"));
        assertTrue(saw("speechResult {\"transcript\":\"merhaba dünya\",\"matches\":[\"merhaba dünya\"],\"partial\":false}"));
        assertTrue(saw("speechState {\"state\":\"ended\"}"));
        // The final result ended the session, and the microphone is already granted, so a fresh
        // start succeeds at once.
        assertTrue(call("NativeSpeechRecognition", "start", "{}").getBoolean("started"));
    }

    @Test
    public void speechRefusedMicrophoneRejects() throws Exception {
        String id = phone.call("NativeSpeechRecognition", "start", new JSObject());
        phone.consent(false);
        assertEquals("microphone-permission-denied", phone.answer(id).getString("code"));
    }

    @Test
    public void speechErrorsEndTheSessionWithTheirCodes() throws Exception {
        // The permission is granted up front, so each start runs without a consent step.
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Paired by index: native code 7 maps to no-match, 11 to server-disconnected, and 99,
        // which the plugin does not know, to unknown.
        int[] natives = {7, 11, 99};
        String[] codes = {"no-match", "server-disconnected", "unknown"};
        for (int i = 0; i < natives.length; i++) {
            // Each error must end its session, or this start in the next round would be refused as
            // busy.
            call("NativeSpeechRecognition", "start", "{}");
            phone.speech("error", String.valueOf(natives[i]));
            assertTrue(codes[i], saw("speechError {\"code\":\"" + codes[i] + "\",\"nativeCode\":" + natives[i] + "}"));
        }
    }
}
