/*
 * Puts the zxing-android-embedded scanner view under this package's name and adds nothing to it.
 * Each constructor passes its arguments straight to the matching super constructor, so the view
 * can be inflated from XML with or without a style attribute.
 */
package com.belvomex.capture.socketcam.zxing.scanner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The C820 scanner view: zxing-android-embedded's camera preview with viewfinder.
 */
public class DecoratedBarcodeView extends com.journeyapps.barcodescanner.DecoratedBarcodeView {

    public DecoratedBarcodeView(Context context) {
        super(context);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
