/*
 * Nothing is written while recording; stop alone writes a 44-byte file whose data box holds width,
 * height, frame rate and duration instead of video.
 */
package com.oblario.stubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's hardware video encoder: Robolectric's MediaRecorder keeps the settings
 * but writes nothing, so on stop this writes the output file the app asked for, an MP4 header box
 * followed by a data box that records the frame size and how long the recording ran.
 */
@Implements(MediaRecorder.class)
public class ScreenEncoder extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        byte[] brand = "ftypisom".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer file = ByteBuffer.allocate(44);
        file.putInt(16).put(brand).putInt(0x200);
        file.putInt(28).put("mdat".getBytes(StandardCharsets.US_ASCII))
            .putInt(getVideoWidth()).putInt(getVideoHeight()).putInt(getVideoFrameRate())
            .putLong(System.currentTimeMillis() - startedAt);
        try (FileOutputStream output = new FileOutputStream(getOutputPath())) {
            output.write(file.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
