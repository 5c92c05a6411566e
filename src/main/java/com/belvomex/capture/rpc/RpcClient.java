package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.PropertyError;

import java.util.EventListener;

public interface RpcClient {

    /**
     * Initiate a connection given  the provided AppKey.
     * If the connection failed, the listener's #onConnectionFailure(RpcError) method is
     * called with an RpcError argument.
     * The listener's #onConnected(int handle) is called with the handle used
     * as argument for further device interactions.
     *
     * @param appKey a valid appkey
     */
    void connect(AppKey appKey);

    /**
     * Disconnect an existing connection with Capture service.
     * If there is no connection in place, the Listener is notified of the disconnection
     * immediately.
     */
    void disconnect();

    /**
     * Retrieve a property value of the Capture Client.
     * It uses the "getproperty" Capture methods.
     *
     * @param property the property
     * @param callback the asynchronous callback to handle the service response
     */
    void getProperty(Property property, RpcRequest.Callback callback);

    /**
     * Set a property new value on the Capture Client.
     * It uses the "setproperty" Capture method.
     *
     * @param property the new property and values
     * @param callback the asynchronous callback to handle the service response
     */
    void setProperty(Property property, RpcRequest.Callback callback);

    /**
     * Open the device with the given guid. The result of the operation is
     * asynchronously provided in the callback.
     *
     * @param guid     the device instance string
     * @param callback the asynchronous callback provided to handle the service response
     */
    void openDevice(String guid, RpcRequest.Callback callback);

    /**
     * Close a device previously open from Capture Client.
     *
     * @param handle   the device handle
     * @param callback the asynchronous callback to handle the service response
     */
    void closeDevice(int handle, RpcRequest.Callback callback);

    /**
     * Retrieve the property value of an opened device. The device is part of the Capture Client
     * It uses the "getproperty" Capture methods.
     *
     * @param handle   the client handle
     * @param property the property
     * @param callback the asynchronous callback to handle the service response
     */
    void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    /**
     * Retrieve the property value of an opened device. The device is part of the Capture Client
     * It uses the "getproperty" Capture methods.
     *
     * @param handle   the client handle
     * @param property the property
     * @param callback the asynchronous callback to handle the service response
     * @param error the property error if any
     */
    void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);

    /**
     * Set the property new value on an opened device. The device is part of the Capture Client
     * It uses the "setproperty" Capture method.
     *
     * @param handle   the client handle
     * @param property the new property and values
     * @param callback the asynchronous callback to handle the service response
     */
    void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    /**
     * Set the property new value on an opened device. The device is part of the Capture Client.
     * It uses the "setproperty" Capture method.
     *
     * @param handle   the client handle
     * @param property the new property and values
     * @param error the property error set in response
     * @param callback the asynchronous callback to handle the service response
     */
    void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);

    /**
     * Return the connected state of this client, if a connection to the service was
     * established and not lost.
     *
     * @return true if the client is in connected state, false otherwise.
     */
    boolean isConnected();

    /**
     * RpcClient {@link java.util.EventListener} to be notified upon connection status
     * and notifications from Capture.
     */
    interface Listener extends EventListener {

        /**
         * Called when a connection could not be established.
         *
         * @param error the error
         */
        void onConnectionFailure(RpcError error);

        /**
         * Called when the service reports an error.
         *
         * @param error the error
         */
        void onError(RpcError error);

        /**
         * Called when the transport has received the response to "openclient".
         *
         * @param handle the client handle
         */
        void onConnected(int handle);

        /**
         * Called when a notification is received from Capture.
         */
        void onNotification(Notification notification);

        /**
         * Called when the client is disconnected.
         */
        void onDisconnected();
    }

}
