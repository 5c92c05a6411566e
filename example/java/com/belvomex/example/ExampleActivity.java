/*
 * Records each Capture event it is handed as one line of text in the received list, which another
 * thread can read while events arrive. The connection and device state handlers are sticky, so on
 * registration they also get the last such event posted earlier.
 */
package com.belvomex.example;

import android.app.Activity;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.android.events.ConnectionStateEvent;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceStateEvent;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's screen: while it is resumed Capture registers it on its bus, and it writes down every
 * event it receives.
 */
public class ExampleActivity extends Activity {
    /**
     * Copy-on-write, so the test thread can stream or iterate the list while handlers append to it
     * from the posting thread.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();

    @Subscribe(sticky = true)
    public void onConnectionState(ConnectionStateEvent event) {
        received.add("connection " + event.getState() + " handle " + event.getClient().getHandle());
    }

    @Subscribe(sticky = true)
    public void onDeviceState(DeviceStateEvent event) {
        received.add("device " + event.getDevice().getDeviceName() + " " + event.getState());
    }

    @Subscribe
    public void onData(DataEvent event) {
        // Any non-zero result is recorded as a cancel, e.g. result -5 gives "cancel -5"; only a
        // zero result reads the data source and string.
        if (event.getData().getResult() != 0) {
            received.add("cancel " + event.getData().getResult());
        } else {
            received.add("data " + event.getData().getDataSource().getName() + " " + event.getData().getString());
        }
    }

    @Subscribe
    public void onError(CaptureError error) {
        received.add("error " + error);
    }
}
