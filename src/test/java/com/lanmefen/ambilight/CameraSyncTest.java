package com.lanmefen.ambilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.lanmefen.ambilight.stubs.CameraStandIn;
import com.lanmefen.ambilight.stubs.FrameImageReader;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameImageReader.class, CameraStandIn.class})
public class CameraSyncTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /** One camera frame of the picture, as it reaches the controller. */
    private static String frame(DatagramSocket esp) throws Exception {
        Thread.sleep(2); // past the 1 ms frame budget of targetFps 1000
        assertTrue(CameraStandIn.deliverFrame());
        return Lan.letters(Lan.receive(esp, Lan.ATL), 6);
    }

    @Test
    public void cameraFramesReachTheControllerRotatedAndCroppedUntilPressedAgain() throws Exception {
        Lan.reset();
        Lan.smallPlainStrip();
        AmbiCore.CFG.camRotate = 0;
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        FrameImageReader.setPicture(1, 2, RED, BLUE);
        try (DatagramSocket esp = Lan.listen(AmbiCore.AT_UDP_PORT)) {
            Lan.click(a, "Camera");
            assertTrue(AmbiCore.cameraSyncRunning);
            assertTrue(Lan.await(() -> Lan.shows(a, "Camera Sync")));
            // The first frame comes once the camera has opened and its repeating request runs.
            assertTrue(Lan.await(CameraStandIn::deliverFrame));
            assertEquals("BRRRRRRBBBBB", Lan.letters(Lan.receive(esp, Lan.ATL), 6));

            AmbiCore.CFG.camRotate = 180;
            assertEquals("RBBBBBBRRRRR", frame(esp));

            AmbiCore.CFG.camRotate = 0;
            FrameImageReader.setPicture(1, 4, GREEN, RED, RED, GREEN);
            assertEquals('G', frame(esp).charAt(2));
            AmbiCore.CFG.camCropTb = 25;
            assertEquals('R', frame(esp).charAt(2));

            Lan.click(a, "Camera");
            assertArrayEquals(Lan.ATX, Lan.receive(esp, Lan.ATX));
            assertFalse(AmbiCore.cameraSyncRunning);
            assertTrue(Lan.await(() -> Lan.shows(a, "Stopped")));
        }
    }
}
