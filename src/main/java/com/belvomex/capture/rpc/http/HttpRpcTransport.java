/*
 * Sends JSON RPC requests over HTTP POST to one endpoint and runs a background polling loop for
 * notifications. `send` enqueues one asynchronous call and reports the non-empty body of a
 * successful response, or an error, to the caller's callback, resending on I/O failure through
 * `retrySend`. `subscribe` starts a `Consumer`, which schedules a `Wait` task that asks the
 * request generator for a polling body, executes it synchronously on a second client, and forwards
 * the result to the transport listener. `unsubscribe` detaches the listener, cancels the consumer
 * client's calls and stops the schedule.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * An {@link RpcTransport} to handle JSON RPC via HTTP communication
 */
public final class HttpRpcTransport implements RpcTransport {

    private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

    /**
     * Both clients use this connect timeout.
     */
    private static final int CONNECTION_TIMEOUT_MS = 600;
    /**
     * Both clients use this read timeout; a poll that waits longer fails with an `IOException` and
     * is reported as a connection failure.
     */
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * This is built during class initialization, so a malformed literal would fail class loading
     * through `makeUrl`.
     */
    private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
    /**
     * This is the number of resends after the first failure, so one request can be attempted up to
     * four times while the counter starts at 0.
     */
    private static final int retrySendCount = 3;

    private final Consumer consumer;
    private final URL apiEndpoint;

    // separate clients for separate use cases so that we can configure them as such
    private final OkHttpClient okClient;

    /**
     * Turns the checked `MalformedURLException` into an unchecked one so the URL can be built in a
     * static field initializer.
     */
    private static URL makeUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * All `send` calls on this instance share this counter; it is reset only when the limit is
     * reached, not on success.
     */
    private int retrySendCounter = 0;

