/*
 * A FrameLayout base for plugins that keeps a duplicate-free list of result listeners and a plugin
 * type that starts as DEFAULT. It offers empty lifecycle hooks (onStart, onStop, onImage,
 * onDecode, onDecodeFailed) for subclasses to override. signalResultFound waits on a background
 * task, then calls PluginManager.notifyResultFound through finish; dispose runs onDestroy, which
 * clears the listeners.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.List;

public abstract class SwiftPlugin extends FrameLayout {
    private List<PluginResultListener> resultListeners;
    private PluginType mPluginType;

    public SwiftPlugin(Context context) {
        super(context);
        this.resultListeners = new ArrayList<>();
        this.mPluginType = PluginType.DEFAULT;
        // A ViewGroup skips onDraw by default, so this is needed for subclasses' onDraw to run.
        this.setWillNotDraw(false);
    }

    /**
     * contains uses equals, so adding the same listener twice keeps a single entry.
     */
    public final void addResultListener(PluginResultListener listener) {
        if (!this.resultListeners.contains(listener)) {
            this.resultListeners.add(listener);
        }

    }

    public final void dispose() {

        this.onDestroy();
    }

    protected final void finish() {
        PluginManager.notifyResultFound();
    }

    public PluginType getPlugInType() {
        return this.mPluginType;
    }

    /**
     * Returns the internal list itself, so changes a caller makes affect this plugin's listeners.
     */
    public final List<PluginResultListener> getResultListeners() {
        return this.resultListeners;
    }

    protected void onDecode(HSMDecodeResult[] result) {
    }

    protected void onDecodeFailed() {
    }

    protected void onDestroy() {
        this.resultListeners.clear();
    }

    protected void onImage(byte[] data, int width, int height) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public final void removeResultListener(PluginResultListener listener) {
        this.resultListeners.remove(listener);
    }

    /**
     * The wait runs on the AsyncTask's worker thread, so finish is called off the UI thread.
     * Example: 500 calls finish about half a second later.
     */
    protected final void signalResultFound(final int msToWait) {
        DelayedFinishTask task = new DelayedFinishTask();
        task.execute(msToWait);
    }

    protected void setPluginType(PluginType type) {
        this.mPluginType = type;
    }

    public enum PluginType {
        DEFAULT,
        AR,
        PANAROMIC,
        WINDOWING_TARGETING,
        AR_STOCK,
        AR_PRICELABEL,
        ADVOCR
    }

    private class DelayedFinishTask extends AsyncTask<Integer, Void, Void> {
        protected Void doInBackground(Integer... milliseconds) {
            try {
                Thread.sleep(milliseconds[0]);
                SwiftPlugin.this.finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
