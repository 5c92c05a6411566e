// STAND-IN for the camera2 image stream of the phone's camera (a device): see the class comment.
package com.belvomex.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * STAND-IN for the camera's image stream, which Robolectric's shadows cannot fill with YUV frames:
 * a shadow of ImageReader that lets a run deliver one luminance frame to the listener the code
 * registered on its YUV reader (or a still picture to its JPEG reader), on the handler it
 * named, as the camera would. From there on it is
 * the project's own code that reads and decodes the frame.
 */
@Implements(ImageReader.class)
public class ShadowCameraImageReader extends ShadowImageReader {
    private static final List<ShadowCameraImageReader> listening = new ArrayList<>();

    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private final Deque<Image> frames = new ArrayDeque<>();

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        synchronized (listening) {
            listening.remove(this);
            if (listener != null) {
                listening.add(this);
            }
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (frames) {
            // Hands out the oldest queued frame and keeps the rest, whereas ImageReader's
            // acquireLatestImage returns the newest and drops older ones; the reader's maxImages
            // limit is not enforced here.
            return frames.poll();
        }
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (listening) {
            listening.remove(this);
        }
        super.close();
    }

    /**
     * Delivers a width x height luminance frame to the newest YUV reader that has a listener.
     *
     * @return false when no camera stream is open
     */
    public static boolean deliverFrame(byte[] luminance, int width, int height) {
        return deliver(ImageFormat.YUV_420_888, new Frame(luminance, width, height, ImageFormat.YUV_420_888));
    }

    /**
     * Delivers a still picture, JPEG bytes, to the newest JPEG reader that has a listener, as the
     * camera does after a still capture request.
     */
    public static boolean deliverStill(byte[] jpeg, int width, int height) {
        return deliver(ImageFormat.JPEG, new Frame(jpeg, width, height, ImageFormat.JPEG));
    }

    private static boolean deliver(int format, Image image) {
        ShadowCameraImageReader target = null;
        synchronized (listening) {
            for (ShadowCameraImageReader candidate : listening) {
                if (candidate.reader.getImageFormat() == format) {
                    target = candidate;
                }
            }
        }
        if (target == null) {
            return false;
        }
        synchronized (target.frames) {
            target.frames.add(image);
        }
        final ShadowCameraImageReader shadow = target;
        Runnable notify = () -> shadow.listener.onImageAvailable(shadow.reader);
        if (shadow.handler != null) {
            shadow.handler.post(notify);
        } else {
            notify.run();
        }
        return true;
    }

    /**
     * A YUV_420_888 image whose Y plane is the given frame, chroma flat grey; or a JPEG image whose
     * one plane holds the encoded picture.
     */
    static final class Frame extends Image {
        private final int width;
        private final int height;
        private final int format;
        private final Plane[] planes;

        Frame(byte[] bytes, int width, int height, int format) {
            this.width = width;
            this.height = height;
            this.format = format;
            if (format == ImageFormat.JPEG) {
                planes = new Plane[]{plane(bytes, 0, 0)};
            } else {
                byte[] chroma = new byte[(width / 2) * (height / 2)];
                java.util.Arrays.fill(chroma, (byte) 128);
                planes = new Plane[]{plane(bytes, width, 1), plane(chroma, width / 2, 1), plane(chroma, width / 2, 1)};
            }
        }

        private static Plane plane(byte[] bytes, int rowStride, int pixelStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            };
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // A new time on each call, whereas a camera Image keeps the one timestamp it was
            // captured with.
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
