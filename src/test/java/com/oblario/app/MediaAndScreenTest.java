/*
 * Calls that finish at once go through call. Calls that wait on a system screen go through
 * phone.call, which returns an id. They are then settled with phone.consent or phone.pick, and
 * phone.answer(id) returns the result. Notifications are checked in the notification manager and
 * in the lines saw finds, which give id, channel, quoted title and text, icon and buttons.
 */
package com.oblario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The media notification and session, screen recording and the video picker. */
public class MediaAndScreenTest extends AppCase {

    @Test
    public void playingSessionPostsTheMediaNotificationAndItsButtonsReachThePage() throws Exception {
        // While isPlaying is true the second button is expected to read Duraklat; the paused
        // session in the next test shows Oynat in that place.
        call("NativeMediaSession", "updateSession",
            "{\"title\":\"Şarkı\",\"artist\":\"Sanatçı\",\"isPlaying\":true,\"duration\":200,\"position\":10}");
        assertTrue(saw("notification 9983 oblario-media-playback \"Şarkı\" \"Sanatçı\" icon=ic_stat_music_note buttons=[Önceki, Duraklat, Sonraki, Kapat]"));
        Notification posted = phone.notifications().getActiveNotifications()[0].getNotification();
        // The media notification must carry the foreground-service flag, and the checks below
        // expect clearing or stopping to take it down.
        assertTrue((posted.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        phone.tap(NativeMediaPlaybackService.NOTIFICATION_ID, "Sonraki");
        assertTrue(saw("mediaAction {\"action\":\"next\"}"));
        // The seek arrives in milliseconds and reaches the page in seconds: 90_500 / 1000 = 90.5.
        phone.mediaSeek(90_500);
        assertTrue(saw("mediaAction {\"action\":\"seek\",\"position\":90.5}"));

        call("NativeMediaSession", "clearSession", "{}");
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // Clearing the session removes the notification instead of leaving a stale one.
        assertTrue(saw("notification 9983 removed"));
    }

    @Test
    public void closeButtonStopsPlaybackAndTellsThePage() throws Exception {
        call("NativeMediaSession", "updateSession", "{\"title\":\"Şarkı\",\"isPlaying\":false}");
        // With no artist given, the text falls back to "OblaRio Medya".
        assertTrue(saw("\"Şarkı\" \"OblaRio Medya\" icon=ic_stat_music_note buttons=[Önceki, Oynat, Sonraki, Kapat]"));
        phone.tap(NativeMediaPlaybackService.NOTIFICATION_ID, "Kapat");
        assertTrue(saw("mediaAction {\"action\":\"stop\"}"));
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // Reloading after Kapat posts nothing, so the close button ends the session rather than
        // only hiding the notification.
        call("NativeMediaSession", "reloadNotification", "{}");
        assertEquals(0, phone.notifications().getActiveNotifications().length);
    }

    @Test
    public void screenRecordingStartsStopsWithTheFileAndCancelLeavesNone() throws Exception {
        // The start call waits for screen-capture consent, so its answer is only available after
        // phone.consent.
        String start = phone.call("NativeScreenRecorder", "start", new JSObject());
        phone.consent(true);
        assertTrue(phone.answer(start).getBoolean("started"));
        assertTrue(saw("notification 9984 oblario-screen-record"));
        // A second start while a recording runs is answered with this message instead of starting
        // another recording.
        assertEquals("Ekran kaydı zaten sürüyor", startAgain().getString("message"));

        JSObject stopped = call("NativeScreenRecorder", "stop", "{}");
        // stop reports the file's path, its mime and a size that must equal the file's length on
        // disk.
        File file = new File(stopped.getString("path"));
        assertEquals("video/mp4", stopped.getString("mime"));
        assertEquals(file.length(), stopped.getLong("size"));
        assertTrue(file.getName(), file.getName().endsWith(".mp4") && file.length() > 0);
        // Stopping also removes recording notification 9984.
        assertEquals(0, phone.notifications().getActiveNotifications().length);
        // stop with nothing recording is rejected.
        assertTrue(call("NativeScreenRecorder", "stop", "{}").getBoolean("rejected"));

        String again = phone.call("NativeScreenRecorder", "start", new JSObject());
        phone.consent(true);
        assertTrue(phone.answer(again).getBoolean("started"));
        // Both recordings live in the cache directory under the screen_record_ prefix. After
        // cancel only the stopped one remains, so cancel deletes the unfinished file.
        File cache = phone.app.getCacheDir();
        call("NativeScreenRecorder", "cancel", "{}");
        assertArrayEquals(new String[] {file.getName()}, cache.list((dir, name) -> name.startsWith("screen_record_")));
    }

    /**
     * Makes a full start attempt, consent included, and returns its answer; the test only uses it
     * while a recording is already running.
     */
    private JSObject startAgain() throws Exception {
        String id = phone.call("NativeScreenRecorder", "start", new JSObject());
        phone.consent(true);
        return phone.answer(id);
    }

    @Test
    public void refusedConsentRejectsAsCancelled() throws Exception {
        String id = phone.call("NativeScreenRecorder", "start", new JSObject());
        phone.consent(false);
        assertEquals("cancelled", phone.answer(id).getString("code"));
    }

    @Test
    public void pickedVideoIsCopiedToTheCacheWithADataUrl() throws Exception {
        File video = folder.newFile("clip.mp4");
        // These eight bytes give the data URL checked below. Two whole 3-byte groups become eight
        // base64 characters, and the last two bytes become three more plus one "=", twelve in all.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String id = phone.call("NativeScreenRecorder", "pickVideo", new JSObject());
        phone.pick(video);
        JSObject picked = phone.answer(id);
        assertEquals("video/mp4", picked.getString("mime"));
        // The picked video is copied byte for byte to the returned path.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(picked.getString("path")).toPath()));
        assertEquals("data:video/mp4;base64,AAAAGGZ0eXA=", picked.getString("dataUrl"));
        // call returns null because this second pick stays pending until the picker answers;
        // phone.cancel then rejects it with code cancelled and the message checked below.
        assertNull(call("NativeScreenRecorder", "pickVideo", "{}"));
        phone.cancel();
        assertTrue(saw("rejected NativeScreenRecorder.pickVideo {\"message\":\"Video seçimi iptal edildi\",\"code\":\"cancelled\""));
    }
}
