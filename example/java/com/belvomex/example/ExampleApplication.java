package com.belvomex.example;

import android.app.Application;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.android.Capture;
import com.belvomex.capture.client.CaptureClient;

/**
 * An app that uses Capture: it builds the client once, and the library connects it while one of
 * the app's activities is in the foreground.
 */
public class ExampleApplication extends Application {
    /**
     * The SocketCam extension in RunExample presents these same credentials.
     */
    static final AppKey APP_KEY = new AppKey("example-appkey", "android:com.belvomex.capture", "example-developer");

    CaptureClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per process; the library connects it later.
        client = Capture.builder(this)
                .appKey(APP_KEY)
                .enableLogging(true)
                .build();
    }
}
