/*
 * Mirrors the device screen into a small virtual display through MediaProjection and, on a
 * dedicated worker thread, hands rate-limited RGBA frames to an AmbiCore instance that streams
 * them to the ESP32 LEDs. An ACTION_START intent carrying a granted projection result
 * first promotes the service to the foreground and then calls startCapture, which builds the
 * worker thread, ImageReader and virtual display, sets AmbiCore.screenSyncRunning and notifies the
 * static AmbiCore.listener. ACTION_STOP, a null intent, the projection's own onStop and onDestroy
 * all end in stopCaptureInternal. That method sends a yield packet and closes UDP on the worker,
 * then releases the capture resources and reports the stop to the listener.
 */
package com.lanmefen.ambilight;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenSyncService extends Service {
    public static final String ACTION_START = "com.exampletech.ambilight.START_SCREEN";
    public static final String ACTION_STOP = "com.exampletech.ambilight.STOP_SCREEN";
    
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_DATA = "data_intent";

    private static final String CHANNEL_ID = "ambilight_sync_ch";
    private static final int NOTIF_ID = 701;

    /**
     * Capture resources are created in startCapture and nulled one by one in stopCaptureInternal,
     * so a null field means that piece is already released or was never built.
     */
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread workerThread;
    private Handler workerHandler;
    
    private final AmbiCore core = new AmbiCore();
    /**
     * Timestamp of the last frame passed to the core; only the image listener, running on the
     * worker thread, reads and writes it.
     */
    private long lastFrameMs = 0;

    /**
     * Fires when the system ends the projection, so the service tears down and stops itself
     * instead of staying foreground with no capture.
     */
    private final MediaProjection.Callback projCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stopCaptureInternal();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart of the service) is handled like an explicit stop, so capture
        // never resumes without a fresh user grant.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopCaptureInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any action other than start or stop falls through and returns without changing state.
        if (ACTION_START.equals(intent.getAction())) {
            int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
            Intent data = intent.getParcelableExtra(EXTRA_DATA);
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The foreground notification is posted before the projection is obtained, since
                // recent Android versions require a running foreground service when a media
                // projection is created.
                startForegroundPromoted();
                startCapture(resultCode, data);
            } else {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private void startForegroundPromoted() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Ambilight Screen Sync", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Streams local screen edge colors over Wi-Fi to your ESP32 LEDs");
            nm.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite one with the other.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, piFlags);

        Intent stopIntent = new Intent(this, ScreenSyncService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, piFlags);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ExampleTech Ambilight Syncing")
                .setContentText("On-device edge colors -> " + AmbiCore.CFG.espIp)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(openPendingIntent)
                .addAction(new Notification.Action.Builder(null, "Stop Sync", stopPendingIntent).build())
                .setOngoing(true);

        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    private void startCapture(int resultCode, Intent data) {
        // Tears down any earlier session first, so a repeated start never leaks a second display
        // or thread.
        stopCaptureInternal();
        
        MediaProjectionManager projManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projManager == null) return;
        
        projection = projManager.getMediaProjection(resultCode, data);
        if (projection == null) return;

        workerThread = new HandlerThread("AmbiScreenSync");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        
        core.resetState();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            // Fallback metrics used only when no default display is available.
            dm.widthPixels = 1080;
            dm.heightPixels = 1920;
            dm.densityDpi = 320;
        }

        // Scale the capture so its longer side is at most 320 px, keeping the aspect ratio
        int width = 320;
        // Example: on a 1080x1920 portrait screen the height comes out as 568, so the branch below
        // swaps to height 320 and width max(180, 1080/1920*320=180) = 180, giving a 180x320
        // capture. Neither side drops below 180.
        int height = Math.max(180, (int) ((float) dm.heightPixels / Math.max(1, dm.widthPixels) * width));
        if (width < height) {
            height = 320;
            width = Math.max(180, (int) ((float) dm.widthPixels / Math.max(1, dm.heightPixels) * height));
        }

        projection.registerCallback(projCallback, workerHandler);

        // Keeps up to two buffers; acquireLatestImage below drops older queued frames so only the
        // newest is processed.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            Image img = null;
            try {
                img = reader.acquireLatestImage();
                if (img == null) return;
                
                long nowMs = System.currentTimeMillis();
                // Example: targetFps 30 gives a 33 ms budget; any setting below 10 is treated as
                // 10, so the budget never exceeds 100 ms and a zero setting cannot divide by zero.
                long budgetMs = 1000 / Math.max(10, AmbiCore.CFG.targetFps);
                
                if (nowMs - lastFrameMs >= budgetMs) {
                    lastFrameMs = nowMs;
                    core.processRgbaImage(img);
                }
            } catch (Exception ignored) {
            } finally {
                // Every acquired image is closed even when it is skipped or processing throws,
                // otherwise the reader runs out of buffers and stops delivering frames.
                if (img != null) img.close();
            }
        }, workerHandler);

        virtualDisplay = projection.createVirtualDisplay(
                "ExampleAmbilightDisplay",
                width, height, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, workerHandler
        );

        AmbiCore.screenSyncRunning = true;
        if (AmbiCore.listener != null) {
            AmbiCore.listener.onSyncStateChanged(true, "Screen Sync", AmbiCore.CFG.espIp);
        }
    }

    private void stopCaptureInternal() {
        AmbiCore.screenSyncRunning = false;
        
        if (workerHandler != null) {
            // Posting to the worker queues the yield and close behind any frame still being
            // processed; quitSafely below still runs that already-queued message before the looper
            // ends.
            workerHandler.post(() -> {
                core.sendYieldPacket(); // Instruct ESP32 to resume built-in effects
                core.closeUdp();
            });
        } else {
            // Without a worker thread, a separate thread does the network work so it stays off the
            // calling thread.
            new Thread(() -> {
                core.sendYieldPacket();
                core.closeUdp();
            }).start();
        }

        try { if (virtualDisplay != null) { virtualDisplay.release(); virtualDisplay = null; } } catch (Exception ignored) {}
        try { if (imageReader != null) { imageReader.close(); imageReader = null; } } catch (Exception ignored) {}
        try { if (projection != null) { projection.unregisterCallback(projCallback); projection.stop(); projection = null; } } catch (Exception ignored) {}
        try { if (workerThread != null) { workerThread.quitSafely(); workerThread = null; } } catch (Exception ignored) {}

        if (AmbiCore.listener != null) {
            AmbiCore.listener.onSyncStateChanged(false, "Stopped", "ESP32 returned to Ambient");
        }
    }

    @Override
    public void onDestroy() {
        stopCaptureInternal();
        super.onDestroy();
    }
}
