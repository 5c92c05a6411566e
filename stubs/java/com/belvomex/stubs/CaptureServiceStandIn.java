// STAND-IN for the Capture service of the companion app (an outside program): see the class comment.
package com.belvomex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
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
 * <p>
 * The reverse-client side serves SocketCam: a reverse client (troyopenreverseclient) registers
 * the client property ids it answers (the SocketCam status) and long-polls troywaitforrequest for
 * the property requests forwarded to it; the devices it opens (troyopendevice) appear to every
 * Capture client (event 1) and leave them on troyclose (event 2); a Capture client's property
 * request on such a device, or on a registered client property, waits for the reverse client's
 * troyget/setpropertyresponse; troynotifyevent relays a device's event to the clients that opened
 * it. It hosts no Bluetooth scanners.
 */
public final class CaptureServiceStandIn {
    public static final int PORT = 18481;
    public static final String PATH = "/capture/v1/api";

    static final int CAPTURE_VERSION = 0x80010001;
    static final int TYPE_VERSION = 6;
    static final int TYPE_DEVICE = 7;
    static final int FORWARD_TIMEOUT_SECONDS = 10;
    static final int ERROR_WAIT_TIMEOUT = 1;
    static final int ERROR_INVALID_HANDLE = -11;
    static final int ERROR_NOT_SUPPORTED = -15;
    static final int ERROR_METHOD_NOT_FOUND = -32601;

    private final long waitMillis;
    // Handles are never reused in a process, so a client left polling a stopped service cannot
    // take the events of a new service's client.
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    private final Map<Integer, Reverse> reverseClients = new ConcurrentHashMap<>();
    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JSONObject>> forwarded = new ConcurrentHashMap<>();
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

    /** A SocketCam reverse client: the client properties it answers and its request queue. */
    static final class Reverse {
        final int handle;
        final Set<Integer> propertyIds = new HashSet<>();
        final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();

        Reverse(int handle) {
            this.handle = handle;
        }
    }

    /** A device a reverse client provides, and the Capture clients that opened it. */
    static final class Device {
        final int handle;
        final Reverse owner;
        final JSONObject description;
        final Set<Integer> openedBy = ConcurrentHashMap.newKeySet();

        Device(int handle, Reverse owner, JSONObject description) {
            this.handle = handle;
            this.owner = owner;
            this.description = description;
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
        reverseClients.clear();
        devices.clear();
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
            case "troyopenreverseclient":
                return openReverseClient(params);
            case "troywaitforrequest":
                return waitForRequest(params.getInt("handle"));
            case "troyopendevice":
                return troyOpenDevice(params);
            case "troyclose":
                return troyClose(params.getInt("handle"));
            case "troygetpropertyresponse":
            case "troysetpropertyresponse":
                return propertyResponse(method.startsWith("troyget") ? "get" : "set", params);
            case "troynotifyevent":
                return notifyEvent(params.getInt("handle"), params.getJSONObject("event"));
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
        Reverse reverse = reverseClients.remove(handle);
        if (reverse != null) {
            for (Device device : devices.values()) {
                if (device.owner == reverse) {
                    troyClose(device.handle);
                }
            }
        } else if (clients.remove(handle) == null && !devices.containsKey(handle)) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        return new JSONObject().put("handle", handle);
    }

    private JSONObject openDevice(int handle, String guid) throws JSONException, RpcFailure {
        client(handle);
        for (Device device : devices.values()) {
            if (device.description.getString("guid").equals(guid)) {
                device.openedBy.add(handle);
                return new JSONObject().put("handle", device.handle);
            }
        }
        throw new RpcFailure(ERROR_INVALID_HANDLE, "No device " + guid);
    }

    private JSONObject openReverseClient(JSONObject params) throws JSONException {
        Reverse reverse = new Reverse(nextHandle.getAndIncrement());
        JSONArray ids = params.optJSONArray("propertyIDs");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            reverse.propertyIds.add(ids.getInt(i));
        }
        reverseClients.put(reverse.handle, reverse);
        return new JSONObject().put("handle", reverse.handle);
    }

    private JSONObject waitForRequest(int handle) throws RpcFailure {
        Reverse reverse = reverseClients.get(handle);
        if (reverse == null) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        return longPoll(reverse.requests);
    }

