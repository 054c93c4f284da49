// Places stand-in: the Places details service (maps.googleapis.com over HTTPS, port 443 on this
// machine through stubs/hosts). Its key and self-signed certificate are made at build time by
// keytool (the pom, into target/); tests trust the certificate through javax.net.ssl.trustStore.
// The places come from places.json beside this file; a details answer is computed from the place
// the reference names, in the shape of the Places API (status, result).
package stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads places.json into a map keyed by reference, builds a TLS context from the build-time PKCS12
 * key, and serves details answers on loopback port 443 through the backend's pool until its
 * stoppers run; each answer is computed by details from the request query alone.
 */
final class Places {
    static final char[] PASSWORD = "places".toCharArray();

    public static class Review { public String author_name, text; public int rating; public long time; }
    public static class Event { public String summary, url; public long start_time; }
    public static class Place {
        public String reference, name, formatted_address, formatted_phone_number, website;
        public List<Review> reviews = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
    }
    public static class Data { public List<Place> places; }

    /** Serves /maps/api/place/details/json on port 443 until the backend stops. */
    static void start(Backend b) throws IOException {
        Map<String, Place> places = new HashMap<>();
        try (InputStream in = Places.class.getResourceAsStream("places.json")) {
            for (Place p : Backend.JSON.readValue(in, Data.class).places) places.put(p.reference, p);
        }
        SSLContext tls;
        try (InputStream in = Places.class.getResourceAsStream("places-key.p12")) {
            if (in == null) throw new IOException("stubs/server/places-key.p12 is made by the build (mvn test-compile)");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Places stand-in key", e);
        }
        HttpsServer s = b.bind(p -> HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0), 443);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/maps/api/place/details/json", ex -> {
            Map<String, Object> out = details(places, ex.getRequestURI().getRawQuery());
            if (b.verbose) System.out.println(out.get("status") + " https://maps.googleapis.com" + ex.getRequestURI());
            byte[] body = Backend.JSON.writeValueAsBytes(out);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.setExecutor(b.pool);
        s.start();
        b.stoppers.add(() -> s.stop(0));
    }

    /** The details of the place the reference names: its contact data, reviews newest first, events soonest first. */
    static Map<String, Object> details(Map<String, Place> places, String rawQuery) {
        String reference = null;
        // Only reference is read; a missing key parameter gets no REQUEST_DENIED here, unlike the
        // real service.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            if (pair.startsWith("reference=")) reference = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("html_attributions", List.of());
        Place p = reference == null ? null : places.get(reference);
        if (p == null) {
            out.put("status", reference == null || reference.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
            return out;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("reference", p.reference);
        r.put("name", p.name);
        r.put("formatted_address", p.formatted_address);
        if (p.formatted_phone_number != null) r.put("formatted_phone_number", p.formatted_phone_number);
        if (p.website != null) r.put("website", p.website);
        r.put("url", "https://maps.google.com/?q=" + URLEncoder.encode(p.name + ", " + p.formatted_address, StandardCharsets.UTF_8));
        List<Review> reviews = new ArrayList<>(p.reviews);
        // All reviews come back newest first, whereas the real service returns at most five, by
        // relevance unless asked otherwise.
        reviews.sort(Comparator.comparingLong((Review v) -> -v.time));
        if (!reviews.isEmpty()) {
            r.put("reviews", reviews);
            r.put("rating", Math.round(reviews.stream().mapToInt(v -> v.rating).average().orElse(0) * 10) / 10.0);
        }
        List<Event> events = new ArrayList<>(p.events);
        events.sort(Comparator.comparingLong(e -> e.start_time));
        if (!events.isEmpty()) r.put("events", events);
        out.put("result", r);
        out.put("status", "OK");
        return out;
    }
}
