// Backend stand-in: the app's own servers on this machine (stubs/hosts points their names at it).
// Port 8082 serves feeds.example, app.contentfeed.example and app.newsfeed.example; port 80 serves
// app.newsfeed.example's banner and cdn.example's images (both ports run the same handlers).
// State lives in memory; items and topics come from data.json beside this file. Feeds.java holds
// the feeds. Query parameter names are those of HttpFetcher.PARAMS (and of the app's URL builders).
package stubs.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Backend {
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final String[] FIXED_COLLECTIONS = {"Shared Items", "My Bookmarks"};
    /** The one backend of the JVM (BackendStandIn reaches it from every class loader). */
    public static final Backend instance = new Backend();

    public static class Item {
        public int id, topic, numlikes, numshares, num_ratings;
        public String type, title, description, url, first_indexed;
        public List<String> keywords = new ArrayList<>();
        public String publisher, rating, installs, size, price, updated;                    // apps
        public String start_time, duration, venue_name, venue_address, city_name, owner;   // events
        public double latitude, longitude;
    }
    public static class Data { public Map<Integer, String> topics; public List<Item> items; }
    public static class User {
        public int uid, ui_variant, first_time = 1;
        public String email, password, first_name, last_name, birthday, cookie, authtoken, fb_at, gcm_regid;
        public List<String> keywords = new ArrayList<>(), less_keywords = new ArrayList<>(),
                removed_urls = new ArrayList<>(), searches = new ArrayList<>(), push_opened = new ArrayList<>();
        public List<Integer> topics = new ArrayList<>(), collections = new ArrayList<>(),
                favorites = new ArrayList<>(), recently_viewed = new ArrayList<>(), hidden = new ArrayList<>();
    }
    public static class Entry { public int item, topic; public String comment; }
    public static class Coll {
        public int id, owner;
        public String name, visibility;
        public boolean fixed;
        public List<Entry> entries = new ArrayList<>();   // newest first
    }

    /** A request the stand-in refuses: answered with its status and {"Status":"Error","error":...}. */
    static class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }
    interface Action { Object run(Req r) throws Exception; }
    static class Req {
        final Map<String, String> q;
        final User user;
        Req(Map<String, String> q, User user) { this.q = q; this.user = user; }
        String q(String name) { return q.get(name); }
        String arg(String name) { String v = q.get(name); return v == null ? "" : v.trim(); }
        User need() { if (user == null) throw new Refused(401, "Not signed in"); return user; }
    }

    Map<Integer, String> topics;
    Map<Integer, Item> items;
    List<User> users;
    Map<Integer, Coll> collections;
    int nextUid, nextCollection, nextItem;
    final Map<String, Action> actions = new HashMap<>();
    final List<Runnable> stoppers = new ArrayList<>();
    ExecutorService pool;
    public boolean verbose;
    final SecureRandom random = new SecureRandom();

    Backend() {
        accountActions();
        userActions();
        Feeds.register(this);
        reset();
    }

    /** Starts the servers; does nothing when they run. Other stand-ins start theirs here too. */
    public synchronized void start() throws IOException {
        if (!stoppers.isEmpty()) return;
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        stoppers.add(() -> pool.shutdownNow());
        listen(8082, ex -> {
            Object[] reply = respond(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Cookie"));
            ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
            byte[] body = (byte[]) reply[2];
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        Places.start(this);
        // cdn.example's topic image paths hold spaces, which the JVM's HttpURLConnection (unlike
        // Android's) sends unencoded; HttpServer cuts such a path, so port 80 reads requests itself
        ServerSocket socket = bind(port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), 80);
        stoppers.add(() -> { try { socket.close(); } catch (IOException e) { } });
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        Chat.start(this);
    }

    interface Binder<T> { T bind(int port) throws IOException; }

    <T> T bind(Binder<T> binder, int port) throws IOException {
        try {
            return binder.bind(port);
        } catch (BindException e) {
            stop();
            throw new IllegalStateException("Port " + port + " is taken: is another backend stand-in running?", e);
        }
    }

    /** Serves handler on loopback at port until stop(). */
    public synchronized HttpServer listen(int port, HttpHandler handler) throws IOException {
        HttpServer s = bind(p -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0), port);
        s.createContext("/", handler);
        s.setExecutor(pool);
        s.start();
        stoppers.add(() -> s.stop(0));
        return s;
    }

    public synchronized void stop() {
        for (Runnable r : stoppers) r.run();
        stoppers.clear();
        pool = null;
    }

    /** Forgets every user and change: the items and topics are those of data.json again. */
    public synchronized void reset() {
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            Data d = JSON.readValue(in, Data.class);
            topics = new TreeMap<>(d.topics);
            items = new LinkedHashMap<>();
            for (Item it : d.items) items.put(it.id, it);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server/data.json", e);
        }
        users = new ArrayList<>();
        collections = new LinkedHashMap<>();
        nextUid = 1;
        nextCollection = 1001;
        nextItem = 5001;
        Chat.reset();
    }

    /** The user's state as plain maps and lists (for tests), or null. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> userView(String email) {
        User u = byEmail(email);
        return u == null ? null : JSON.convertValue(u, Map.class);
    }

    public List<Map<String, Object>> chatRoom(String room) { return Chat.messages(room); }

    /** Registers as the register action does and answers the same map. */
    public synchronized Map<String, Object> register(String email, String password, String first, String last, String birthday) {
        Map<String, String> q = new HashMap<>();
        q.put("email", email); q.put("password", password); q.put("first_name", first);
        q.put("last_name", last); q.put("birthday", birthday);
        return account(newUser(new Req(q, null)));
    }

    // ---- HTTP

    /** One request read off the socket: the target is all between the method and " HTTP/". */
    void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) {
                if (c == '\n') {
                    if (line.length() == 0) break;
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (c != '\r') line.append((char) c);
            }
            String request = lines.isEmpty() ? "" : lines.get(0);
            int from = request.indexOf(' ') + 1, to = request.lastIndexOf(" HTTP/");
            String target = to > from ? request.substring(from, to) : "/";
            String cookie = null;
            for (String h : lines) if (h.toLowerCase().startsWith("cookie:")) cookie = h.substring(7).trim();
            int q = target.indexOf('?');
            String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
            Object[] reply = respond(path.replaceFirst("^https?://[^/]*", ""), q < 0 ? null : target.substring(q + 1), cookie);
            byte[] body = (byte[]) reply[2];
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + " " + (reply[0].equals(200) ? "OK" : "Error") + "\r\nContent-Type: " + reply[1]
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The answer to a GET: {status, content type, body}. */
    Object[] respond(String path, String rawQuery, String cookie) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object out;
            synchronized (this) { out = answer(path, rawQuery, cookie); }
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (out instanceof String) {
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                body = JSON.writeValueAsBytes(out);
            }
        } catch (Refused e) {
            status = e.status;
            body = JSON.writeValueAsBytes(error(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = JSON.writeValueAsBytes(error(e.toString()));
        }
        if (verbose)
            System.out.println(status + " " + path + (rawQuery == null ? "" : "?" + rawQuery.replaceAll("authtoken=[^&]*", "authtoken=<hidden>")));
        return new Object[] {status, type, body};
    }

    Object answer(String path, String rawQuery, String cookie) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").replaceFirst("^\\?+", "");
                if (!name.isEmpty()) q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (path.matches(".*\\.(jpe?g|png|gif)")) return image(path);
        Action a = actions.get(path.substring(1));
        if (a == null) throw new Refused(404, "No such action: " + path);
        return a.run(new Req(q, session(cookie, q)));
    }

    /** The user of the session cookie, else of the uid and authtoken parameters. */
    User session(String cookieHeader, Map<String, String> q) {
        if (cookieHeader != null) {
            for (String c : cookieHeader.split(";"))
                for (User u : users) if (u.cookie.equals(c.trim())) return u;
        }
        for (User u : users)
            if (String.valueOf(u.uid).equals(q.get("uid")) && u.authtoken.equals(q.get("authtoken"))) return u;
        return null;
    }

    /** A solid image for cdn paths: topic images by topic name, item images by item id. */
    byte[] image(String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String name = file.substring(0, file.lastIndexOf('.'));
        if (path.startsWith("/topic_images/") && !topics.containsValue(name)
                || path.startsWith("/item_images/") && item(name.replaceFirst("_.*", "")) == null)
            throw new Refused(404, "No such image: " + path);
        int w = 320, h = path.startsWith("/item_images/") ? 180 : 320;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0x404040 | (path.hashCode() & 0xbfbfbf));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, file.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    // ---- state helpers

    static Map<String, Object> ok() { return Collections.singletonMap("Status", "OK"); }
    static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "Error");
        m.put("error", message);
        return m;
    }
    static int toInt(String s, int otherwise) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return otherwise; }
    }
    static int indexOfIgnoreCase(List<String> list, String s) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(s)) return i;
        return -1;
    }
    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    User byEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }
    Item item(String id) { return items.get(toInt(id, -1)); }
    Item needItem(String id) {
        Item it = item(id);
        if (it == null) throw new Refused(404, "No such item: " + id);
        return it;
    }
    Coll newCollection(User u, String name, String visibility, boolean fixed) {
        Coll c = new Coll();
        c.id = nextCollection++;
        c.owner = u.uid;
        c.name = name;
        c.visibility = visibility;
        c.fixed = fixed;
        collections.put(c.id, c);
        u.collections.add(c.id);
        return c;
    }
    static void addFirst(List<Integer> list, int id, int max) {
        list.remove((Integer) id);
        list.add(0, id);
        while (list.size() > max) list.remove(list.size() - 1);
    }
    static String topicEntry(String name, int id) { return name + ":" + id; }

    // ---- accounts: register, login, get_me

    User newUser(Req r) {
        String email = r.arg("email"), password = r.q("password") == null ? "" : r.q("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Refused(400, "Enter a valid email address");
        if (byEmail(email) != null) throw new Refused(409, "This email is already registered");
        if (password.isEmpty()) throw new Refused(400, "Enter a password");
        User u = new User();
        u.uid = nextUid++;
        u.email = email;
        u.password = password;
        u.first_name = r.arg("first_name");
        u.last_name = r.arg("last_name");
        u.birthday = r.arg("birthday");
        u.cookie = "glean_session=" + token();
        u.authtoken = token();
        u.ui_variant = u.uid % 3;
        users.add(u);
        for (String name : FIXED_COLLECTIONS) newCollection(u, name, "Private", true);
        return u;
    }

    static Map<String, Object> account(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "OK");
        m.put("uid", u.uid);
        m.put("cookie", u.cookie);
        m.put("authtoken", u.authtoken);
        m.put("email", u.email);
        m.put("first_name", u.first_name);
        m.put("last_name", u.last_name);
        m.put("birthday", u.birthday);
        m.put("ui_variant", u.ui_variant);
        return m;
    }

    void accountActions() {
        actions.put("register", r -> account(newUser(r)));
        actions.put("login", r -> {
            User u = byEmail(r.arg("email"));
            if (u == null || !u.password.equals(r.q("password"))) throw new Refused(403, "Wrong email or password");
            return account(u);
        });
        actions.put("get_me", r -> {
            User u = r.need();
            List<Map<String, Object>> ts = new ArrayList<>(), cs = new ArrayList<>();
            for (int id : u.topics) ts.add(Feeds.named(id, topics.get(id), "http://cdn.example/topic_images/" + topics.get(id) + ".jpg"));
            for (int id : u.collections) {
                Coll c = collections.get(id);
                cs.add(Feeds.named(id, c.name, c.entries.isEmpty() ? "" : Feeds.image(items.get(c.entries.get(0).item))));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", u.uid);
            m.put("email", u.email);
            m.put("name", (u.first_name + " " + u.last_name).trim());
            m.put("keywords", u.keywords);
            m.put("topics", JSON.writeValueAsString(ts));
            m.put("collections", JSON.writeValueAsString(cs));
            m.put("ui_variant", u.ui_variant);
            m.put("fb_at", u.fb_at);
            m.put("first_time", u.first_time);
            u.first_time = 0;
            return m;
        });
    }

    // ---- the signed-in user's keywords, topics, collections, favorites, hidden items, push

    void userActions() {
        actions.put("set_gcm_regid", r -> { r.need().gcm_regid = r.arg("regid"); return ok(); });
        actions.put("track_push_opened", r -> { r.need().push_opened.add(r.arg("tracker_id")); return ok(); });
        actions.put("add_user_keyword", r -> {
            User u = r.need();
            String kw = r.arg("keyword");
            if (kw.isEmpty()) throw new Refused(400, "Empty keyword");
            if (indexOfIgnoreCase(u.keywords, kw) < 0) u.keywords.add(kw);
            return ok();
        });
        actions.put("remove_user_keyword", r -> {
            User u = r.need();
            int i = indexOfIgnoreCase(u.keywords, r.arg("keyword"));
            if (i >= 0) u.keywords.remove(i);
            return ok();
        });
        actions.put("update_user_keyword", r -> {
            User u = r.need();
            String kw = r.arg("new_keyword");
            if (kw.isEmpty()) throw new Refused(400, "Empty keyword");
            int i = indexOfIgnoreCase(u.keywords, r.arg("keyword"));
            if (i >= 0) u.keywords.set(i, kw); else u.keywords.add(kw);
            return ok();
        });
        actions.put("remove_user_url", r -> {
            String source = Feeds.source(r.arg("url"));
            if (source.isEmpty()) throw new Refused(400, "Empty url");
            User u = r.need();
            if (!u.removed_urls.contains(source)) u.removed_urls.add(source);
            return ok();
        });
        actions.put("hide_item", r -> {
            User u = r.need();
            Item it = needItem(r.arg("item_id"));
            if (!u.hidden.contains(it.id)) u.hidden.add(it.id);
            for (String kw : r.arg("keywords").split(","))
                if (!kw.trim().isEmpty() && indexOfIgnoreCase(u.less_keywords, kw.trim()) < 0) u.less_keywords.add(kw.trim());
            return ok();
        });
        actions.put("add_favorite", r -> { addFirst(r.need().favorites, needItem(r.arg("item_id")).id, 500); return ok(); });
        actions.put("remove_favorite", r -> { r.need().favorites.remove((Integer) needItem(r.arg("item_id")).id); return ok(); });
        actions.put("create_item", r -> {
            String text = r.arg("text");
            if (text.isEmpty()) throw new Refused(400, "Nothing to share");
            String url = text.replaceFirst("(?s).*?(https?://\\S+).*", "$1");
            Item it = new Item();
            it.id = nextItem++;
            it.type = "link";
            it.url = url.startsWith("http") ? url : "";
            String title = text.replace(it.url, "").trim();
            it.title = title.isEmpty() ? Feeds.source(it.url) : title;
            it.description = text;
            it.first_indexed = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            items.put(it.id, it);
            return String.valueOf(it.id);
        });
        // topics are subscribed as collections: a topic id (re)subscribes it, another collection is followed
        actions.put("add_user_to_collection", r -> {
            User u = r.need();
            int id = toInt(r.arg("collection_id"), -1);
            List<Integer> list = topics.containsKey(id) ? u.topics : u.collections;
            Coll c = collections.get(id);
            if (!topics.containsKey(id) && (c == null || c.owner != u.uid && !"Public".equalsIgnoreCase(c.visibility)))
                throw new Refused(404, "No such topic or collection: " + r.arg("collection_id"));
            if (!list.contains(id)) list.add(id);
            return ok();
        });
        actions.put("delete_collection", r -> {
            User u = r.need();
            Integer id = toInt(r.arg("collection_id"), -1);
            if (u.topics.remove(id)) return ok();
            Coll c = collections.get(id);
            if (c == null || !u.collections.contains(id)) throw new Refused(404, "No such collection: " + r.arg("collection_id"));
            if (c.fixed) throw new Refused(403, c.name + " cannot be deleted");
            u.collections.remove(id);
            if (c.owner == u.uid) {
                collections.remove(id);
                for (User other : users) other.collections.remove(id);
            }
            return ok();
        });
        actions.put("create_collection", r -> {
            String name = r.arg("name");
            if (name.isEmpty()) throw new Refused(400, "Enter a name for the collection");
            return String.valueOf(newCollection(r.need(), name, r.arg("visibility").isEmpty() ? "Private" : r.arg("visibility"), false).id);
        });
        actions.put("add_item_to_collection", r -> {
            User u = r.need();
            Item it = needItem(r.arg("item_id"));
            Coll c = collections.get(toInt(r.arg("collection_id"), -1));
            if (c == null || c.owner != u.uid) throw new Refused(404, "No such collection: " + r.arg("collection_id"));
            c.entries.removeIf(e -> e.item == it.id);
            Entry e = new Entry();
            e.item = it.id;
            e.comment = r.arg("comment");
            e.topic = topics.containsKey(toInt(r.arg("topic_id"), -1)) ? toInt(r.arg("topic_id"), -1) : it.topic;
            c.entries.add(0, e);
            return ok();
        });
        actions.put("recent_searches", r -> Collections.singletonMap("recent", r.user == null ? List.of() : r.user.searches));
        actions.put("get_blue_banner_text", r -> {
            User u = null;
            for (User each : users) if (String.valueOf(each.uid).equals(r.q("user_id"))) u = each;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("msg", (u == null || u.first_name.isEmpty() ? "Enjoying Glean?" : u.first_name + ", enjoying Glean?")
                    + (u == null || u.favorites.isEmpty() ? "" : " You have " + u.favorites.size() + " favorites.") + " Tell us what you think.");
            m.put("url", "market://details?id=com.fenverex.delvvapp");
            m.put("button_text", "Rate Glean");
            m.put("image_url", "http://cdn.example/images/banner_icon.png");
            return m;
        });
    }
}
