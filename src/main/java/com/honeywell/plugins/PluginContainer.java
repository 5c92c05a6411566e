/*
 * A FrameLayout with willNotDraw turned off so its own onDraw runs, hosting the plugin views.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

public class PluginContainer extends FrameLayout{

    public PluginContainer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

}
