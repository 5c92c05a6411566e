package com.honeywell.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

// Takes a full-resolution picture and decodes it
public class CameraCapture {

    static Context context;

    /**
     * This buffer is handed to the camera as a callback buffer; its size is 2592*1944 bytes.
     */
    static byte[] rawBuffer = new byte[2592 * 1944];

    static {
        // raw-buffer variant of the picture callback; built but not used
        new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {

                Toast.makeText(context, "On RAW length = " + (data == null ? "null" : data.length), Toast.LENGTH_SHORT).show();

                // decodeImage reads rawBuffer as 2528 by 1856 with stride 2528, which fits inside
                // the allocated buffer.
                HSMDecodeResult[] results = DecodeManager.getInstance(context).decodeImage(rawBuffer, 2528, 1856, 2528);

                if (results.length > 0)
                    PluginManager.notifyDecode(results);

                else PluginManager.notifyDecodeFailed();
                CameraController.getInstance(context).startPreview();

            }
        };
    }

    static Camera.PictureCallback bmpCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Toast.makeText(context, "On BMP length = " + bitmap.getByteCount() + " " + bitmap.getWidth() + "," + bitmap.getHeight() , Toast.LENGTH_LONG).show();

            // The pixel copy assumes 4 bytes per pixel, in the order red, green, blue and alpha; the
            // loop below reads bytes 0 to 2 of each pixel.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(byteBuffer);

            byte[] byteArray = byteBuffer.array();

            byte[] grayscale = new byte[bitmap.getWidth() * bitmap.getHeight()];

            // one gray byte per 4-byte pixel
            for (int rgb = 0, elem =0; elem < grayscale.length ; rgb += 4, elem++){

                // Weights 0.2126, 0.7152 and 0.0722 sum to 1. The bytes are read unsigned.
                int intensity = (int)((byteArray[rgb] & 0xFF) * 0.2126 + (byteArray[rgb + 1] & 0xFF) * 0.7152 + (byteArray[rgb + 2] & 0xFF) * 0.0722);

                grayscale[elem] = (byte)intensity;

            }

            // Stride equals width because the grayscale array is packed.
            HSMDecodeResult[] results = DecodeManager.getInstance(context).decodeImage(grayscale, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());

            if (results.length > 0)
                PluginManager.notifyDecode(results);

            else PluginManager.notifyDecodeFailed();

            // takePicture stops the preview, so it is restarted once decoding is done.
            CameraController.getInstance(context).startPreview();

        }
    };

    public static void capturePicture(Context c) {

        context = c;

        // Read the current settings
        Camera.Parameters params = CameraController.getInstance(context).getCamera().getParameters();

        // setZoom throws above the camera's maximum zoom, so 15 is capped at that maximum.
        params.setZoom(Math.min(15, params.getMaxZoom()));

        // Set zoom.
        CameraController.getInstance(context).getCamera().setParameters(params);

        CameraController.getInstance(context).getCamera().addCallbackBuffer(rawBuffer);
        // Only the JPEG callback is given, so bmpCallback gets compressed data and decodes it to a
        // Bitmap first.
        CameraController.getInstance(context).getCamera().takePicture(null, null,  bmpCallback);

    }


}
