/*
 * An RPC client that uses the default HttpRpcTransport and a BasicRpcFormatter; the Builder lets a
 * caller choose only the listener.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.RpcTransport;

/**
 * The RPC client that reaches the Capture service over HTTP.
 */
public final class HttpRpcClient extends BaseRpcClient {

    private HttpRpcClient(RpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
        super(transport, formatter, listener);
    }

    public static class Builder {
        private RpcClient.Listener listener;

        public Builder setListener(RpcClient.Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each build makes a new transport and formatter, so clients from one builder share only
         * the listener; an unset listener is passed on as null.
         */
        public HttpRpcClient build() {
            return new HttpRpcClient(new HttpRpcTransport.Builder().build(), new BasicRpcFormatter(), listener);
        }
    }
}
