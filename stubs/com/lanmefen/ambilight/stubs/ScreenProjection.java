/*
 * Test-classpath stand-in for the device's screen projection, which Robolectric does not grant:
 * MediaProjectionManager gives a projection for a granted consent result, the projection takes
 * the virtual display's Surface, deliverFrame() sends the picture set with
 * FrameImageReader.setPicture into it, and end() ends the projection through its callbacks, as
 * the system does.
 */
package com.lanmefen.ambilight.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenProjection {
    private static Surface surface;
    private static final Map<MediaProjection.Callback, Handler> CALLBACKS = new LinkedHashMap<>();

    private ScreenProjection() {}

    /** Sends one frame of the picture into the projected display; false when none is shown. */
    public static boolean deliverFrame() {
        return surface != null && FrameImageReader.deliver(surface);
    }

    /** Ends the projection as the system does, telling every registered callback. */
    public static void end() {
        surface = null;
        for (Map.Entry<MediaProjection.Callback, Handler> e : new LinkedHashMap<>(CALLBACKS).entrySet()) {
            if (e.getValue() != null) e.getValue().post(e.getKey()::onStop);
            else e.getKey().onStop();
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            CALLBACKS.clear();
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {}

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            CALLBACKS.put(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            CALLBACKS.remove(callback);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface target, VirtualDisplay.Callback callback, Handler handler) {
            surface = target;
            return null;
        }

        @Implementation
        protected void stop() {
            surface = null;
        }
    }
}
