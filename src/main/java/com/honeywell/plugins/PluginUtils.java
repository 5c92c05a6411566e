/*
 * Static helpers shared by plugins: loading a drawable by name from the app package, mapping
 * barcode corner points between camera image and view coordinates for four rotations, reading the
 * camera display orientation, and giving feedback with a beep, a vibration or a red crosshair. The
 * beep player and the crosshair paint are created on first use and then kept in static fields, so
 * every later call reuses the same objects.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.camera.CameraController;
import com.honeywell.barcode.ResourceUtils;
import com.honeywell.misc.HSMLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PluginUtils {

    private static Paint crosshairPaint = null;
    /**
     * Created on the first successful playBeep and reused by every later call.
     */
    private static MediaPlayer beepPlayer = null;

    public static Bitmap loadDrawable(Context ctx, String id) {
        return PluginUtils.loadResourceBitmap(ctx, "drawable", id);
    }

    private static Bitmap loadResourceBitmap(Context ctx, String type, String id) {
        Bitmap bitmap;
        try {
            // Builds an android.resource URI of package, type and name, so a resource is found by
            // name; a missing one throws FileNotFoundException and the method returns null.
            Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + type + "/" + id);
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            try {
                // decodeStream returns null when the data is not a decodable image; the stream is
                // closed either way.
                bitmap = BitmapFactory.decodeStream(in, null, null);
            } finally {
                PluginUtils.closeStream(in);
            }
            return bitmap;
        } catch(FileNotFoundException e) {
            HSMLog.e(e);
        }
        return null;
    }

    /**
     * Scales an image point into view coordinates for rotations 0, 90, 180 and 270; any other
     * value returns (0, 0). For 90 and 270 the axes swap, so image y scaled by image height gives
     * view x. Example, 640x480 image, 480x640 view, rotation 90, p = (0, 0): x = 0 / 480 * 480 =
     * 0, y = (640 - 0) / 640 * 640 = 640. Float results are truncated toward zero.
     */
    public static Point rotatePoint(Point p, int originalImageWidth, int originalImageHeight, int viewWidth, int viewHeight, int rotation) {
        Point point = new Point();
        if (rotation == 0) {
            point.x = (int) ((p.x / ((float)originalImageWidth)) * viewWidth);
            point.y = (int) ((p.y / ((float)originalImageHeight)) * viewHeight);
        } else if (rotation == 90) {
            point.x = (int) (((p.y ) / ((float)originalImageHeight)) * viewWidth);
            point.y = (int) (((originalImageWidth - p.x) / ((float)originalImageWidth)) * viewHeight);
        } else if (rotation == 180) {
            point.x = (int) ((((originalImageWidth - p.x)) / ((float)originalImageWidth)) * viewWidth);
            point.y = (int) ((((originalImageHeight - p.y)) / ((float)originalImageHeight)) * viewHeight);
        } else if (rotation == 270) {
            point.x = (int) (((originalImageHeight - p.y) / ((float)originalImageHeight)) * viewWidth);
            point.y = (int) (((p.x) / ((float)originalImageWidth)) * viewHeight);
        }

        return point;
    }
    /**
     * View size comes before image size here, the reverse of rotatePoint. Rotations 0 and 180
     * match rotatePoint, while 90 and 270 use rotatePoint's 270 and 90 formulas. Example, 640x480
     * image, 1080x1440 view, rotation 90, p = (160, 120): x = (480 - 120) / 480 * 1080 = 810, y =
     * 160 / 640 * 1440 = 360.
     */
    public static Point rotatePointInverse(Point p, int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight, int rotation) {
        Point point = new Point();
        if (rotation == 0) {
            point.x = (int) ((p.x / ((float)originalImageWidth)) * viewWidth);
            point.y = (int) ((p.y / ((float)originalImageHeight)) * viewHeight);
        } else if (rotation == 90) {
            point.x = (int) (((originalImageHeight - p.y) / ((float)originalImageHeight)) * viewWidth);
            point.y = (int) ((p.x / ((float)originalImageWidth)) * viewHeight);
        } else if (rotation == 180) {
            point.x = (int) ((((originalImageWidth - p.x)) / ((float)originalImageWidth)) * viewWidth);
            point.y = (int) ((((originalImageHeight - p.y)) / ((float)originalImageHeight)) * viewHeight);
        } else if (rotation == 270) {
            point.x = (int) (((p.y ) / ((float)originalImageHeight)) * viewWidth);
            point.y = (int) ((((originalImageWidth - p.x)) / ((float)originalImageWidth)) * viewHeight);
        }

        return point;
    }

    public static int getCameraRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int degrees = 0;
        // Converts the Surface rotation constant to degrees, leaving 0 for any other value, and
        // returns what CameraController's getDisplayOrientation makes of those degrees.
        switch (display.getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return CameraController.getInstance(context).getDisplayOrientation(degrees);
    }

    public static void playBeep(Context context) {
        try {
            if (beepPlayer == null) {
                // The raw hsm_beep resource is found by name; if MediaPlayer.create returns null,
                // setLooping throws, the error is logged, and creation is tried again on the next
                // call.
                beepPlayer = MediaPlayer.create(context, ResourceUtils.getResourceId(context, "raw", "hsm_beep"));
                beepPlayer.setLooping(false);
            }

            // A beep still playing is rewound, so the new beep starts from the beginning instead
            // of being dropped.
            if (beepPlayer.isPlaying()) {
                beepPlayer.pause();
                beepPlayer.seekTo(0);
            }

            beepPlayer.start();

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public static void drawCrosshair(Canvas canvas, int x, int y, int width) {
        // Built once and shared by every call of this overload: solid red, 5 px stroke, blurred
        // edge.
        if(crosshairPaint == null) {
            crosshairPaint = new Paint();
            crosshairPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            crosshairPaint.setColor(Color.RED);
            crosshairPaint.setStrokeWidth(5);
            crosshairPaint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));
        }
        PluginUtils.drawCrosshair(canvas, x, y, width, crosshairPaint);
    }

    /**
     * Draws two lines of length 2 * width crossing at (x, y); e.g. x = 100, y = 50, width = 20
     * spans x 80 to 120 and y 30 to 70.
     */
    public static void drawCrosshair(Canvas canvas, int x, int y, int width, Paint paint) {
        // draw crosshair
        canvas.drawLine(x - width, y, x + width, y, paint);
        canvas.drawLine(x, y - width, x, y + width, paint);
    }


    /**
     * Accepts null; a close failure is logged and not rethrown.
     */
    public static void closeStream(InputStream in) {
        try{
            if(in != null) in.close();
        } catch(IOException e) {HSMLog.e(e);}
    }

    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assert v != null;
        try {
            // API 26 and later use VibrationEffect, older releases the millisecond overload; both
            // vibrate for 200 ms, and any exception is swallowed without logging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(200);
            }
        } catch(Exception e) {}
    }

}
