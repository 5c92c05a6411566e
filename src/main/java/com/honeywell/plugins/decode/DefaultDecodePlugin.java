package com.honeywell.plugins.decode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;

import java.util.ArrayList;

/**
 * The plugin HSMDecoder registers for its result listeners: it draws the aimer and overlay text,
 * and on a decode gives the feedback that is enabled (sound, vibration), hands the results to the
 * listeners and signals that the scan has its result, on the main thread, since the listeners
 * are screens.
 */
public class DefaultDecodePlugin extends DecodeBasePlugin {

    public DefaultDecodePlugin(Context context) {
        super(context);
    }

    /**
     * Posts to the main looper, whichever thread onDecode runs on.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    protected void onDecode(final HSMDecodeResult[] results) {
        // The base handling runs first, on the calling thread. Feedback, listeners and finish run
        // later, on the main thread.
        super.onDecode(results);
        mainThread.post(() -> {
            beepIfSoundEnabled();
            vibrateIfEnabled();
            // a copy: a listener may remove itself when it has its result
            for (PluginResultListener listener : new ArrayList<>(getResultListeners())) {
                ((DecodeResultListener) listener).onHSMDecodeResult(results);
            }
            // Runs only after every listener has had the results.
            finish();
        });
    }
}
