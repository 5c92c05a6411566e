package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.honeywell.camera.CameraController;
import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;

/**
 * Hosts the camera preview and the plugin container, and rebuilds both whenever a plugin is added
 * or removed.
 */
public class HSMDecodeComponent extends FrameLayout implements PluginListener {

    private FrameLayout.LayoutParams layoutParams;

    private Context context;
    private CameraController cameraManager;
    private DecodeManager decodeManager = null;

    public HSMDecodeComponent(Context context) {
        super(context);
        initialize(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Order matters: the preview is added first and the plugin container second, so the container
     * draws above the preview.
     */
    private void rebuildViews() {
        // clear views...
        removeAllViews();

        // tell camera manager to build the preview
        cameraManager = CameraController.getInstance(context);
        cameraManager.addPreviewView(this, layoutParams);

        // tell plugin manager to build the plugin container
        FrameLayout pluginContainer = PluginManager.attachContainer(context.getApplicationContext());
        addView(pluginContainer, layoutParams);
    }

    /**
     * In the layout editor only a placeholder is shown, and cameraManager is set only outside edit
     * mode. The decoder always gets the application context so the singleton does not keep the
     * activity.
     */
    private void initialize(Context context) {
        if (isInEditMode()) {
            TextView text = new TextView(context);
            text.setText("HSM Decode Component");
            text.setTextColor(Color.RED);
            addView(text);
            setBackgroundColor(Color.LTGRAY);
        } else {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.context = context;
            PluginManager.addListener(this);
            rebuildViews();
        }

        decodeManager = DecodeManager.getInstance(context.getApplicationContext());
        decodeManager.setResultsEnabled(false);
    }

    public void dispose() {
        PluginManager.removeListener(this);
        cameraManager.stopPreviewView();
    }

    public void enableScanning(Boolean enable) {
        cameraManager.enableScanning(enable);

    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before removeAllViews so that plugin callbacks do not rebuild
        // views during teardown.
        PluginManager.removeListener(this);
        cameraManager.stopPreviewView();
        removeAllViews();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPluginAdded(SwiftPlugin plugin) {
        rebuildViews();
    }

    @Override
    public void onPluginRemoved(SwiftPlugin plugin) {
        removeView(plugin);
        rebuildViews();
    }

    @Override
    public void onPluginResultFound() {

    }

    /**
     * Every change of freeze mode also turns results off.
     */
    public void setFreezeMode(boolean freeze)
    {
        decodeManager = DecodeManager.getInstance(context.getApplicationContext());
        decodeManager.setFrozen(freeze);
        decodeManager.setResultsEnabled(false);
    }
}
