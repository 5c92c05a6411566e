/*
 * Shows a full-screen decode preview that keeps the screen on, and asks for camera permission if
 * it has not been granted. The activity listens to PluginManager from onStart to onStop, and
 * scanning runs from onResume to onStop. When a plugin reports a result, it pauses the camera
 * preview, stops all plugins and closes itself.
 */
package com.honeywell.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.ResourceUtils;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.belvomex.capture.R;

public class HSMCameraPreview extends Activity implements PluginListener {

	HSMDecodeComponent decodeComponent;

	private void requestCameraPermission()
	{
		HSMLog.trace();
		try {
			// requestWindowFeature must come before any content is set, which is why it runs ahead
			// of inflateLayout in onCreate. The return after requesting permission ends only this
			// method, so onCreate still inflates the layout.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						0);

				return;
			}
		}catch (Exception e){
			HSMLog.e(e);
		}
	}


	private void inflateLayout()
	{
		// The layout is found by its name at runtime through ResourceUtils.
		setContentView(ResourceUtils.getResourceId(this.getApplication(), "layout", "hsm_preview"));
	}

	/**
	 * Request code 0 matches the request made in requestCameraPermission. Once permission is
	 * granted, the layout is inflated again and decodeComponent is looked up again; a denial or a
	 * cancelled request leaves through onBackPressed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode)
		{
			case 0:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					inflateLayout();
					decodeComponent = findViewById(R.id.hsm_decodeComponent);
				}
				else
				{
					this.onBackPressed();
				}

				return;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		HSMLog.trace();

		try {
			super.onCreate(savedInstanceState);

			requestCameraPermission();

			inflateLayout();

            decodeComponent = findViewById(R.id.hsm_decodeComponent);

		}
		catch (Exception e){
			HSMLog.e(e);
		}
	}

	@Override
	public void onBackPressed() {

		HSMLog.trace();

		// On the camera3 backend this closes the camera before the activity finishes.
		CameraController.getInstance(getApplicationContext()).stopPreview();

		try {
			this.finish();
		}catch (Exception e){
			HSMLog.e(e);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		PluginManager.addListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		decodeComponent.enableScanning(true);

	}

	@Override
	public void onStop(){
		super.onStop();
		decodeComponent.enableScanning(false);
		PluginManager.removeListener(this);

	}

	@Override
	public void onPluginAdded(SwiftPlugin plugin) {

	}

	@Override
	public void onPluginRemoved(SwiftPlugin plugin) {

	}

	/**
	 * The preview pauses first, then the plugins stop, and the activity finishes last.
	 */
	@Override
	public void onPluginResultFound() {

		CameraController.getInstance(this).pausePreview();

		PluginManager.stopAll();

		finish();
	}
}
