package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;

/**
 * The plugin HSMDecoder registers for its result listeners: it draws the aimer and overlay text,
 * and on a decode gives the feedback that is enabled (sound, vibration), hands the results to the
 * listeners and signals that the scan has its result.
 */
public class DefaultDecodePlugin extends DecodeBasePlugin {

    public DefaultDecodePlugin(Context context) {
        super(context);
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        super.onDecode(results);
        beepIfSoundEnabled();
        vibrateIfEnabled();
        for (PluginResultListener listener : getResultListeners()) {
            ((DecodeResultListener) listener).onHSMDecodeResult(results);
        }
        finish();
    }
}
