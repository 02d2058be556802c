/*
 * Turns screen captures, camera frames or microphone audio into colors for a strip of RGB LEDs and
 * streams each result as one UDP datagram to a controller. Video frames are first downsampled into
 * a fixed 160x90 RGB grid. analyzeAndSend then detects black bars, averages bands along the edges
 * of the grid into one color per LED in strip order, and applies vibrance, gamma, bias floor and
 * brightness. Audio buffers skip the grid and build colors from loudness envelopes. Every frame
 * then goes through emitFrameAndTelemetry, which blends it with the previous frame, sends it and
 * throttles listener updates. Settings live in the shared static CFG, while per-instance state is
 * unsynchronized, so one instance should be fed from one thread at a time.
 */
package com.lanmefen.ambilight;

import android.graphics.Color;
import android.media.Image;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

public final class AmbiCore {

    public interface TelemetryListener {
        /**
         * Called from the frame thread at most once per 85 ms; the four percentages are the
         * current crop of each side relative to the grid, and ledRgb is a private copy of the
         * frame just sent.
         */
        void onFrameTelemetry(int fps, int topPct, int bottomPct, int leftPct, int rightPct, byte[] ledRgb);
        void onSyncStateChanged(boolean running, String mode, String status);
    }

    public static final int AT_UDP_PORT   = 19446;
    public static final int DISC_UDP_PORT = 21325;
    /**
     * Every captured image is resampled to this 160x90 grid, so all bar scans and edge averaging
     * work in grid cells, not source pixels.
     */
    public static final int SAMPLE_W      = 160;
    public static final int SAMPLE_H      = 90;

    /* ── live-tunable config ───────────────────────────────────────────────── */
    public static final class Config {
        public volatile String  espIp       = "ambilight.local";
        public volatile int     topCount    = 36;
        public volatile int     bottomCount = 36;
        public volatile int     leftCount   = 24;
        public volatile int     rightCount  = 24;
        /**
         * Only the low two bits are used: 0 starts the strip on the left side, 1 on the top, 2 on
         * the right and 3 on the bottom.
         */
        public volatile int     startCorner = 0;
        /**
         * 0 keeps perimeter order; any other value writes the strip from its last slot backwards.
         */
        public volatile int     direction   = 0;
        /**
         * Percent; in the screen and camera paths only values below 100 dim the output, while the
         * music path multiplies the HSV value by it.
         */
        public volatile int     brightness  = 100;
        public volatile int     vibrancePct = 135;
        /**
         * Percent of frame blending with the previous frame; 0 disables it, and even 100 keeps 10%
         * of the new frame.
         */
        public volatile int     smoothPct   = 42;
        /**
         * Minimum red level after gamma; green and blue floors are derived from it at 72% and 40%.
         */
        public volatile int     biasFloor   = 4;
        /**
         * Depth of each sampled edge band as a percent of the cropped picture's height (left/right
         * bands use its width).
         */
        public volatile int     edgeDepthPct = 14;
        public volatile int     targetFps   = 40;
        /**
         * 2 disables cropping, 3 forces a fixed top/bottom crop, 1 auto-detects only top/bottom
         * bars, any other value auto-detects all four sides.
         */
        public volatile int     barMode     = 0;
        /**
         * Luma level on a 0..255 scale that a scan line's 92nd-percentile brightness must exceed
         * to count as picture rather than bar.
         */
        public volatile int     barThresh   = 14;
        /**
         * Only 90, 180 and 270 rotate the camera sampling; any other value leaves it unrotated.
         */
        public volatile int     camRotate   = 90;
        /**
         * Percent trimmed from each of top and bottom (camCropLr: left and right) before camera
         * sampling.
         */
        public volatile int     camCropTb   = 0;
        public volatile int     camCropLr   = 0;
        public volatile int     musicStyle  = 0;
        public volatile int     musicGainX10 = 16;   // x10 scale: 16 = gain 1.6
        /**
         * Selects the alternate packet layout and port in sendUdpFrame instead of the 'A','T','L'
         * header.
         */
        public volatile boolean wledMode    = false;
        /** Host used when espIp is blank, and the second discovery target. */
        public volatile String  fallbackIp  = "192.168.4.1";
        /** Discovery's broadcast address. */
        public volatile String  broadcastIp = "255.255.255.255";
    }

    /**
     * Shared by every instance and thread; each field is volatile, so a frame sees the latest
     * value of each field it reads, but different fields may come from different updates.
     */
    public static final Config CFG = new Config();

