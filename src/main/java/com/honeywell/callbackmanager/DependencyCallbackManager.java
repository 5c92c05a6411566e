package com.honeywell.callbackmanager;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DependencyCallbackManager {

    /**
     * Synchronized list, so add, remove and contains can each be called from any thread; iteration
     * still has to hold the list's lock.
     */
    private static List<DependencyCallback> loadedCallbacks = Collections.synchronizedList(new ArrayList<>());

    public static void addCallback(DependencyCallback callback) {
        try {
            // contains uses equals, so an instance already in the list, or one equal to it, is not
            // added a second time.
            if (!loadedCallbacks.contains(callback)) // to avoid duplication
                loadedCallbacks.add(callback);
        }catch (Exception e){
            HSMLog.e(e);
        }
    }

    public static void removeCallback(DependencyCallback callback) {
        try {
            loadedCallbacks.remove(callback);
        }catch (Exception e){
            HSMLog.e(e);
        }
    }

    public static void swiftCallback(HSMDecodeResult[] results, byte[] img, int imgW, int imgH){
        try {
            // Holding the list's lock while it is copied keeps add and remove from changing it
            // mid-copy; the loop runs over the copy, so a callback may remove itself. Callbacks
            // run on the caller's thread.
            synchronized (loadedCallbacks) {
                for (DependencyCallback callback : new ArrayList<>(loadedCallbacks)) {
                    switch (callback.getCallbackInType()) {
                        case TEMPLATEOCR:
                                    callback.swiftCallback(results, img, imgW, imgH);

                            break;
                    }
                }
            }
        }catch (Exception e){
            HSMLog.e(e);
        }
    }
}
