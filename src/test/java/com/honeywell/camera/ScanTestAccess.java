package com.honeywell.camera;

import android.view.View;

/** ScanTest's preview-surface step, for tests in other packages. */
public final class ScanTestAccess {
    private ScanTestAccess() {
    }

    public static void surfaceAvailable(View root) {
        ScanTest.surfaceAvailable(root);
    }
}
