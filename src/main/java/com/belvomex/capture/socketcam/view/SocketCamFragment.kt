package com.belvomex.capture.socketcam.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.honeywell.barcode.HSMDecodeComponent
import com.belvomex.capture.R
import com.belvomex.capture.client.DeviceClient
import com.belvomex.capture.types.DeviceType
import java.lang.ref.WeakReference

/**
 * Camera scanning screen that picks the C860 (HSM) or C820 scanner view by device type.
 */
class SocketCamFragment : Fragment() {
    var mUIHandler: UIHandler? = null
    private var mDeviceHandle = 0
    private var mDeviceType = 0
    private var mIsScanContinuousMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read the extras set by newInstance.
        arguments?.let {
            // Missing extras read as 0 or false, so a fragment created without newInstance takes
            // the C820 path with handle 0.
            mDeviceHandle = it.getInt(UIHandler.EXTRA_DEVICE_HANDLE)
            mDeviceType = it.getInt(UIHandler.EXTRA_DEVICE_TYPE)
            mIsScanContinuousMode = it.getBoolean(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_socketcam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.let {
            // Both scanner views exist in the layout, so exactly one is made visible and the other
            // hidden; casting fails if either id is missing or has another type.
            val scannerC820 = it.findViewById<View>(R.id.barcode_scanner) as SocketCamC820View
            val scannerHsm = it.findViewById<View>(R.id.barcode_scanner_hsm) as HSMDecodeComponent
            val closeButton = it.findViewById<View>(R.id.ivClose) as ImageView
            closeButton.visibility = View.GONE
            // A view created again replaces the handler of the previous view, which is released
            // first.
            mUIHandler?.onViewDestroy()
            // The C860 device type uses the HSM decoder view
            if (mDeviceType == DeviceType.kModelSocketCamC860) {
                scannerC820.visibility = View.GONE
                scannerHsm.visibility = View.VISIBLE
                // The handler holds the activity only weakly, so a handler that outlives this
                // fragment does not keep the activity alive.
                mUIHandler = C860UIHandler(WeakReference(activity))
            } else {
                scannerC820.visibility = View.VISIBLE
                scannerHsm.visibility = View.GONE
                mUIHandler = C820UIHandler(WeakReference(activity))
            }
            // initUI must run before initEngine, and both run on every view creation, so a
            // recreated view gets a fresh handler.
            mUIHandler!!.initUI(it)
            mUIHandler!!.initEngine(mDeviceHandle, mIsScanContinuousMode)
        }
    }

    override fun onStart() {
        super.onStart()
        // mUIHandler is set only in onViewCreated, so lifecycle calls before a view exists are
        // skipped rather than forwarded.
        if (mUIHandler != null) {
            mUIHandler!!.onViewStart()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mUIHandler != null) {
            mUIHandler!!.onViewResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mUIHandler != null) {
            mUIHandler!!.onViewPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mUIHandler != null) {
            mUIHandler!!.onViewStop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy can run after onDestroyView; the handlers of earlier views were released when
        // they were replaced, so the one from the last view is released here.
        if (mUIHandler != null) {
            mUIHandler!!.onViewDestroy()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
                deviceHandle: Int,
                deviceClient: DeviceClient,
                isScanContinuousMode: Boolean,
        ) = SocketCamFragment().apply {

            // Pass the device settings as fragment arguments.
            arguments = Bundle().apply {
                putInt(UIHandler.EXTRA_DEVICE_HANDLE, deviceHandle)
                // Only the device type is kept from deviceClient; the fragment holds no reference
                // to the client itself.
                putInt(UIHandler.EXTRA_DEVICE_TYPE, deviceClient.deviceType)
                putBoolean(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE, isScanContinuousMode)
            }
        }
    }
}
