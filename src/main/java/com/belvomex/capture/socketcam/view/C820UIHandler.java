/*
 * Drives the scanner screen for one camera-based device type on top of the shared UIHandler
 * lifecycle. initUI binds the scanner view and menu button. initEngine then builds a
 * SocketCamC820Manager around that view and the engine singleton, and the view lifecycle callbacks
 * forward resume, pause, destroy and state saving to that manager. The popup menu leads to a
 * dialog that sends a local broadcast and opens the companion app by a custom URI, with an install
 * dialog if that launch throws. initUI must run before initEngine, because initEngine hands
 * mSocketCamView to the manager.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.client.SocketCamC820Manager;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class C820UIHandler extends UIHandler {

    private SocketCamC820View mSocketCamView;
    private ImageButton mProButton;
    private SocketCamC820Manager socketCamManager;
    private android.app.AlertDialog upgradeCompanionDialog;
    private android.app.AlertDialog launchCompanionDialog;

    /**
     * The manager calls this after each decode. The blink is posted with runOnUiThread because
     * view changes must run on the UI thread. It casts the weakly held context to Activity.
     */
    SocketCamC820Manager.DataDecodedListener dataDecodedListener = new SocketCamC820Manager.DataDecodedListener() {
        @Override
        public void onDataDecoded() {
            Activity activity = (Activity) mContextWeakReference.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blinkBorderView();
                }
            });
        }
    };

    public C820UIHandler(WeakReference<Context> mContextWeakReference) {
        super(mContextWeakReference);
    }

    @Override
    protected void initUI(View view) {

        super.initUI(view);

        mSocketCamView = view.findViewById(R.id.barcode_scanner);
        mProButton = view.findViewById(R.id.btn_menu);
        mProButton.setOnClickListener((view1) -> {
            handleMenuOptions(view1);
        });

        // Below Android 10 (API 29) the menu button is hidden, so the upgrade, about and survey
        // items are reachable only on Q and later.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            mProButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initEngine(int deviceHandle, boolean isScanContinuousMode)
    {
        super.initEngine(deviceHandle,isScanContinuousMode);

        // Kept in fields so the lifecycle, flash and camera methods below use the same handle and
        // mode.
        mDeviceHandle = deviceHandle;
        mIsScanContinuousMode = isScanContinuousMode;
        captureEngine = CaptureEngineC820.getInstance();

        Activity activity = (Activity) mContextWeakReference.get();
        Bundle bundle = activity.getIntent().getExtras();

        socketCamManager = new SocketCamC820Manager(activity, bundle, mSocketCamView, mDeviceHandle, mIsScanContinuousMode,
                captureEngine);
        socketCamManager.setDataDecodedListener( dataDecodedListener );
        // The decoder is configured for this device handle. The torch starts off, so
        // setFlash(true) is what first lights it.
        mSocketCamView.setupDecoderForDeviceHandle( mDeviceHandle );
        mSocketCamView.setTorchOff();
    }

    @Override
    protected void handleMenuOptions(View v) {

        PopupMenu popupMenu = new PopupMenu( mContextWeakReference.get(), v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.upgrade_socketcam_c820_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Items other than these three still return true, so every click is reported as
                // handled.
                if( itemId == R.id.menu_upgrade )
                {
                    showDialog();
                }
                else if( itemId == R.id.menu_about )
                {
                    launchAbout();
                }
                else if( itemId == R.id.menu_survey )
                {
                    launchSurvey();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    protected void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextWeakReference.get());
        builder.setTitle(R.string.popup_title);
        builder.setMessage(R.string.popup_message);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local broadcast goes out before the launch attempt, so in-process
                        // receivers hear of it even when the launch fails and the install dialog
                        // appears instead.
                        Intent intent = new Intent("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME");
                        LocalBroadcastManager.getInstance(mContextWeakReference.get()).sendBroadcast(intent);
                        launchCompanion();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Kept in a field so onViewDestroy can dismiss it if the screen goes away while it is
        // showing.
        launchCompanionDialog = builder.create();
        launchCompanionDialog.show();
    }

    /**
     * Launch Socket Mobile Companion or upgrade the software
     */
    private void launchCompanion() {

        try {
            String appId = String.format("android:%s", mContextWeakReference.get().getPackageName());
            // A fresh random id, prefixed "hw:", is made on every launch. The sdk token, by
            // contrast, persists.
            String uniqueId = "hw:" + UUID.randomUUID().toString();

            StringBuffer buffer = new StringBuffer("appId=");
            buffer.append(appId);
            buffer.append("&deviceProviderId=").append(uniqueId);
            buffer.append("&sdkToken=").append(Utilities.getSdkToken(mContextWeakReference.get()));
            buffer.append("&sdkVersion=").append(Utilities.getSdkVersion(mContextWeakReference.get()));
            // For package com.example.app this gives
            // appId=android:com.example.app&deviceProviderId=hw:<uuid>&sdkToken=<token>&sdkVersion=<version>.
            // The values are appended without URL encoding.
            String mCompanionArguments = buffer.toString();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sktcompanion://entitlements/c860?" + mCompanionArguments));
            // If no activity handles the custom scheme, startActivity throws and the catch below
            // shows the install dialog. On success the scanner activity finishes.
            mContextWeakReference.get().startActivity(intent);
            ((Activity) mContextWeakReference.get()).finish();
        } catch (Exception e) {
            showCompanionUpgradeDialog();
        }
    }

    /**
     *  Upgrade Companion Application
     */
    private void upgradeCompanion() {
        Uri uri = Uri.parse("market://details?id=com.belvomex.companion");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = mContextWeakReference.get().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // queryIntentActivities checks whether any app can open the market URI. If none can, the
        // same listing is opened as a web page instead.
        boolean isIntentSafe = activities.size() > 0;

        // Try to invoke the intent.
        if (isIntentSafe) {
            mContextWeakReference.get().startActivity(intent);
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belvomex.companion"));
            mContextWeakReference.get().startActivity(intent);
        }
    }

    /**
     * Displays an upgrade dialog to upgrade Socket Mobile Companion application
     */

    public void showCompanionUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextWeakReference.get());
        builder.setTitle(R.string.popup_title);
        builder.setMessage(R.string.error_companion_version);
        builder.setPositiveButton(
                R.string.upgrade,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    upgradeCompanion();
                    dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Kept in a field so onViewDestroy can dismiss it.
        upgradeCompanionDialog = builder.create();
        upgradeCompanionDialog.show();
    }

    @Override
    protected void setFlash(boolean enabled) {

        if(enabled) {
            mSocketCamView.setTorchOn();
        }
       else
        {
            mSocketCamView.setTorchOff();
        }
    }

    @Override
    protected void flipCamera() {
        mSocketCamView.pauseAndWait();
        // The requested camera id toggles between 0 and 1 from mIsFrontCamera. When mIsFrontCamera
        // is false, id 1 is requested and the flag becomes true. Pausing before the change and
        // resuming after makes the view reopen the camera with the new id.
        final int requestedCameraId = (mIsFrontCamera ? 0 : 1);
        mSocketCamView.getCameraSettings().setRequestedCameraId(requestedCameraId);
        mSocketCamView.resume();

        mIsFrontCamera = !mIsFrontCamera;
    }

    @Override
    protected String getCamDeviceName() {
        return mContextWeakReference.get().getString(R.string.socketcam_c820);
    }

    @Override
    protected void cancelDecode() {
        // socketCamManager exists only after initEngine, so this and the lifecycle methods below
        // skip forwarding while it is null.
        if( socketCamManager != null ) {
            socketCamManager.onDataScanCanceled();
        }
    }

    @Override
    protected void onViewStart() {

    }

    @Override
    protected void onViewResume() {

        if( socketCamManager != null ) {
            socketCamManager.onResume();
        }
    }

    @Override
    protected void onViewPause() {

        if( socketCamManager != null ) {
            socketCamManager.onPause();
        }
    }

    @Override
    protected void onViewStop() {

    }

    @Override
    protected void onViewDestroy() {

        if( socketCamManager != null ) {
            socketCamManager.onDestroy();
        }

        // Both dialogs are dismissed here so neither stays on screen after the view is destroyed.
        if( upgradeCompanionDialog != null )
        {
            upgradeCompanionDialog.dismiss();
        }

        if( launchCompanionDialog != null )
        {
            launchCompanionDialog.dismiss();
        }
    }

    @Override
    protected void onSavedInstance(Bundle outState) {
        if( socketCamManager != null )
        {
            socketCamManager.onSaveInstanceState( outState );
        }
    }
}