    private JSONObject troyOpenDevice(JSONObject params) throws JSONException, RpcFailure {
        Reverse owner = reverseClients.get(params.getInt("handle"));
        if (owner == null) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        JSONObject description = new JSONObject().put("type", params.getInt("type"))
                .put("guid", params.getString("guid")).put("name", params.getString("name"));
        Device device = new Device(nextHandle.getAndIncrement(), owner, description);
        devices.put(device.handle, device);
        announce(1, description);
        return new JSONObject().put("handle", device.handle);
    }

    private JSONObject troyClose(int handle) throws JSONException, RpcFailure {
        Device device = devices.remove(handle);
        if (device == null) {
            return close(handle);
        }
        announce(2, device.description);
        return new JSONObject().put("handle", handle);
    }

    /** Device arrival (1) or removal (2), to every Capture client. */
    private void announce(int eventId, JSONObject description) throws JSONException {
        for (Client client : clients.values()) {
            client.events.add(new JSONObject().put("handle", client.handle).put("event",
                    new JSONObject().put("id", eventId).put("type", TYPE_DEVICE).put("value", description)));
        }
    }

    private JSONObject notifyEvent(int handle, JSONObject event) throws JSONException, RpcFailure {
        Device device = devices.get(handle);
        if (device == null) {
            throw new RpcFailure(ERROR_INVALID_HANDLE, "Invalid handle");
        }
        for (int clientHandle : device.openedBy) {
            Client client = clients.get(clientHandle);
            if (client != null) {
                client.events.add(new JSONObject().put("handle", handle).put("event", event));
            }
        }
        return new JSONObject().put("handle", handle);
    }

    /**
     * Hands a property request to the reverse client that answers it and waits for its answer.
     *
     * @return the answer, or null when no reverse client answers this handle and property
     */
    private JSONObject forward(String kind, int handle, JSONObject property) throws JSONException, RpcFailure {
        Device device = devices.get(handle);
        Reverse reverse = device != null ? device.owner : null;
        for (Reverse candidate : reverseClients.values()) {
            if (reverse == null && clients.containsKey(handle) && candidate.propertyIds.contains(property.getInt("id"))) {
                reverse = candidate;
            }
        }
        if (reverse == null) {
            return null;
        }
        String key = kind + ":" + handle + ":" + property.getInt("id");
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        forwarded.put(key, answer);
        reverse.requests.add(new JSONObject().put("method", "troy" + kind + "propertyrequest")
                .put("params", new JSONObject().put("handle", handle).put("property", property)));
        JSONObject response;
        try {
            response = answer.get(FORWARD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RpcFailure(ERROR_NOT_SUPPORTED, "No answer from the device");
        } finally {
            forwarded.remove(key, answer);
        }
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            throw new RpcFailure(error.getInt("code"), error.optString("message"));
        }
        return new JSONObject().put("handle", handle).put("property", response.getJSONObject("property"));
    }

    private JSONObject propertyResponse(String kind, JSONObject params) throws JSONException {
        int handle = params.getInt("handle");
        String key = kind + ":" + handle + ":" + params.getJSONObject("property").getInt("id");
        CompletableFuture<JSONObject> answer = forwarded.get(key);
        if (answer != null) {
            answer.complete(params);
        }
        return new JSONObject().put("handle", handle);
    }

    private JSONObject getProperty(int handle, JSONObject property) throws JSONException, RpcFailure {
        JSONObject answer = forward("get", handle, property);
        if (answer != null) {
            return answer;
        }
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
        JSONObject answer = forward("set", handle, property);
        if (answer != null) {
            return answer;
        }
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

    private JSONObject waitForEvent(int handle) throws RpcFailure {
        return longPoll(client(handle).events);
    }

    /** The next item of the queue, or the wait-timeout error when none comes in time. */
    private JSONObject longPoll(BlockingQueue<JSONObject> queue) throws RpcFailure {
        JSONObject next;
        try {
            next = queue.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            next = null;
        }
        if (next == null) {
            throw new RpcFailure(ERROR_WAIT_TIMEOUT, "Wait timeout");
        }
        return next;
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
