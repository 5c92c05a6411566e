package com.belvomex.capture.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.android.events.ConnectionStateEvent;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionCallback;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.client.DeviceDiscoveryCompleteEvent;
import com.belvomex.capture.client.DeviceDiscoveryEvent;
import com.belvomex.capture.client.DeviceManagerStateEvent;
import com.belvomex.capture.client.DeviceState;
import com.belvomex.capture.client.DeviceStateEvent;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.tools.jewel.Jewel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * The initial point of entry to the android-capture library.
 *
 * This class handles event delivery events from the {@link CaptureClient}, to your application classes. It
 * allows you to register/unregister with the library.
 *
 * <h4>Basic usage</h4>
 *
 * A basic use case is shown below. The library references an application provided appKey to handle
 * authentication, and the application id developer id tag declared in your manifest file, when
 * initializing the library.
 *
 * <pre>
 * {@code
 * Capture.init(this, new Configuration()
 *      .appKey(new AppKey(
 *          BuildConfig.API_KEY,
 *          "android:" + getPackageName(),
 *          BuildConfig.DEVELOPER_ID
 *          )
 *      );
 * }
 * </pre>
 *
 * The library hooks into activity lifecycle callbacks to manage it's resources. You will need to
 * {@link Capture#init(Context, Configuration)} library within an LifecycleCallbackable object, and before any
 * other activity callback calls are received.
 *
 * <p><em>NOTE </em>You should not register/unregister the callbacks with the lifecycle events directly,
 * but rather you should extend {@link Application}, and use the {@code Configuration} class
 * with a valid {@code AppKey} to call {@code init()}which will setup lifecycle callbacks.
 *
 * <pre>
 * {@code
 * {
 *
 *     public void onCreate()
 *     {
 *         super.onCreate();
 *         Capture.init(this, new Configuration());
 *     }
 * }
 * </pre>
 *
 * <h4>Registering your Activity with the bus</h4>
 *
 * To receive events from the android-capture library, you need to register your {@link Activity}
 * with it's event bus.
 *
 * The recommended method is to register in the {@link Activity#onStart()} callback, for every {@link Activity}
 * through out your application that wishes to receive events as shown below.
 *
 * <pre>
 * {@code
 * class MyActivity extends Activity
 * {
 *     protected void onStart()
 *     {
 *         super.onStart();
 *         Capture.register(this);
 *     }
 *
 *     protected void onStop()
 *     {
 *         super.onStop();
 *         Capture.unregister(this);
 *     }
 * }
 * }
 * </pre>
 */
public final class Capture implements CaptureClient.Listener, CaptureClient.DiscoveryListener, ConnectionCallback
{
    private static final Logger log = Logger.getLogger(Capture.class.getName());
    /**
     * A private bus instance, so only objects registered through this class or the lifecycle
     * callbacks receive Capture events.
     */
    private static final EventBus bus = new EventBus();
    private static boolean isEventBusRegistered = false;

    /**
     * Holds SocketCam data that arrives while no activity is resumed; the queue object is also the
     * lock guarding isEventBusRegistered.
     */
    private static ConcurrentLinkedQueue<DataEvent> socketCamDataEvents = new ConcurrentLinkedQueue<>();

    private static final int MAX_RETRIES = 10;

    /**
     * 10 * 60 * 1000 = 600000 ms, the window used by notRestartedRecently().
     */
    private static final int TEN_MINUTES_MILLIS = 10 * 60 * 1000;

    private static Capture sInstance;

    private final CaptureClient client;

    private static boolean isUsingEmbeddedCapture;

    private static final CaptureActivityLifecycleCallbacks activityLifecycleCallbacks =
            new CaptureActivityLifecycleCallbacks()
            {
                @Override
                protected void onVisibilityChanged(final Context context, final AppVisibility visibility)
                {
                    switch (visibility)
                    {
                        case FOREGROUND:
                            // With embedded Capture no companion service is started; the client
                            // connects in-process.
                            if (!isUsingEmbeddedCapture)
                            {
                                CaptureService.start(context);
                            }
                            // sInstance is set before the callbacks are registered in init(), so
                            // it is non-null here.
                            sInstance.connect(context);
                            break;

                        case BACKGROUND:
                            // Going to the background drops the connection; coming back to the
                            // foreground reconnects.
                            sInstance.disconnect(context);
                            break;
                        default:
                    }

                    log.info("Visibility changed: " + visibility);
                }

                @Override
                public void onActivityResumed(Activity activity)
                {
                    log.fine("onActivityResumed() called with: activity = [" + activity + "]");
                    try
                    {
                        // Registration comes before the flag is set and the queue drained, so
                        // queued events reach this activity. An activity that registered itself
                        // in onStart is not registered twice. If it has no subscriber methods,
                        // register throws and the queued events stay queued.
                        if (!bus.isRegistered(activity))
                        {
                            bus.register(activity);
                        }
                        // The flag update and the drain share the lock with onData, so no event
                        // can be queued after the drain and then left behind.
                        synchronized (socketCamDataEvents)
                        {
                            isEventBusRegistered = true;
                            while (!socketCamDataEvents.isEmpty())
                            {
                                DataEvent dataEvent = socketCamDataEvents.remove() ;
                                bus.post(dataEvent);
                            }
                        }
                    }
                    catch (EventBusException e)
                    {
                        log.warning(
                                String.format(
                                        "Activity {%s} not registered for events, because it does "
                                                + "not subscribe to any",
                                        activity.getClass().getName()
                                )
                        );
                    }
                }

                @Override
                public void onActivityPaused(Activity activity)
                {
                    log.fine("onActivityPaused() called with: activity = [" + activity + "]");
                    bus.unregister(activity);
                    synchronized (socketCamDataEvents)
                    {
                        // From here on SocketCam data is queued again until the next resumed
                        // activity registers.
                        isEventBusRegistered = false;
                    }
                }
            };

    private Capture(CaptureClient client)
    {
        this.client = client;
        // This is kept in a static field because the static lifecycle callbacks read it.
        isUsingEmbeddedCapture = client.isUsingEmbeddedCapture();
        this.client.setListener(this);
        this.client.setDiscoveryListener(this);
    }

    public static Builder builder(Context ctx)
    {
        return new Builder(ctx);
    }

    /**
     * Lazily creates an instance with a default Configuration. Unlike init(), this registers no
     * lifecycle callbacks, so nothing connects or registers activities automatically.
     */
    public static CaptureClient get()
    {
        if (sInstance == null)
        {
            Configuration configuration = new Configuration();
            sInstance = newDefaultInstance(configuration);
        }
        return sInstance.getClient();
    }

    public static CaptureClient init(Context ctx, Configuration configuration)
    {
        // Lifecycle callbacks can only be registered on an Application, so an activity context is
        // rejected.
        if (!(ctx instanceof Application))
        {
            throw new IllegalArgumentException(
                    "`Capture.init()` requires the application context"

                            + "as a parameter. If you would not like Capture to automatically "
                            + "register and unregister your activities for Capture events, please use "
                            + "`Capture.get()` instead."
            );
        }

        // Later calls return the existing client and ignore the new configuration; callbacks are
        // registered only once.
        if (sInstance == null)
        {
            sInstance = newDefaultInstance(configuration);

            Application app = (Application) ctx;
            app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        return sInstance.getClient();
    }

    /**
     * Registers a class instance to send and receive events.
     *
     * The instance to register to the bus.
     */
    public static void register(Object obj)
    {
        bus.register(obj);
    }

    /**
     * Unregisters a previously registered class instance from Capture to disable event delivery.
     *
     * The instance to unregister with the bus.
     */
    public static void unregister(Object obj)
    {
        bus.unregister(obj);
    }

    private static Capture newDefaultInstance(Configuration configuration)
    {
        return new Capture(new CaptureClient(configuration));
    }

    private static boolean isRegistered()
    {
        boolean result;

        synchronized (socketCamDataEvents)
        {
            result = isEventBusRegistered;
        }

        return result;
    }

    public static void installCompanion(final Context ctx)
    {
        CaptureService.install(ctx);
    }

    private long restartedAt = 0;
    // Set by restart() until its disconnect has completed; the new connection is opened then.
    private Context restartContext;
    private List<DeviceClient> deviceClientList = new ArrayList<>() ;

    public static boolean notRestartedRecently()
    {
        // This requires sInstance to be set. With restartedAt at 0 the difference is large, so it
        // is true until the first restart().
        return (System.currentTimeMillis() - sInstance.restartedAt) > (TEN_MINUTES_MILLIS);
    }

    public static void restart(final Context ctx)
    {
        // The timestamp is recorded before reconnecting, so notRestartedRecently() is false for
        // the next ten minutes.
        sInstance.restartedAt = System.currentTimeMillis();
        sInstance.restartContext = ctx;
        sInstance.disconnect(ctx);
    }

    @Override
    public void onDeviceManagerStateEvent(final DeviceManagerStateEvent event)
    {
        updateDeviceClient(event.getDevice(), event.getState().intValue());
        // Sticky posts let a subscriber that registers later still receive the latest state event
        // of each type.
        bus.postSticky(event);
    }

    @Override
    public void onDeviceStateEvent(final DeviceStateEvent event)
    {
        updateDeviceClient(event.getDevice(), event.getState().intValue());
        bus.postSticky(event);
    }

    @Override
    public void onData(DataEvent data)
    {
        int retrieveInterfaceType =
                DeviceType.retrieveInterfaceType(data.getDevice().getDeviceType());

        // Interface type 0: SocketCam data is queued until an activity is registered
        if ( retrieveInterfaceType == DeviceType.InterfaceType.kNone )
        {
            synchronized (socketCamDataEvents)
            {
                // isRegistered() takes the same lock again, which is allowed because Java locks
                // are reentrant.
                if ( !isRegistered() )
                {
                    // SocketCam data has no sticky post, so it is queued to avoid losing it before
                    // an activity is resumed.
                    socketCamDataEvents.add(data);
                }
                else
                {
                    bus.post(data);
                }
            }
        }
        else
        {
            bus.post(data);
        }
    }

    @Override
    public void onError(final CaptureError error)
    {
        log.fine("onError() called with: error code = [" + error.getCode() + "]");
        bus.post(error);
    }

    @Override
    public void onDeviceDiscovered(final DeviceDiscoveryEvent event)
    {
        bus.postSticky(event);
    }

    @Override
    public void onDiscoveryCompleted(final DeviceDiscoveryCompleteEvent event)
    {
        bus.postSticky(event);
    }

    private CaptureClient getClient()
    {
        return client;
    }

    @Override
    public void onConnectionStateChanged(ConnectionState connectionState)
    {
        log.fine("onConnectionStateChanged() called with: state = [" + connectionState + "]");

        // HACK: Fix error code for "Service Not Installed"
        CaptureError error = connectionState.getError();
        // Error code -32500 is rewritten to -587 with a "Service not installed" message before
        // being broadcast and posted.
        if ((error != null) && (error.getCode() == RpcError.CONNECTION_ERROR))
        {
            connectionState = connectionState.copyWith(new CaptureError(
                    -587,
                    "Service not installed"
                    ));
        }

        // The context is set only by Builder.build(), so clients from init() or get() send no
        // broadcast.
        if (getClient().getContext() != null)
        {
            Context ctx = (Context) getClient().getContext();
            Intent intent = new Intent();
            intent.setAction("com.belvomex.capture.android.INTENT_CAPTURE_CONNECTION_STATE");
            intent.putExtra("EXTRA_STATUS", connectionState.intValue());
            //noinspection ConstantConditions
            intent.putExtra("EXTRA_CLIENT_HANDLE", client.getHandle());
            ctx.sendBroadcast(intent);
        }
        // The client handle and state are also posted sticky, so late subscribers see the current
        // connection state.
        bus.postSticky(new ConnectionStateEvent(getClient(), connectionState));
        if (connectionState.isDisconnected() && restartContext != null)
        {
            Context ctx = restartContext;
            restartContext = null;
            connect(ctx);
        }
    }

    /**
     * The state is an int because the same handling serves both manager and device state events;
     * any other value leaves the list unchanged.
     */
    private void updateDeviceClient(final DeviceClient client, final int state)
    {
        // 2: device connected, 0: device disconnected
        if (state == DeviceState.AVAILABLE)
        {
            client.open();
            // A client reported connected twice is added twice, since the list does not check for
            // duplicates.
            deviceClientList.add(client) ;
        }
        else if (state == DeviceState.GONE)
        {
            client.close();
            deviceClientList.remove(client);
        }
    }

    private void connect(Context ctx)
    {
        if (!isUsingEmbeddedCapture)
        {
            CaptureService.start(ctx);
            // The service mode retries up to MAX_RETRIES times while the service starts.
            client.connect(MAX_RETRIES, this);
        }
        else
        {
            // No service manages the connection, so connect directly
            client.connect(this);
        }
    }

    private void disconnect(Context ctx)
    {
        client.disconnect();
    }

    /**
     * Enables verbose logging for the com.belvomex.capture prefix, independently of the
     * Builder.
     */
    public static void installJewel()
    {
        Map<String, Integer> map = new HashMap<>() ;
        map.put("com.belvomex.capture", Log.VERBOSE) ;
        Jewel.install(map) ;
    }

    public static class Builder
    {
        private final Context ctx;
        private AppKey appKey;

        private int logLevel;

        public Builder(Context ctx)
        {
            this.ctx = ctx;
        }

        public Builder appKey(AppKey appKey)
        {
            this.appKey = appKey;
            return this;
        }

        /**
         * Enables logging. Logging is disabled by default.
         *
         * @param enable If `true` then enables logging. If `false` then literally nothing.
         * @return {@code this}
         */
        public Builder enableLogging(boolean enable)
        {
            // Passing false leaves logLevel at its default of 0, which makes build() uninstall
            // logging.
            return enable ? enableLogging(Log.VERBOSE) : this;
        }

        /**
         * Enable a specific, or minimum log level.
         *
         * @param logLevel The minimum priority of logs to record.
         * @return {@code this}
         */
        public Builder enableLogging(int logLevel)
        {
            this.logLevel = logLevel;
            return this;
        }

        public CaptureClient build()
        {
            // Prevent multiple instances from being initialized!
            if ( sInstance != null )
            {
                return sInstance.getClient();
            }

            Configuration configuration = new Configuration();

            // If not supplied, then retrieve appKey from manifest.
            if (appKey == null)
            {
                ManifestMetadata manifestMeta = new ManifestMetadata(ctx);
                String appId = manifestMeta.getPackageName();
                String key = manifestMeta.getString(ManifestMetadata.KEY_APPKEY, "");
                String devId = manifestMeta.getString(ManifestMetadata.KEY_DEV_ID, "");

                // HACK: Build the appId in the form that Capture expects.
                appId = String.format("android:%s", appId);

                appKey = new AppKey(key, appId, devId);
            }

            configuration.appKey(appKey);
            configuration.setContext(ctx);

            Map<String, Integer> map = new HashMap<>() ;
            map.put("com.belvomex.capture", logLevel) ;
            // Jewel is installed first and then uninstalled when logLevel is 0 or below.
            Jewel.install(map) ;

            if (logLevel <= 0)
            {
                Jewel.uninstall() ;

            }

            // init() throws unless ctx is an Application.
            return Capture.init(ctx, configuration);
        }
    }
}
