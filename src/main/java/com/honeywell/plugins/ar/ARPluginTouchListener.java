package com.honeywell.plugins.ar;

import java.util.ArrayList;

/**
 * Plugin Touch Listener, sends list of Results when user touches the result
 */

@SuppressWarnings("unused")
public interface ARPluginTouchListener{

    /**
     * The list is raw-typed, so element types are not checked.
     */
    void onResultSelected(ArrayList resultsArrayList);

}
