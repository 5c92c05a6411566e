package com.belvomex.capture.socketcam.view;

import com.belvomex.capture.R;

import java.lang.ref.WeakReference;

/**
 * The SocketCam C860 scan screen: the C820 screen's lifecycle with the decoder SDK's view and
 * UIHandler.
 */
public class SocketCamC860Activity extends SocketCamC820Activity {

    /**
     * Only the layout and the handler differ. onCreate and the lifecycle forwarding are inherited
     * unchanged.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_socketcam_c860;
    }

    @Override
    protected UIHandler createUIHandler() {
        return new C860UIHandler(new WeakReference<>(this));
    }
}
