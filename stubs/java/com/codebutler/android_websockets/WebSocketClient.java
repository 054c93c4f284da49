// Stand-in for android-websockets' WebSocketClient (com.codebutler, not served here): hands on to
// the served Java-WebSocket client, sending the extra headers in the opening handshake. As in the
// original, the listener is called on the client's own thread, not the main thread.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
    }

    /**
     * Here connect goes to a Java-WebSocket client, which cannot be reused, so a second call
     * throws IllegalStateException; android-websockets' connect instead starts a new connection
     * thread once the old one has ended.
     */
    public void connect() {
        socket.connect();
    }

    public boolean isConnected() {
        return socket.isOpen();
    }

    public void send(String message) {
        socket.send(message);
    }

    public void disconnect() {
        socket.close();
    }
}
