// Backend stand-in: what tests and the README use to run it. Tests call start() (idempotent) and
// reset() before each test, and read a user's state with user(email); main runs it alone.
package stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class BackendStandIn {
    private BackendStandIn() {}

    /**
     * The JVM's one Backend. Robolectric loads test classes anew in each sandbox, so a sandbox's
     * copy of this class calls the Backend of the system class loader (the test class path) when
     * there is one; then every sandbox shares the same servers and state.
     */
    static Object call(String method, Object... args) {
        try {
            Class<?> c;
            try {
                c = Class.forName("stubs.server.Backend", true, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException e) {
                c = Class.forName("stubs.server.Backend");
            }
            Object backend = c.getField("instance").get(null);
            for (Method m : c.getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(backend, args);
            throw new NoSuchMethodException(method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the servers (loopback ports 8082, 80, 8084 and 443) unless they run; fails if a port is taken. */
    public static void start() { call("start"); }

    public static void stop() { call("stop"); }

    /** Forgets all users and their changes; the items are those of data.json again. */
    public static void reset() { call("reset"); }

    /** The state of the user with this email (uid, cookie, authtoken, keywords, topics, gcm_regid, ...), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> user(String email) { return (Map<String, Object>) call("userView", email); }

    /** The chat room's stored messages ({from, body, timestamp, picurl}), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> chatRoom(String room) { return (List<Map<String, Object>>) call("chatRoom", room); }

    /** Creates an account as the register action does; answers uid, cookie and authtoken. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> register(String email, String password, String firstName, String lastName, String birthday) {
        return (Map<String, Object>) call("register", email, password, firstName, lastName, birthday);
    }

    public static void main(String[] args) throws Exception {
        Backend.instance.verbose = true;
        Backend.instance.start();
        System.out.println("Backend stand-in on loopback ports 8082, 80, 8084 and 443 (names in stubs/hosts); Ctrl-C ends it.");
        Thread.currentThread().join();
    }
}
