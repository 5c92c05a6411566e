package com.honeywell.camera3;

import android.util.Size;

import java.util.Comparator;

public class SizeComparator implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        // Orders sizes by area. Width and height are multiplied as long so large sizes cannot
        // overflow int, and signum brings the difference back into int range.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
