/*
 * Test-classpath stand-in for the device's image producers (the screen projection and the
 * camera), which Robolectric does not have: a shadow of ImageReader whose images carry planes
 * built from a picture that a test sets, RGBA_8888 for the screen and YUV_420_888 for the camera.
 * deliver() hands a frame to the ImageReader behind a Surface through its own listener, as the
 * device does when a new buffer is queued.
 */
package com.lanmefen.ambilight.stubs;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class FrameImageReader extends ShadowImageReader {
    private static final Map<Surface, ImageReader> READERS = new IdentityHashMap<>();
    private static int picW = 1, picH = 1;
    private static int[] picArgb = {0xFF000000};

    @RealObject private ImageReader reader;

    /** The picture every frame shows, row by row, scaled to the reader's size. */
    public static void setPicture(int width, int height, int... argb) {
        picW = width;
        picH = height;
        picArgb = argb.clone();
    }

    /** Queues one frame into the reader that owns the surface and tells its listener. */
    public static boolean deliver(Surface surface) {
        ImageReader r;
        synchronized (READERS) { r = READERS.get(surface); }
        if (r == null) return false;
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(r)));
        return true;
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface s = super.nativeGetSurface();
        synchronized (READERS) { READERS.put(s, reader); }
        return s;
    }

    @Implementation
    protected Image acquireLatestImage() {
        // A fresh image of the picture on every call, even with no frame queued, whereas the real
        // ImageReader gives null when no new image is waiting.
        return new PictureImage(reader.getImageFormat(), reader.getWidth(), reader.getHeight());
    }

    private static int pixel(int x, int y, int w, int h) {
        return picArgb[(y * picH / h) * picW + x * picW / w];
    }

    private static final class PictureImage extends Image {
        private final int format, width, height;
        private final Plane[] planes;

        PictureImage(int format, int width, int height) {
            this.format = format;
            this.width = width;
            this.height = height;
            if (format == PixelFormat.RGBA_8888) {
                ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = pixel(x, y, width, height);
                        rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
                    }
                }
                planes = new Plane[]{new BufferPlane(rgba, width * 4, 4)};
            } else if (format == ImageFormat.YUV_420_888) {
                int cw = (width + 1) / 2, ch = (height + 1) / 2;
                ByteBuffer yb = ByteBuffer.allocate(width * height);
                ByteBuffer ub = ByteBuffer.allocate(cw * ch), vb = ByteBuffer.allocate(cw * ch);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = pixel(x, y, width, height);
                        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                        // Full-range BT.601, chroma from the top-left pixel of each 2x2 block.
                        yb.put(clamp(0.299f * r + 0.587f * g + 0.114f * b));
                        if (x % 2 == 0 && y % 2 == 0) {
                            ub.put(clamp(128 - 0.168736f * r - 0.331264f * g + 0.5f * b));
                            vb.put(clamp(128 + 0.5f * r - 0.418688f * g - 0.081312f * b));
                        }
                    }
                }
                planes = new Plane[]{new BufferPlane(yb, width, 1), new BufferPlane(ub, cw, 1), new BufferPlane(vb, cw, 1)};
            } else {
                throw new UnsupportedOperationException("format " + format);
            }
        }

        private static byte clamp(float v) {
            return (byte) Math.max(0, Math.min(255, Math.round(v)));
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The time of each call, not the frame's own timestamp as a real Image reports.
         */
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Does nothing here, whereas a real Image's close gives its buffer back to the reader so
         * more images can be acquired.
         */
        @Override public void close() {}
    }

    private static final class BufferPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        BufferPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            buffer.rewind();
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
