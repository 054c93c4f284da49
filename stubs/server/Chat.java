// Chat server stand-in (chat.example:8084, through stubs/hosts): plain HTTP and the websocket on one
// port, read by hand. GET /room/<room> answers the room's stored messages and its active users;
// /socket/<room> takes the websocket. Both are signed as ChatActivity signs: user_id, nonce,
// timestamp and signature = SHA-1 hex of the sorted nonce, timestamp and the user's auth token,
// joined. A message frame {"body","user_id"} is stored and sent to every socket of the room as
// {from, body, timestamp, picurl}; a joining user is announced to the room as a notice {"msg"}.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

final class Chat {
    static final Map<String, List<Map<String, Object>>> rooms = new HashMap<>();
    static final Map<Socket, String[]> sockets = new LinkedHashMap<>();   // socket -> {room, uid}

    /** Serves port 8084 until the backend stops. */
    static void start(Backend backend) throws IOException {
        ServerSocket server = backend.bind(port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), 8084);
        backend.stoppers.add(() -> { try { server.close(); } catch (IOException e) { } reset(); });
        backend.pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    backend.pool.execute(() -> serve(backend, s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Forgets the rooms and closes the open sockets. */
    static synchronized void reset() {
        rooms.clear();
        for (Socket s : sockets.keySet()) try { s.close(); } catch (IOException e) { }
        sockets.clear();
    }

    static synchronized List<Map<String, Object>> messages(String room) {
        return new ArrayList<>(rooms.getOrDefault(room, List.of()));
    }

    static void serve(Backend backend, Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            Map<String, String> h = new HashMap<>();
            String request = null;
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) {
                if (c == '\n') {
                    if (line.length() == 0) break;
                    int colon = line.indexOf(":");
                    if (request == null) request = line.toString();
                    else if (colon > 0) h.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    line.setLength(0);
                } else if (c != '\r') line.append((char) c);
            }
            String target = request == null ? "/" : request.replaceFirst("^\\S+ (\\S+).*", "$1");
            int q = target.indexOf('?');
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) h.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                target = target.substring(0, q);
            }
            OutputStream out = socket.getOutputStream();
            Backend.User user = signer(backend, h);
            if (backend.verbose) System.out.println("chat " + target + (user == null ? " refused: bad signature" : " uid " + user.uid));
            String room = target.replaceFirst("^/(room|socket)/", "");
            if (!target.matches("/(room|socket)/[^/]+")) {
                reply(out, 404, Backend.error("No such path: " + target));
            } else if (user == null) {
                reply(out, 403, Backend.error("Bad signature"));
            } else if (target.startsWith("/room/")) {
                Map<String, Object> answer = new LinkedHashMap<>(), active = new LinkedHashMap<>();
                List<String[]> open;
                synchronized (Chat.class) { open = new ArrayList<>(sockets.values()); }
                for (String[] each : open)
                    if (each[0].equals(room)) active.put(each[1], Map.of("name", name(backend, each[1]), "picurl", picurl(each[1])));
                answer.put("messages", messages(room));
                answer.put("active_user_info", active);
                reply(out, 200, answer);
            } else if (!"websocket".equalsIgnoreCase(h.get("upgrade")) || h.get("sec-websocket-key") == null) {
                reply(out, 400, Backend.error("Not a websocket handshake"));
            } else {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                String uid = String.valueOf(user.uid);
                synchronized (Chat.class) { sockets.put(socket, new String[] {room, uid}); }
                try {
                    broadcast(room, Map.of("msg", user.first_name + " joined the chat"));
                    for (String text; (text = readText(socket, in)) != null; ) {
                        Map<?, ?> frame = Backend.JSON.readValue(text, Map.class);
                        String body = frame.get("body") == null ? "" : frame.get("body").toString();
                        if (body.trim().isEmpty()) continue;
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("from", name(backend, uid));
                        m.put("body", body);
                        m.put("timestamp", new SimpleDateFormat("HH:mm").format(new Date()));
                        m.put("picurl", picurl(uid));
                        synchronized (Chat.class) { rooms.computeIfAbsent(room, k -> new ArrayList<>()).add(m); }
                        broadcast(room, m);
                    }
                } finally {
                    synchronized (Chat.class) { sockets.remove(socket); }
                }
            }
            out.flush();
        } catch (Exception e) {
            // the client went away, or sent what is not JSON
        }
    }

    /** The user whose auth token signs user_id, nonce and timestamp as ChatActivity does, or null. */
    static Backend.User signer(Backend backend, Map<String, String> h) throws Exception {
        synchronized (backend) {
            for (Backend.User u : backend.users) {
                if (!String.valueOf(u.uid).equals(h.get("user_id")) || h.get("nonce") == null || h.get("timestamp") == null) continue;
                List<String> parts = new ArrayList<>(List.of(h.get("nonce"), h.get("timestamp"), u.authtoken));
                Collections.sort(parts);
                byte[] sha = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(sha).equals(h.get("signature")) ? u : null;
            }
        }
        return null;
    }

    static String name(Backend backend, String uid) {
        synchronized (backend) {
            for (Backend.User u : backend.users) if (String.valueOf(u.uid).equals(uid)) return u.first_name;
        }
        return "";
    }

    static String picurl(String uid) { return "http://cdn.example/user_images/" + uid + ".jpg"; }

    static void reply(OutputStream out, int status, Object answer) throws IOException {
        byte[] body = Backend.JSON.writeValueAsBytes(answer);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** Sends a text frame to every socket of the room. */
    static void broadcast(String room, Object message) throws IOException {
        byte[] text = Backend.JSON.writeValueAsBytes(message);
        List<Socket> to = new ArrayList<>();
        synchronized (Chat.class) { for (Map.Entry<Socket, String[]> e : sockets.entrySet()) if (e.getValue()[0].equals(room)) to.add(e.getKey()); }
        for (Socket s : to) {
            try { frame(s, 0x1, text); } catch (IOException e) { }   // that client went away
        }
    }

    static void frame(Socket s, int opcode, byte[] payload) throws IOException {
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) out.write(payload.length);
            else if (payload.length < 65536) { out.write(126); out.write(payload.length >> 8); out.write(payload.length); }
            else { out.write(127); for (int i = 56; i >= 0; i -= 8) out.write((int) ((long) payload.length >> i)); }
            out.write(payload);
            out.flush();
        }
    }

    /** The next text message from the client (pings answered), or null once it closes. */
    static String readText(Socket s, InputStream in) throws IOException {
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            long len = b1 & 0x7f;
            if (len >= 126) {
                int n = len == 126 ? 2 : 8;
                len = 0;
                for (int i = 0; i < n; i++) len = len << 8 | in.read();
            }
            // A client frame without the mask bit is read and used as it is here, unlike the
            // WebSocket protocol, under which a server must close the connection when a frame from
            // the client is not masked.
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
            byte[] payload = in.readNBytes((int) len);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = b0 & 0x0f;
            if (opcode == 0x8) { frame(s, 0x8, new byte[0]); return null; }
            if (opcode == 0x9) { frame(s, 0xA, payload); continue; }
            if (opcode == 0x0 || opcode == 0x1) text.write(payload);
            if ((b0 & 0x80) != 0 && (opcode == 0x0 || opcode == 0x1)) return text.toString(StandardCharsets.UTF_8);
        }
    }
}
