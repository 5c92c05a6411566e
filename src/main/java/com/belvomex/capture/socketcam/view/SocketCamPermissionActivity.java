/*
 * Makes sure camera permission is granted before opening a scanner activity. It reads the target
 * engine type, device handle and continuous-mode flag from its intent, and asks for CAMERA if that
 * is not granted yet. Once permission is granted, it starts SocketCamC860Activity or
 * SocketCamC820Activity with the handle and flag copied over, then finishes itself. A denial
 * finishes it without scanning.
 */
package com.belvomex.capture.socketcam.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.types.Device;

public class SocketCamPermissionActivity extends Activity {

    public static final String TARGET_ACTIVITY = "TARGET_ACTIVITY";

    /**
     * Request code matched in onRequestPermissionsResult, so only the answer to this request is
     * acted on.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 16;
    private int sizeInDp;
    private int deviceHandle;
    private Device device;
    private boolean isScanContinuousMode;
    private static final String TAG = SocketCamPermissionActivity.class.getSimpleName();

    CaptureEngineType engineType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String activityName = getIntent().getStringExtra(TARGET_ACTIVITY);
        // C820 is used when the TARGET_ACTIVITY extra is absent. valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        engineType = CaptureEngineType.C820;
        if (activityName != null) {
            engineType = CaptureEngineType.valueOf(activityName);
        }

        // Defaults apply when the extras are missing: handle 0 and single-scan mode.
        deviceHandle = getIntent().getIntExtra(UIHandler.EXTRA_DEVICE_HANDLE, 0);
        isScanContinuousMode = getIntent().getBooleanExtra(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE, false);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA);
        }
        else {
            startTargetActivity();
        }
    }

    private void startTargetActivity() {

        Intent intent;
        // Every engine type other than C860 opens the C820 activity.
        switch (engineType)
        {
            case C860:
                intent = new Intent(SocketCamPermissionActivity.this, SocketCamC860Activity.class);
                break;

            default:
                intent = new Intent(SocketCamPermissionActivity.this, SocketCamC820Activity.class);
                break;
        }
        intent.putExtra(UIHandler.EXTRA_DEVICE_HANDLE, deviceHandle);
        intent.putExtra(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE, isScanContinuousMode);
        startActivity(intent);
        // Finishing here removes this activity from the back stack, so going back from the scanner
        // skips it.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Android returns empty grantResults when the request is interrupted. That case, like
            // a denial, just finishes the activity.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startTargetActivity();
            } else {
               finish();
            }
        }
    }
}
