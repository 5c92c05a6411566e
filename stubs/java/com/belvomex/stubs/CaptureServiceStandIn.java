package com.belvomex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the Capture service of the companion app, an outside program that cannot be had
 * here. A small JSON-RPC 2.0 server on loopback (port 18481, path /capture/v1/api, the endpoint
 * the client's HttpRpcTransport names) that does the service's routing for the methods the
 * Capture client calls: it hands out client handles, keeps each client's event queue and the
 * client properties set on it, answers the Capture version, and answers the long poll
 * waitforcaptureevent with the next event or, after a while, the wait-timeout error 1.
 * It hosts no Bluetooth scanners.
 */
public final class CaptureServiceStandIn {
    public static final int PORT = 18481;
    public static final String PATH = "/capture/v1/api";

    static final int CAPTURE_VERSION = 0x80010001;
    static final int TYPE_VERSION = 6;
    static final int ERROR_WAIT_TIMEOUT = 1;
    static final int ERROR_INVALID_HANDLE = -11;
    static final int ERROR_NOT_SUPPORTED = -15;
    static final int ERROR_METHOD_NOT_FOUND = -32601;

    private final long waitMillis;
    private final AtomicInteger nextHandle = new AtomicInteger(1);
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** An open Capture client: its event queue and the properties set on it. */
    static final class Client {
        final int handle;
        final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        final Map<Integer, JSONObject> properties = new HashMap<>();

        Client(int handle) {
            this.handle = handle;
        }
    }

    /** A JSON-RPC error answer. */
    static final class RpcFailure extends Exception {
        final int code;

        RpcFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public CaptureServiceStandIn(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public synchronized CaptureServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "capture-service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        clients.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            answer.put("jsonrpc", "2.0").put("id", request.opt("id"));
            try {
                answer.put("result", call(request.getString("method"), request.optJSONObject("params")));
            } catch (RpcFailure failure) {
                answer.put("error", new JSONObject().put("code", failure.code).put("message", failure.getMessage()));
            }
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("jsonrpc", "2.0",
                    "error", Map.of("code", -32700, "message", "Parse error")));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject call(String method, JSONObject params) throws JSONException, RpcFailure {
        if (params == null) {
            params = new JSONObject();
        }
        switch (method) {
            case "openclient":
                return openClient();
            case "close":
                return close(params.getInt("handle"));
            case "getproperty":
                return getProperty(params.getInt("handle"), params.getJSONObject("property"));
            case "setproperty":
                return setProperty(params.getInt("handle"), params.getJSONObject("property"));
            case "opendevice":
                return openDevice(params.getInt("handle"), params.getString("guid"));
            case "waitforcaptureevent":
                return waitForEvent(params.getInt("handle"));
            default:
                throw new RpcFailure(ERROR_METHOD_NOT_FOUND, "Method not found");
        }
    }

    private JSONObject openClient() throws JSONException {
        Client client = new Client(nextHandle.getAndIncrement());
        clients.put(client.handle, client);
        return new JSONObject().put("handle", client.handle);
    }

    private JSONObject close(int handle) throws JSONException, RpcFailure {
        Client client = clients.remove(handle);
        if (client == null) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        return new JSONObject().put("handle", handle);
    }

    private JSONObject openDevice(int handle, String guid) throws RpcFailure {
        client(handle);
        // No device is hosted here: every guid is unknown.
        throw new RpcFailure(ERROR_INVALID_HANDLE, "No device " + guid);
    }

    private JSONObject getProperty(int handle, JSONObject property) throws JSONException, RpcFailure {
        Client client = client(handle);
        int id = property.getInt("id");
        JSONObject value;
        if (id == CAPTURE_VERSION) {
            value = new JSONObject().put("id", id).put("type", TYPE_VERSION).put("value", new JSONObject()
                    .put("major", 1).put("middle", 5).put("minor", 0).put("build", 12)
                    .put("year", 2026).put("month", 11).put("day", 2).put("hour", 9).put("minute", 30));
        } else {
            synchronized (client.properties) {
                value = client.properties.get(id);
            }
            if (value == null) {
                throw new RpcFailure(ERROR_NOT_SUPPORTED, "Property not supported");
            }
        }
        return new JSONObject().put("handle", handle).put("property", value);
    }

    private JSONObject setProperty(int handle, JSONObject property) throws JSONException, RpcFailure {
        Client client = client(handle);
        int id = property.getInt("id");
        if (id == CAPTURE_VERSION) {
            throw new RpcFailure(ERROR_NOT_SUPPORTED, "Property is read only");
        }
        synchronized (client.properties) {
            client.properties.put(id, property);
        }
        return new JSONObject().put("handle", handle).put("property", property);
    }

    private JSONObject waitForEvent(int handle) throws JSONException, RpcFailure {
        JSONObject event;
        try {
            event = client(handle).events.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            event = null;
        }
        if (event == null) {
            throw new RpcFailure(ERROR_WAIT_TIMEOUT, "Wait timeout");
        }
        return event;
    }

    private Client client(int handle) throws RpcFailure {
        Client client = clients.get(handle);
        if (client == null) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        return client;
    }

    /** The handles of the clients open now. */
    public java.util.Set<Integer> clientHandles() {
        return clients.keySet();
    }

    /** Runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new CaptureServiceStandIn(20000).start();
        System.out.println("Capture service stand-in on http://localhost:" + PORT + PATH);
        Thread.currentThread().join();
    }
}