    public static volatile TelemetryListener listener      = null;
    public static volatile boolean           screenSyncRunning = false;
    public static volatile boolean           cameraSyncRunning = false;
    public static volatile boolean           musicSyncRunning  = false;

    /* ── pipeline buffers ──────────────────────────────────────────────────── */
    private final byte[] gridRgb = new byte[SAMPLE_W * SAMPLE_H * 3];
    /**
     * Gamma 2.1 curve applied after vibrance, e.g. input 128 becomes about 60, darkening mid-tones
     * while keeping 0 and 255 fixed.
     */
    private final int[]  gammaLut = new int[256];
    {
        for (int i = 0; i < 256; i++) {
            gammaLut[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, 2.1));
        }
    }
    /**
     * Holds the very array last sent, not a copy, so every caller of emitFrameAndTelemetry must
     * pass a freshly allocated array.
     */
    private byte[] prevLeds = null;
    
    // Auto black-bar crop: percentile-luma row/col scans + debounced crop
    private int cropTop = 0, cropBot = 0, cropLeft = 0, cropRight = 0;
    /**
     * Candidate bar sizes that must stay within 2 cells for streak frames before the crop adopts
     * them.
     */
    private int candTop = 0, candBot = 0, candLeft = 0, candRight = 0, streak = 0;
    /**
     * Scratch buffer for percentile scans, sized to the grid width; a scan must never cover more
     * than 160 cells.
     */
    private final int[] scanTmp = new int[SAMPLE_W];

    /* ── music synthetic state ─────────────────────────────────────────────── */
    private float audioEnergy = 0f;   // fast envelope (overall)
    private float audioBass   = 0f;   // low-pass envelope (bass)
    private float prevLow     = 0f;   // low-pass filter state
    /**
     * Grows by 0.09 per audio buffer and drives hue rotation and alternation in the music styles.
     */
    private float musicPhase  = 0;

    /* ── udp ──────────────────────────────────────────────────────────────── */
    private DatagramSocket udpSock;
    private InetAddress    cachedAddr;
    /**
     * Empty string forces ensureSocket to resolve the host again.
     */
    private String         cachedHost = "";

    /* ── frame telemetry ──────────────────────────────────────────────────── */
    private long   fpsWinStart = 0;
    private int    fpsCounter  = 0;
    private int    currentFps  = 0;
    private long   lastUiEmit  = 0;

    /* ── public lifecycle helpers ─────────────────────────────────────────── */

    public void resetState() {
        // With no previous frame, the next frame is sent unblended; crop returns to none until
        // bars are detected again.
        prevLeds        = null;
        cropTop = cropBot = cropLeft = cropRight = 0;
        candTop = candBot = candLeft = candRight = 0;
        streak          = 0;
        audioEnergy     = 0f;
        audioBass       = 0f;
        prevLow         = 0f;
        // Starts the FPS window at reset so the first reported rate covers a full second from now.
        fpsWinStart     = System.currentTimeMillis();
        fpsCounter      = 0;
        currentFps      = 0;
    }

    public void closeUdp() {
        try {
            if (udpSock != null) { udpSock.close(); udpSock = null; }
        } catch (Exception ignored) {}
        // Dropping the cached address makes the next send resolve CFG.espIp again, picking up a
        // changed host.
        cachedAddr = null;
        cachedHost = "";
    }

    /**
     * Sends the four bytes 'A','T','X',0 to the controller's frame port; any resolution or send
     * failure is silently ignored.
     */
    public void sendYieldPacket() {
        try {
            ensureSocket();
            byte[] pkt = {'A','T','X',0};
            if (cachedAddr != null)
                udpSock.send(new DatagramPacket(pkt, pkt.length, cachedAddr, AT_UDP_PORT));
        } catch (Exception ignored) {}
    }

    /* ── image processing ─────────────────────────────────────────────────── */

    public void processRgbaImage(Image image) {
        final int iw = image.getWidth(), ih = image.getHeight();
        if (iw <= 0 || ih <= 0) return;
        // Only the first plane is read, and each pixel is taken as R,G,B at byte offsets 0..2 of
        // its pixel stride.
        final Image.Plane pl = image.getPlanes()[0];
        final ByteBuffer buf = pl.getBuffer();
        final int pxStride  = pl.getPixelStride();
        final int rowStride = pl.getRowStride();
        for (int y = 0; y < SAMPLE_H; y++) {
            // Nearest-neighbor sampling: for a 1920x1080 image, grid row 89 reads source row 1068
            // and grid column 159 reads source column 1908.
            final int sy      = Math.min(ih - 1, y * ih / SAMPLE_H);
            final int srcRow  = sy * rowStride;
            for (int x = 0; x < SAMPLE_W; x++) {
                final int sx  = Math.min(iw - 1, x * iw / SAMPLE_W);
                final int idx = srcRow + sx * pxStride;
                final int d   = (y * SAMPLE_W + x) * 3;
                gridRgb[d]   = buf.get(idx);      // R (RGBA)
                gridRgb[d+1] = buf.get(idx + 1);  // G
                gridRgb[d+2] = buf.get(idx + 2);  // B
            }
        }
        analyzeAndSend();
    }

    /**
     * Samples a three-plane YUV frame into the grid, applying the camera crop and rotation to
     * normalized coordinates before converting each sample to RGB.
     */
    public void processYuvImage(Image image) {
        final int iw = image.getWidth(), ih = image.getHeight();
        if (iw <= 0 || ih <= 0) return;
        final Image.Plane[] ps = image.getPlanes();
        final ByteBuffer yBuf = ps[0].getBuffer();
        final ByteBuffer uBuf = ps[1].getBuffer();
        final ByteBuffer vBuf = ps[2].getBuffer();
        final int yRs = ps[0].getRowStride(),  yPs = ps[0].getPixelStride();
        final int uRs = ps[1].getRowStride(),  uPs = ps[1].getPixelStride();
        final int vRs = ps[2].getRowStride(),  vPs = ps[2].getPixelStride();
        
        // Read once so the whole frame uses one consistent crop and rotation even if the settings
        // change mid-frame.
        final int rotate = CFG.camRotate;
        final int cropTb = CFG.camCropTb;
        final int cropLr = CFG.camCropLr;
        
        for (int y = 0; y < SAMPLE_H; y++) {
            float yf = (float)y / SAMPLE_H;
            // Maps the row into the uncropped band, e.g. camCropTb 10 makes row 0 read 0.10 of the
            // height and row 89 about 0.89.
            yf = cropTb / 100f + yf * (1.0f - 2.0f * cropTb / 100f);
            
            for (int x = 0; x < SAMPLE_W; x++) {
                float xf = (float)x / SAMPLE_W;
                xf = cropLr / 100f + xf * (1.0f - 2.0f * cropLr / 100f);
                
                float fx = xf, fy = yf;
                
                // Rotates the sampling point rather than the image; at 90 degrees grid x walks
                // down source y and grid y walks along source x.
                if (rotate == 90) {
                    fx = yf; fy = 1.0f - xf;
                } else if (rotate == 180) {
                    fx = 1.0f - xf; fy = 1.0f - yf;
                } else if (rotate == 270) {
                    fx = 1.0f - yf; fy = xf;
                }
                
                // Scales by size minus one so 1.0 lands on the last pixel; the clamps keep
                // negative crop results inside the image.
                int sx  = Math.max(0, Math.min(iw - 1, (int)(fx * (iw - 1))));
                int sy  = Math.max(0, Math.min(ih - 1, (int)(fy * (ih - 1))));
                int yv  = yBuf.get(sy * yRs + sx * yPs) & 0xFF;
                // Chroma planes are indexed at half resolution in both axes, so each U/V sample
                // covers a 2x2 block of luma.
                int uv  = (uBuf.get((sy >> 1) * uRs + (sx >> 1) * uPs) & 0xFF) - 128;
                int vv  = (vBuf.get((sy >> 1) * vRs + (sx >> 1) * vPs) & 0xFF) - 128;
                final int d = (y * SAMPLE_W + x) * 3;
                // Full-range BT.601 YUV to RGB, e.g. Y=100 with V offset 50 gives red 170, clamped
                // to 0..255 before narrowing to a byte.
                gridRgb[d]   = (byte)Math.max(0, Math.min(255, (int)(yv + 1.402f * vv)));
                gridRgb[d+1] = (byte)Math.max(0, Math.min(255, (int)(yv - 0.344136f * uv - 0.714136f * vv)));
                gridRgb[d+2] = (byte)Math.max(0, Math.min(255, (int)(yv + 1.772f * uv)));
            }
        }
        analyzeAndSend();
    }

    /**
     * Builds one synthetic LED frame per audio buffer; count is the number of valid samples at the
     * start of pcm, and zero or negative produces no frame.
     */
    public void processAudioSamples(short[] pcm, int count) {
        if (count <= 0) return;
        float gain = CFG.musicGainX10 / 10f;
        double sum = 0, sumLow = 0;
        // One-pole low-pass filter carried across buffers, so bass energy continues smoothly
        // between calls.
        float low = prevLow;
        for (int i = 0; i < count; i++) {
            // Normalizes 16-bit PCM to about -1..1 before squaring.
            float s    = pcm[i] / 32768f;
            sum       += s * s;
            low        = low * 0.88f + s * 0.12f;
            sumLow    += low * low;
        }
        prevLow  = low;
        
        // Sensitivity boost
        float rms     = (float)Math.sqrt(sum    / count) * gain * 3.2f;
        // E.g. gain 1.6 and a full-band RMS of 0.1 give rms 0.512; both envelopes below rise
        // instantly to a louder level and otherwise decay by 0.65 or 0.6 per buffer, capped at 1.
        float rmsLow  = (float)Math.sqrt(sumLow / count) * gain * 5.0f;
        
        // Overall smoothed rise
        audioEnergy   = Math.min(1f, Math.max(audioEnergy * 0.65f, rms));
        // Crisp bass reaction
        audioBass     = Math.min(1f, Math.max(audioBass   * 0.6f,  rmsLow));
        
        musicPhase += 0.09f;

        int topN = CFG.topCount, botN = CFG.bottomCount;
        int lftN = CFG.leftCount, rgtN = CFG.rightCount;
        int total = Math.max(1, topN + botN + lftN + rgtN);
        // A new array each call is required because emitFrameAndTelemetry keeps it as prevLeds.
        byte[] led = new byte[total * 3];
        // Patterns repeat over half the strip; with 120 LEDs, half is 60 and energy 0.5 gives
        // litHalf (int)(60 × 0.58) = 34.
        int half  = Math.max(1, total / 2);
        // Energy controls how many pixels are lit (build-up effect)
        int litHalf = (int)(half * Math.min(1f, audioEnergy * 0.92f + 0.12f));
        float[] hsv = new float[3];
        for (int i = 0; i < total; i++) {
            // Style 1 measures distance from the middle of each half so lighting spreads outward
            // from its center; other styles count from the start of each half.
            int d = CFG.musicStyle == 1 ? Math.abs(i % half - half / 2) : (i % half);
            boolean lit = d <= litHalf;
            
            if (CFG.musicStyle == 0) {
                // Prism: rainbow hue rotating along the strip, energy controls brightness
                hsv[0] = ((musicPhase * 22f) + i * 360f / total) % 360f;
                hsv[1] = 0.92f;
                hsv[2] = Math.min(1f, 0.10f + (lit ? audioEnergy * 0.90f : audioBass * 0.08f));
            } else if (CFG.musicStyle == 1) {
                // Pulse: hue and brightness driven by bass
                hsv[0] = (15f + 210f * (1f - audioBass)) % 360f;
                hsv[1] = 0.95f;
                hsv[2] = Math.min(1f, lit ? 0.25f + audioBass * 0.95f : 0.04f);
            } else if (CFG.musicStyle == 2) {
                // Alternates two hues in blocks of six LEDs, swapping them each time musicPhase ×
                // 4 crosses an integer.
                hsv[0] = (((int)(musicPhase * 4f) + (i / 6)) % 2 == 0) ? 190f : 300f;
                hsv[1] = 0.92f;
                hsv[2] = Math.min(1f, 0.08f + audioEnergy * 0.92f);
            } else {
                // Keeps hue swinging about 12..32 degrees with a sine wave travelling along the
                // strip, brightness following bass.
                hsv[0] = 22f + 10f * (float)Math.sin(musicPhase * 3.0 + i * 0.3);
                hsv[1] = 0.88f;
                hsv[2] = Math.min(1f, 0.15f + audioBass * 0.85f);
            }
            // Brightness scales the HSV value here because this path bypasses writeEnhancedPixel,
            // so no vibrance, gamma or bias floor is applied.
            hsv[2] *= CFG.brightness / 100f;
            int c = Color.HSVToColor(hsv);
            led[i*3]   = (byte)Color.red(c);
            led[i*3+1] = (byte)Color.green(c);
            led[i*3+2] = (byte)Color.blue(c);
        }
        // Bar sizes are reported as zero since audio frames have no picture.
        emitFrameAndTelemetry(led, 0, 0, 0, 0);
    }

    /* ── core send path ───────────────────────────────────────────────────── */

    private void analyzeAndSend() {
        // The crop is updated before sampling so this frame's edges already reflect any accepted
        // bar change.
        updateBlackBars();
        byte[] colors = samplePerimeter(cropTop, cropBot, cropLeft, cropRight);
        emitFrameAndTelemetry(colors, cropTop, cropBot, cropLeft, cropRight);
    }

    private void emitFrameAndTelemetry(byte[] colors, int bTop, int bBot, int bLeft, int bRight) {
        // Smooth slider: manual smoothing using prevLeds
        if (prevLeds != null && prevLeds.length == colors.length && CFG.smoothPct > 0) {
            // E.g. smoothPct 42 gives sm 0.622: old 200 and new 100 blend to 138; blending is
            // skipped when the LED count changed since the last frame.
            float sm = 1.0f - (CFG.smoothPct / 100.0f) * 0.90f;
            float inv = 1.0f - sm;
            for (int i = 0; i < colors.length; i++) {
                int now = colors[i] & 0xFF;
                int old = prevLeds[i] & 0xFF;
                colors[i] = (byte)Math.round(old * inv + now * sm);
            }
        }
        // The blended array becomes the next frame's history and is sent as-is.
        prevLeds = colors;
        sendUdpFrame(colors);
        
        fpsCounter++;
        long now = System.currentTimeMillis();
        if (fpsWinStart == 0) fpsWinStart = now;
        // currentFps holds the frame count of the last full one-second window, so it lags by up to
        // a second.
        if (now - fpsWinStart >= 1000) { currentFps = fpsCounter; fpsCounter = 0; fpsWinStart = now; }
        
        // Limits listener calls to about 12 per second regardless of frame rate.
        if (now - lastUiEmit >= 85 && listener != null) {
            lastUiEmit = now;
            // Bar sizes become percentages of the grid, e.g. 12 rows of 90 reports 13; colors are
            // copied so the listener cannot alter prevLeds.
            listener.onFrameTelemetry(currentFps,
                Math.round(bTop  * 100f / SAMPLE_H), Math.round(bBot * 100f / SAMPLE_H),
                Math.round(bLeft * 100f / SAMPLE_W), Math.round(bRight * 100f / SAMPLE_W),
                Arrays.copyOf(colors, colors.length));
        }
    }

    /* ── percentile-luma scan lines ───────────────────────────────────────── */

    private int rowLumaP92(int y, int x0, int x1) {
        // Offset of the first cell of grid row y; x0..x1 is half-open.
        final int base = y * SAMPLE_W * 3;
        int n = 0;
        for (int x = x0; x < x1; x++) {
            final int i = base + x * 3;
            // Integer luma with weights 77/150/29 summing to 256, so >>8 keeps the result in
            // 0..255.
            scanTmp[n++] = (77 * (gridRgb[i] & 0xFF) + 150 * (gridRgb[i+1] & 0xFF) + 29 * (gridRgb[i+2] & 0xFF)) >> 8;
        }
        if (n == 0) return 0;
        Arrays.sort(scanTmp, 0, n);
        // With the 128 cells of a bar scan, index 117 is read, so a row counts as bar only if
        // fewer than about 8% of its cells exceed the threshold.
        final int idx = Math.min(n - 1, (int)(n * 0.92f));
        return scanTmp[idx];
    }

    /**
     * Column counterpart of rowLumaP92 over grid rows y0..y1, half-open, using the same 92nd
     * percentile.
     */
    private int colLumaP92(int x, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            final int i = (y * SAMPLE_W + x) * 3;
            scanTmp[n++] = (77 * (gridRgb[i] & 0xFF) + 150 * (gridRgb[i+1] & 0xFF) + 29 * (gridRgb[i+2] & 0xFF)) >> 8;
        }
        if (n == 0) return 0;
        Arrays.sort(scanTmp, 0, n);
        return scanTmp[Math.min(n - 1, (int)(n * 0.92f))];
    }

    private void updateBlackBars() {
        // Mode 2 clears any detected crop immediately.
        if (CFG.barMode == 2) {
            cropRight = cropLeft = cropBot = cropTop = 0; return;
        }
        if (CFG.barMode == 3) {
            // Fixed letterbox crop: 90 / 8 rounds to 11 rows at top and bottom.
            cropTop = cropBot = Math.round(SAMPLE_H / 8f);
            cropRight = cropLeft = 0; return;
        }
        final int t = CFG.barThresh;
        int topRows = 0, botRows = 0;
        // Counts dark rows inward from each edge, at most 26, ignoring the outer 16 columns each
        // side so side bars or logos do not stop the scan.
        for (int y = 0;       y < 26; y++) { if (rowLumaP92(y, 16, 144) > t) break; topRows++; }
        for (int y = SAMPLE_H - 1; y >= SAMPLE_H - 26; y--) { if (rowLumaP92(y, 16, 144) > t) break; botRows++; }

        int leftCols = 0, rightCols = 0;
        if (CFG.barMode != 1) {
            // Side scans reach at most 46 columns and skip the outer 9 rows at top and bottom.
            for (int x = 0;      x < 46; x++) { if (colLumaP92(x, 9, 81) > t) break; leftCols++; }
            for (int x = SAMPLE_W - 1; x >= SAMPLE_W - 46; x--) { if (colLumaP92(x, 9, 81) > t) break; rightCols++; }
        }
        final int vSum = SAMPLE_H - topRows - botRows, hSum = SAMPLE_W - leftCols - rightCols;
        if (vSum < 37 || hSum < 67) return;

        // Fast expand
        if (topRows   < cropTop)   cropTop   = topRows;
        // A smaller detected bar means more picture, so the crop shrinks at once to avoid cutting
        // off content.
        if (botRows   < cropBot)   cropBot   = botRows;
        if (leftCols  < cropLeft)  cropLeft  = leftCols;
        if (rightCols < cropRight) cropRight = rightCols;
        
        // Debounce shrink: adopt a candidate after 14 stable frames
        if (Math.abs(topRows - candTop) <= 2 && Math.abs(botRows - candBot) <= 2
                && Math.abs(leftCols - candLeft) <= 2 && Math.abs(rightCols - candRight) <= 2) {
            // Each frame within 2 cells on every side of the candidate extends the streak; any
            // larger jump restarts it with the new values as candidate.
            streak++;
        } else {
            candTop = topRows; candBot = botRows; candLeft = leftCols; candRight = rightCols; streak = 1;
        }
        // E.g. a letterbox of 12 rows appearing is adopted on the 14th matching frame, and while
        // it stays stable the crop follows each new reading.
        if (streak >= 14) {
            cropTop   = topRows;
            cropBot   = botRows;
            cropLeft  = leftCols;
            cropRight = rightCols;
        }
    }

    /* ── perimeter sampler ────────────────────────────────────────────────── */

    private void avgRegion(int y0, int y1, int x0, int x1, int[] out) {
        // Clamping guarantees at least one row and column, so even an inverted or off-grid region
        // averages a real cell.
        y0 = Math.max(0, Math.min(SAMPLE_H - 1, y0));
        y1 = Math.max(y0 + 1, Math.min(SAMPLE_H, y1));
        x0 = Math.max(0, Math.min(SAMPLE_W - 1, x0));
        x1 = Math.max(x0 + 1, Math.min(SAMPLE_W, x1));
        int r = 0, g = 0, b = 0, count = 0;
        for (int y = y0; y < y1; y++) {
            final int base = y * SAMPLE_W * 3;
            for (int x = x0; x < x1; x++) {
                final int i = base + x * 3;
                r += gridRgb[i] & 0xFF;
                g += gridRgb[i+1] & 0xFF;
                b += gridRgb[i+2] & 0xFF;
                count++;
            }
        }
        // Averages truncate toward zero, e.g. sums 5 over 2 cells give 2.
        if (count == 0) count = 1;
        out[0] = r / count;
        out[1] = g / count;
        out[2] = b / count;
    }

    /**
     * Returns one RGB triple per configured LED, averaging a band of depth edgeDepthPct along each
     * side of the uncropped picture area and ordering them around the screen.
     */
    private byte[] samplePerimeter(int bTop, int bBot, int bLft, int bRgt) {
        // Keeps the picture area at least 4 cells tall and wide even if bars overlap.
        final int zBot = Math.max(bTop + 4, SAMPLE_H - bBot);
        final int zRgt = Math.max(bLft + 4, SAMPLE_W - bRgt);
        final int zH   = zBot - bTop;
        final int zW   = zRgt - bLft;
        // E.g. edgeDepthPct 14 on an uncropped 90x160 picture gives bands 13 rows deep at top and
        // bottom and 22 columns deep at the sides, never less than 2.
        final int depV = Math.max(2, Math.round(CFG.edgeDepthPct * zH / 100f));
        final int depH = Math.max(2, Math.round(CFG.edgeDepthPct * zW / 100f));

        final int topN = Math.max(0, CFG.topCount);
        final int botN = Math.max(0, CFG.bottomCount);
        final int lftN = Math.max(0, CFG.leftCount);
        final int rgtN = Math.max(0, CFG.rightCount);
        // With all counts zero the result is still one black LED, since the array always has at
        // least three bytes.
        final int total = Math.max(1, topN + botN + lftN + rgtN);
        final int[] topS = new int[topN * 3], botS = new int[botN * 3];
        final int[] lftS = new int[lftN * 3], rgtS = new int[rgtN * 3];
        final int[] rgb  = new int[3];

        // Top segments run left to right; with 36 LEDs over 160 columns, integer division makes
        // them 4 or 5 columns wide.
        for (int i = 0; i < topN; i++) { avgRegion(bTop, bTop + depV, bLft + i * zW / Math.max(1, topN), bLft + (i + 1) * zW / Math.max(1, topN), rgb); System.arraycopy(rgb, 0, topS, i * 3, 3); }
        // Bottom segments run right to left so the strip continues around the screen from the top.
        for (int i = 0; i < botN; i++) { avgRegion(zBot - depV, zBot, zRgt - (i + 1) * zW / Math.max(1, botN), zRgt - i * zW / Math.max(1, botN), rgb); System.arraycopy(rgb, 0, botS, i * 3, 3); }
        // Left segments run bottom to top, right segments top to bottom, making the order left,
        // top, right, bottom go clockwise around the screen.
        for (int i = 0; i < lftN; i++) { avgRegion(zBot - (i + 1) * zH / Math.max(1, lftN), zBot - i * zH / Math.max(1, lftN), bLft, bLft + depH, rgb); System.arraycopy(rgb, 0, lftS, i * 3, 3); }
        for (int i = 0; i < rgtN; i++) { avgRegion(bTop + i * zH / Math.max(1, rgtN), bTop + (i + 1) * zH / Math.max(1, rgtN), zRgt - depH, zRgt, rgb); System.arraycopy(rgb, 0, rgtS, i * 3, 3); }

        // Side order starting from startCorner 0: left, top, right, bottom
        final int[] tallies = {lftN, topN, rgtN, botN};
        // With default counts and startCorner 0, strip slots 0-23 are left, 24-59 top, 60-83
        // right, 84-119 bottom.
        final int[][] sides = {lftS, topS, rgtS, botS};
        final byte[] out = new byte[total * 3];
        int write = 0;
        for (int s = 0; s < 4; s++) {
            // Rotates the starting side, e.g. startCorner 1 gives top, right, bottom, left.
            final int sideIdx = (CFG.startCorner + s) & 3;
            final int len     = tallies[sideIdx];
            final int[] src   = sides[sideIdx];
            for (int i = 0; i < len && write < total; i++, write++) {
                // Reverse direction writes the first sample of the first side into the last slot.
                final int slot = CFG.direction == 0 ? write : (total - 1 - write);
                final int d    = slot * 3;
                writeEnhancedPixel(out, d, src[i*3], src[i*3+1], src[i*3+2]);
            }
        }
        return out;
    }

    /* ── vibrance/gamma/bias/brightness ────────────────────────────────────── */

    private void writeEnhancedPixel(byte[] out, int d, int r, int g, int b) {
        final float vib = CFG.vibrancePct / 100f;
        // Pushes each channel away from the channel mean, e.g. 1.35 turns (200,100,60) into
        // (228,93,39); skipped within 2% of neutral.
        if (Math.abs(vib - 1f) > 0.02f) {
            float lum = (r + g + b) / 3f;
            r = Math.max(0, Math.min(255, Math.round(lum + (r - lum) * vib)));
            g = Math.max(0, Math.min(255, Math.round(lum + (g - lum) * vib)));
            b = Math.max(0, Math.min(255, Math.round(lum + (b - lum) * vib)));
        }
        // Inputs are always 0..255 here, as averages of bytes or clamped vibrance results, so
        // lookup indices stay in range.
        r = gammaLut[r]; g = gammaLut[g]; b = gammaLut[b];

        // Bias floor: warm minimum glow
        int bf = CFG.biasFloor;
        // Applied after gamma, so the floor is in output levels, e.g. 4 gives at least (4,2,1).
        if (bf > 0) {
            r = Math.max(r, bf);
            g = Math.max(g, bf * 72 / 100);
            b = Math.max(b, bf * 40 / 100);
        }

        int br = CFG.brightness;
        // Only dims; values above 100 are ignored here.
        if (br < 100) {
            r = r * br / 100; g = g * br / 100; b = b * br / 100;
        }
        out[d]   = (byte)r; out[d+1] = (byte)g; out[d+2] = (byte)b;
    }

    /* ── network ──────────────────────────────────────────────────────────── */

    private void ensureSocket() throws Exception {
        // Recreates the socket if closeUdp or an error closed it.
        if (udpSock == null || udpSock.isClosed()) udpSock = new DatagramSocket();
        final String ip = (CFG.espIp != null ? CFG.espIp.trim() : "");
        // A blank or missing host falls back to CFG.fallbackIp.
        final String host = ip.isEmpty() ? CFG.fallbackIp : ip;
        // Resolves only when the host string changes, since name lookup can block the frame
        // thread.
        if (!host.equals(cachedHost) || cachedAddr == null) {
            cachedAddr = InetAddress.getByName(host);
            cachedHost = host;
        }
    }

    private void sendUdpFrame(byte[] data) {
        try {
            ensureSocket();
            final int count = data.length / 3;
            final byte[] pkt;
            final int port;
            // Alternate layout: two header bytes of 2 followed by raw RGB, sent to its own port.
            if (CFG.wledMode) {
                pkt  = new byte[2 + data.length];
                pkt[0] = 2; pkt[1] = 2;
                System.arraycopy(data, 0, pkt, 2, data.length);
                port = 21324;
            } else {
                pkt  = new byte[6 + data.length];
                pkt[0] = 'A'; pkt[1] = 'T'; pkt[2] = 'L'; pkt[3] = 0x01;
                // Default layout: 'A','T','L',1 then the LED count big-endian, e.g. 120 LEDs
                // become 0x00,0x78, then RGB triples.
                pkt[4] = (byte)((count >> 8) & 0xFF);
                pkt[5] = (byte)(count & 0xFF);
                System.arraycopy(data, 0, pkt, 6, data.length);
                port = AT_UDP_PORT;
            }
            // Any failure, including resolution inside ensureSocket, drops this frame silently and
            // the next frame retries.
            udpSock.send(new DatagramPacket(pkt, pkt.length, cachedAddr, port));
        } catch (Exception ignored) {}
    }

    /* ── discovery + json helpers ─────────────────────────────────────────── */

    public static JSONObject discoverController() {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.setBroadcast(true);
            // receive below waits at most 1.3 s, after which the exception path returns null.
            ds.setSoTimeout(1300);
            byte[] q = "AT_AMBI_WHO".getBytes("US-ASCII");
            // Queries go both to the broadcast address and to the fallback address; a
            // failed send to either is ignored.
            String[] targets = {CFG.broadcastIp, CFG.fallbackIp};
            for (String t : targets) {
                try { ds.send(new DatagramPacket(q, q.length, InetAddress.getByName(t), DISC_UDP_PORT)); }
                catch (Exception ignored) {}
            }
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Only the first reply is used.
            ds.receive(p);
            String body = new String(p.getData(), 0, p.getLength(), "UTF-8");
            JSONObject o = new JSONObject(body);
            // Fills in the reply's sender address when the JSON carries no usable ip.
            if (!o.has("ip") || o.optString("ip").isEmpty()) o.put("ip", p.getAddress().getHostAddress());
            return o;
        } catch (Exception e) { return null; }
        finally { if (ds != null) ds.close(); }
    }

    public static JSONObject httpJson(String host, String path, String bodyJson) {
        HttpURLConnection c = null;
        try {
            // A null or blank host falls back to CFG.fallbackIp.
            String h = host == null || host.trim().isEmpty() ? CFG.fallbackIp : host.trim();
            c = (HttpURLConnection) new URL("http://" + h + path).openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(1500);
            // A body switches the request to a JSON POST; otherwise it is a GET.
            if (bodyJson != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                os.write(bodyJson.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            // HttpURLConnection throws here on error status codes, so those also yield null.
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            // Lines are joined without separators, which JSON parsing tolerates.
            return new JSONObject(sb.toString());
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    public static void applyConfigJson(JSONObject o) {
        if (o == null) return;
        // A missing or empty ip leaves the configured host unchanged.
        if (o.has("ip") && !o.optString("ip").isEmpty()) CFG.espIp = o.optString("ip");
        if (o.has("topCount"))    CFG.topCount    = ledCount(o, "topCount",    CFG.topCount);
        if (o.has("bottomCount")) CFG.bottomCount = ledCount(o, "bottomCount", CFG.bottomCount);
        if (o.has("leftCount"))   CFG.leftCount   = ledCount(o, "leftCount",   CFG.leftCount);
        if (o.has("rightCount"))  CFG.rightCount  = ledCount(o, "rightCount",  CFG.rightCount);
        // Not range-checked: samplePerimeter uses only the low two bits of startCorner and treats
        // any nonzero direction as reversed.
        if (o.has("startCorner")) CFG.startCorner = o.optInt("startCorner", CFG.startCorner);
        if (o.has("direction"))   CFG.direction   = o.optInt("direction",   CFG.direction);
    }

    // LED counts are carried in the 16-bit count field of the frame header
    private static int ledCount(JSONObject o, String key, int current) {
        // E.g. 70000 becomes 65535 and -5 becomes 0; a non-numeric value keeps the current count.
        return Math.max(0, Math.min(0xFFFF, o.optInt(key, current)));
    }
}