    @Override
    public void send(@Nonnull final String requestBody, @Nonnull final Callback callback) {
        log.finer(StringUtils.format("▶︎ REQ:  %s", requestBody));
        RequestBody body = RequestBody.create(JSON, requestBody);
        Request request = new Request.Builder()
                .url(apiEndpoint)
                .post(body)
                .build();
        // `enqueue` returns at once, and the callback methods run on an OkHttp dispatcher thread.
        okClient.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        log.finer(StringUtils.format("◀︎ RES: onFailure %s", e.getMessage()));
                        // The message may be null, so it is checked before the substring test.
                        if (e.getMessage() != null && e.getMessage().contains("CLEARTEXT")) {
                            // Retrying cannot help, and an exception here would end the HTTP
                            // thread, so the caller is told at once.
                            log.severe("Cleartext traffic to localhost is not enabled");
                            callback.onError();
                            return;
                        }
                        // Any other I/O failure resends the same body with the same callback, so
                        // the caller gets one result once retries succeed or run out.
                        retrySend(requestBody, callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) { // on request success we return the request result
                            // An absent or unreadable body comes back as "", which falls through
                            // to `onError` below.
                            String responseBody = BodyReader.readResponseBody(response);
                            log.finer(StringUtils.format("◀︎ RES: %s", responseBody));
                            if (!TextUtils.isEmpty(responseBody)) {
                                callback.onResponse(responseBody);
                                return;
                            }
                        }
                        // An error status or an empty body gives the caller no result.
                        callback.onError();
                    }
                });
    }

    private void retrySend(final String requestBody, final Callback callback) {
        // Trace from 0: the first failure raises the counter to 1 and resends; failures two and
        // three raise it to 3; the fourth failure finds 3, resets it to 0 and reports the error.
        if (retrySendCounter < retrySendCount) {
            retrySendCounter++;
            send(requestBody, callback);
        } else {
            retrySendCounter = 0;
            callback.onError();
        }
    }

    @Override
    public void subscribe(@Nonnull RpcPollingRequestGenerator requestGenerator, @Nonnull Listener listener) {
        log.finer("subscribe() called with: RequestGenerator listener = [" + listener + "]");
        // While a consumer runs, a new generator and listener are ignored, so `unsubscribe` must
        // come first to replace them.
        if (!consumer.isRunning()) {
            consumer.start(requestGenerator, listener);
        }
    }

    @Override
    public void unsubscribe() {
        log.finer("unsubscribe() called");
        // `stop` clears the listener before cancelling, so a poll that finishes afterwards reports
        // to no one.
        consumer.stop();
    }

    /**
     * Converts OkHttp bodies to strings, using "" when a body is absent or cannot be read.
     */
    private static class BodyReader {

        static String readResponseBody(Response response) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // `string()` reads the whole body and closes it.
                    return body.string();
                } catch (IOException e) {
                    return "";
                }
            }
            return "";
        }

        /**
         * Copies the request body into an okio buffer so the outgoing poll can be logged; it
         * returns "" when there is no body or writing fails.
         */
        static String readRequestBody(Call call) {
            Buffer buffer = new Buffer();
            try {
                RequestBody body = call.request().body();
                if (body != null) {
                    body.writeTo(buffer);
                    return buffer.readUtf8();
                }
            } catch (IOException ignored) {
            }
            return "";
        }

    }

    /**
     * Supplies a fresh call for each polling cycle; a null result means there is nothing to poll.
     */
    protected interface HttpCallGenerator {
        Call getNextCall();
    }

    /**
     * Runs one polling cycle: a successful response with a non-empty body goes to `onResponse`,
     * and a failed status, an empty body or an `IOException` goes to `onError`.
     */
    private static class Wait implements Runnable {

        interface Listener {
            void onResponse(String responseBody);

            void onError();
        }

        private final Listener listener;
        private final HttpCallGenerator callGenerator;

        Wait(HttpCallGenerator callGenerator, Listener listener) {
            this.listener = listener;
            this.callGenerator = callGenerator;
        }

        @Override
        public void run() {
            if (callGenerator != null) {
                Call getResultCall = callGenerator.getNextCall();
                String requestBody = BodyReader.readRequestBody(getResultCall);
                try {
                    log.finest(StringUtils.format("▸ REQ: %s", requestBody));
                    // A `Call` can be executed only once, so a clone is run; `execute` blocks this
                    // scheduler thread until a response or a timeout.
                    Response getResultResponse = getResultCall.clone().execute();
                    if (getResultResponse.isSuccessful()) { // on request success we return the request result
                        String responseBody = BodyReader.readResponseBody(getResultResponse);
                        log.finest(StringUtils.format("◂ RES: %s", responseBody));
                        if (!TextUtils.isEmpty(responseBody)) {
                            listener.onResponse(responseBody);
                            return;
                        }
                    }
                } catch (IOException ignored) {
                }
            }
            listener.onError();
        }
    }

    /**
     * Acts as both the call generator and the result listener for its own `Wait` task, and relays
     * results to the transport listener set in `start`.
     */
    private static class Consumer implements Wait.Listener, HttpCallGenerator {
        private final URL endpoint;
        private final OkHttpClient okClient;
        private RpcPollingRequestGenerator requestGenerator;
        private Listener listener;

        // a background task running the consumer loop
        private ScheduledFuture<?> thread;

        Consumer(URL endpoint, OkHttpClient okClient) {
            this.endpoint = endpoint;
            this.okClient = okClient;
        }

        @Override
        public void onError() {
            // After `stop` the listener is null, so late poll results are dropped.
            if (listener != null) {
                listener.transportConnectionFailure();
            }
        }

        @Override
        public void onResponse(String responseBody) {
            if (listener != null) {
                listener.transportReceivedNotification(responseBody);
            }
        }

        /**
         * Running means a scheduled future is held; `stop` clears it.
         */
        boolean isRunning() {
            return thread != null;
        }

        @Override
        public Call getNextCall() {
            if (requestGenerator != null) {
                // The generator may return null, which leaves this cycle without a call.
                String requestBody = requestGenerator.getPollingRequest();
                if (requestBody != null) {
                    RequestBody body = RequestBody.create(JSON, requestBody);
                    Request request = new Request.Builder()
                            .url(endpoint)
                            .post(body)
                            .build();
                    return okClient.newCall(request);
                }
            }
            return null;
        }

        void start(RpcPollingRequestGenerator requestGenerator, Listener listener) {
            if (isRunning()) {
                return;
            }
            this.listener = listener;
            this.requestGenerator = requestGenerator;
            // Each start creates its own single-thread executor. Polling begins immediately, and
            // each next run starts 50 ms after the previous one returns, so polls never overlap.
            thread = Executors.newSingleThreadScheduledExecutor()
                    .scheduleWithFixedDelay(
                            new LogExceptionRunnable(new Wait(this, this)),
                            0,
                            50,
                            TimeUnit.MILLISECONDS);
        }

        void stop() {
            listener = null;
            // Cancelling all calls on the consumer client's dispatcher also ends a blocked
            // synchronous poll with an `IOException`, which then reaches `onError` with no
            // listener.
            okClient.dispatcher().cancelAll();
            if (isRunning()) {
                // `cancel(true)` interrupts a running poll and prevents further runs.
                thread.cancel(true);
                thread = null;
            }
        }
    }

    /**
     * `okClient` has connection retry off, so resends of `send` happen only through `retrySend`.
     * Polling uses a separate client with its own dispatcher, so `cancelAll` in `stop` leaves
     * pending `send` calls untouched.
     */
    private HttpRpcTransport(URL apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        // okClient will handle send actions with strict retry policy
        okClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // consumerClient will handle the long polling
        OkHttpClient consumerClient = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
                .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        consumer = new Consumer(apiEndpoint, consumerClient);
    }

    /**
     * A builder to create {@link HttpRpcTransport} instances
     * <P> The default config for the http endpoint is http://localhost:18481/capture/v1/api
     */
    public static class Builder {
        private URL endpoint;

        /**
         * Sets an override address for the http endpoint; default is http://localhost:18481/capture/v1/api
         *
         * @param endpoint the endpoint URL
         * @return this builder
         */
        public Builder setEndpoint(URL endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public HttpRpcTransport build() {
            // If no endpoint was set, or null was set, the localhost default is used.
            if (this.endpoint == null) {
                this.endpoint = DEFAULT_API_ENDPOINT;
            }
            return new HttpRpcTransport(endpoint);
        }
    }
}
