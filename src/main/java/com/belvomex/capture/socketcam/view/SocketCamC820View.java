package com.belvomex.capture.socketcam.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

/**
 * The SocketCam C820 scanner view.
 */
public class SocketCamC820View extends DecoratedBarcodeView {

    public SocketCamC820View(Context context) {
        super(context);
    }

    public SocketCamC820View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes only the barcode formats whose data source is enabled on the device.
     */
    public void setupDecoderForDeviceHandle(int deviceHandle) {
        setDecoderFactory(new DefaultDecoderFactory(
                CaptureEngineC820.getInstance().getSupportedBarcodeFormats(deviceHandle)));
    }
}
