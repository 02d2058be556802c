/*
 * Test-classpath stand-in for the camera device's frames: Robolectric's camera shadows open the
 * camera and configure the session, and this shadow of the session remembers the repeating
 * request's targets, so that deliverFrame() sends the picture set with FrameImageReader.setPicture
 * to them as YUV_420_888 images, as a running camera does.
 */
package com.lanmefen.ambilight.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(CameraCaptureSessionImpl.class)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
    private static final List<Surface> TARGETS = new ArrayList<>();

    /** Sends one frame of the picture to the repeating request's targets; false when none. */
    public static boolean deliverFrame() {
        boolean sent = false;
        for (Surface s : new ArrayList<>(TARGETS)) sent |= FrameImageReader.deliver(s);
        return sent;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws android.hardware.camera2.CameraAccessException {
        TARGETS.clear();
        TARGETS.addAll(request.getTargets());
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        TARGETS.clear();
        super.close();
    }
}
