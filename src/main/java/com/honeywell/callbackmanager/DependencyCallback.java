package com.honeywell.callbackmanager;

import com.honeywell.barcode.HSMDecodeResult;

/**
 * Base for callbacks that receive decode results with the image they came from. Each instance
 * carries one callback type, which the manager uses to pick the method to call.
 */
public abstract class DependencyCallback {

    public enum CallbackType {
        TEMPLATEOCR
    }

    private CallbackType mCallbackType = CallbackType.TEMPLATEOCR;

    public CallbackType getCallbackInType(){
        return this.mCallbackType;
    }

    protected void setCallbackType(CallbackType callback){
        this.mCallbackType = callback;
    }

    /*
     * Invoked for the callback type set with setCallbackType.
     * The callback type is TEMPLATEOCR by default.
     * Subclasses can override this method.
     */

    protected void swiftCallback(HSMDecodeResult[] result, byte[] img, int imgW, int imgH){  }
}
