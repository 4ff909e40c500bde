/*
 * Any non-null data with RESULT_OK yields a projection here, whereas MediaProjectionManager needs
 * the projection binder that the consent dialog puts in its result.
 */
package com.oblario.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's screen capture service, which Robolectric lacks: a granted consent
 * (RESULT_OK with the dialog's data) gets a MediaProjection whose virtual displays Robolectric's
 * display manager creates; anything else gets none, as on a phone.
 */
@Implements(MediaProjectionManager.class)
public class ScreenCaptureConsent {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        Binder token = new Binder();
        IMediaProjection session = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (method.getName().equals("asBinder")) return token;
                if (type == boolean.class) return true;
                if (type == int.class || type == long.class) return type == int.class ? (Object) 0 : (Object) 0L;
                return null;
            });
        return new MediaProjection(RuntimeEnvironment.getApplication(), session);
    }
}
