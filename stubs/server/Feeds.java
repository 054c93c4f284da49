// Backend stand-in: the feeds, in the JSON FeedFetcher, NestedFeedFetcher and ItemDetailActivity parse
// (typed item maps, group headers, then the next page as a bare integer, -1 on the last page), and
// search, suggestions and similar items. Every answer is computed from Backend's state and the request.
package stubs.server;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import stubs.server.Backend.*;

final class Feeds {
    /** The most items a page holds, whatever page_length asks. Pages count from 0. */
    static final int PAGE = 8;
    static final String[] TYPES = {"link", "app", "event"};
    static final Comparator<Item> NEWEST = Comparator.comparing((Item it) -> it.first_indexed).reversed();

    static void register(Backend b) {
        Map<String, Action> a = b.actions;
        a.put("get_item", r -> {
            Item it = b.item(r.arg("item_id"));
            return it == null ? new ArrayList<>() : new ArrayList<>(List.of(row(b, it, r.user)));
        });
        a.put("get_recs_chronological", r -> recs(b, r));
        a.put("get_app_recs_grouped", r -> recs(b, r));
        a.put("get_most_popular", r -> page(b, r, sort(b, visible(b, r.user, r.q("filter")), "popular"), "page_num", null, null));
        a.put("get_social_new", r -> page(b, r, sort(b, visible(b, r.user, r.q("filter")), "social"), "page_num", null, null));
        a.put("get_trending", r -> page(b, r, sort(b, visible(b, r.user, r.q("filter")), "trending"), "page_num",
                it -> new String[] {source(it.url), "source", source(it.url)}, null));
        a.put("get_favorites", r -> page(b, r, byIds(b, r.need().favorites), "page_num", null, null));
        a.put("get_recently_viewed", r -> page(b, r, byIds(b, r.need().recently_viewed), "page_num", null, null));
        a.put("expand_date", r -> page(b, r, filter(visible(b, r.user, r.q("filter")),
                it -> (it.start_time != null ? it.start_time : it.first_indexed).startsWith(r.arg("datestr"))), null, null, null));
        a.put("get_featured_results", r -> {
            List<Object> out = new ArrayList<>();
            for (String type : TYPES) for (Item it : top(b, r.user, type, 2)) out.add(row(b, it, r.user));
            return out;
        });
        a.put("get_extended_featured_results", r -> {
            List<Object> out = new ArrayList<>();
            for (String type : TYPES) {
                List<Object> rowOfItems = new ArrayList<>();
                for (Item it : top(b, r.user, type, 5)) rowOfItems.add(row(b, it, r.user));
                out.add(rowOfItems);
            }
            out.add(-1);
            return out;
        });
        a.put("search", r -> search(b, r));
        a.put("expand_keyword_results", r -> search(b, r));
        a.put("search_domain", r -> page(b, r, filter(visible(b, r.user, r.q("content_type")),
                it -> !r.arg("query").isEmpty() && source(it.url).contains(source(r.arg("query")))), "page", null, null));
        a.put("get_collection_items", r -> collectionItems(b, r));
        a.put("recommend_similar", r -> similar(b, r));
        a.put("get_events_for_user", r -> events(b, r, null));
        a.put("get_events_for_user_topic", r -> events(b, r, r.arg("topic")));
        a.put("get_suggested_keywords", r -> suggested(b, r.user));
        a.put("keyword_autocomplete", r -> autocomplete(b, r));
    }

    // ---- items as the parsers read them

    static String image(Item it) { return "http://cdn.example/item_images/" + it.id + ".jpg"; }

    static Map<String, Object> named(int id, String name, String imageUrl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("image_url", imageUrl);
        return m;
    }

    static Map<String, Object> row(Backend b, Item it, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", it.type);
        String topic = b.topics.get(it.topic);
        if (topic != null) {
            m.put("topic_name", topic);
            m.put("topic_id", it.topic);
        }
        m.put("description", it.description);
        m.put("like_state", u != null && u.favorites.contains(it.id) ? 1 : 0);
        if (it.type.equals("link")) {
            m.put("link_id", it.id);
            m.put("title", it.title);
            m.put("url", it.url);
            m.put("category", topic == null ? source(it.url) : topic);
            if (!it.keywords.isEmpty()) m.put("keywords", String.join(",", it.keywords));
            m.put("image_url", image(it));
            m.put("image_width", 640);
            m.put("image_height", 360);
            m.put("first_indexed", it.first_indexed);
            m.put("last_updated", it.first_indexed);
            m.put("numlikes", it.numlikes);
            m.put("numshares", it.numshares);
        } else if (it.type.equals("app")) {
            m.put("app_id", it.id);
            m.put("name", it.title);
            m.put("marketlink", it.url);
            m.put("image", image(it));
            m.put("category", topic);
            m.put("updated", it.updated);
            m.put("publisher", it.publisher);
            m.put("size", it.size);
            m.put("installs", it.installs);
            for (int i = 1; i <= 4; i++) m.put("screenshot" + i, "http://cdn.example/item_images/" + it.id + "_s" + i + ".jpg");
            m.put("rating", it.rating);
            m.put("num_ratings", it.num_ratings);
            m.put("price", it.price);
        } else {
            m.put("id", String.valueOf(it.id));
            m.put("title", it.title);
            m.put("url", it.url);
            m.put("image", image(it));
            m.put("modified", it.first_indexed);
            m.put("owner", it.owner);
            m.put("start_time", it.start_time);
            m.put("duration", it.duration);
            m.put("venue_name", it.venue_name);
            m.put("venue_address", it.venue_address);
            m.put("city_name", it.city_name);
            m.put("latitude", it.latitude);
            m.put("longitude", it.longitude);
        }
        return m;
    }

    /**
     * One page of items (all of them when the request has no page parameter), each group's header
     * before its items when group gives (title, reason_code, reason_extra or null for the count),
     * then the next page number or -1.
     */
    static List<Object> page(Backend b, Req r, List<Item> items, String pageParam,
                             Function<Item, String[]> group, BiConsumer<Item, Map<String, Object>> extra) {
        int page = pageParam == null ? -1 : Backend.toInt(r.q(pageParam), -1);
        int size = Math.max(1, Math.min(PAGE, Backend.toInt(r.q("page_length"), PAGE)));
        List<Item> part = items;
        int next = -1;
        if (page >= 0) {
            int from = Math.min(page * size, items.size()), to = Math.min(from + size, items.size());
            part = items.subList(from, to);
            if (to < items.size()) next = page + 1;
        }
        Map<String, String[]> headers = new LinkedHashMap<>();
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        for (Item it : part) {
            String[] g = group == null ? new String[] {""} : group.apply(it);
            headers.putIfAbsent(g[0], g);
            groups.computeIfAbsent(g[0], k -> new ArrayList<>()).add(it);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Item>> e : groups.entrySet()) {
            if (group != null) {
                String[] g = headers.get(e.getKey());
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("type", "group");
                h.put("title", g[0]);
                h.put("reason_code", g[1]);
                h.put("reason_extra", g[2] != null ? g[2] : (Object) e.getValue().size());
                out.add(h);
            }
            for (Item it : e.getValue()) {
                Map<String, Object> m = row(b, it, r.user);
                if (extra != null) extra.accept(it, m);
                out.add(m);
            }
        }
        out.add(next);
        return out;
    }

    // ---- choosing and ordering items

    static Set<String> types(String filter) {
        String f = filter == null ? "" : filter.toLowerCase();
        if (f.startsWith("web") || f.startsWith("link") || f.startsWith("news")) return Set.of("link");
        if (f.startsWith("app")) return Set.of("app");
        if (f.startsWith("event")) return Set.of("event");
        return Set.of(TYPES);
    }

    /** The items of the filter's types the user has not hidden, removed the source of or disliked, newest first. */
    static List<Item> visible(Backend b, User u, String filter) {
        Set<String> types = types(filter);
        List<Item> out = new ArrayList<>();
        for (Item it : b.items.values()) {
            if (!types.contains(it.type)) continue;
            if (u != null && (u.hidden.contains(it.id) || u.removed_urls.contains(source(it.url)) || disliked(u, it))) continue;
            out.add(it);
        }
        out.sort(NEWEST);
        return out;
    }

    static boolean disliked(User u, Item it) {
        for (String kw : it.keywords)
            if (Backend.indexOfIgnoreCase(u.less_keywords, kw) >= 0 && Backend.indexOfIgnoreCase(u.keywords, kw) < 0) return true;
        return false;
    }

    static List<Item> filter(List<Item> items, Predicate<Item> keep) {
        List<Item> out = new ArrayList<>();
        for (Item it : items) if (keep.test(it)) out.add(it);
        return out;
    }

    static List<Item> byIds(Backend b, List<Integer> ids) {
        List<Item> out = new ArrayList<>();
        for (int id : ids) if (b.items.containsKey(id)) out.add(b.items.get(id));
        return out;
    }

    static int count(Backend b, Item it, String what) {
        int n = 0;
        if (what.equals("collected")) {
            for (Coll c : b.collections.values()) for (Entry e : c.entries) if (e.item == it.id) n++;
        } else {
            for (User u : b.users) if ((what.equals("viewed") ? u.recently_viewed : u.favorites).contains(it.id)) n++;
        }
        return n;
    }

    /** Sorts (stably, so ties stay newest first) by popularity, social activity or trend; else leaves the order. */
    static List<Item> sort(Backend b, List<Item> items, String order) {
        String o = order == null ? "" : order.toLowerCase();
        if (o.contains("popular")) items.sort(Comparator.comparingInt(it -> -(it.numlikes + 3 * count(b, it, "favorites"))));
        else if (o.contains("social")) items.sort(Comparator.comparingInt(it -> -(it.numshares + 5 * count(b, it, "collected"))));
        else if (o.contains("trend")) items.sort(Comparator.comparingInt(it -> -count(b, it, "viewed")));
        return items;
    }

    static List<Item> top(Backend b, User u, String type, int n) {
        List<Item> items = sort(b, visible(b, u, type), "popular");
        return items.subList(0, Math.min(n, items.size()));
    }

    /** True when every word of query is in the item's title, description, keywords or topic. */
    static boolean match(Backend b, Item it, String query) {
        String hay = (it.title + " " + it.description + " " + String.join(" ", it.keywords) + " " + b.topics.get(it.topic)).toLowerCase();
        String[] words = query.trim().toLowerCase().split("\\s+");
        if (words[0].isEmpty()) return false;
        for (String w : words) if (!hay.contains(w)) return false;
        return true;
    }

    /** Why the item is in the user's feed: a followed keyword, else a subscribed topic; null if neither. */
    static String[] reason(Backend b, User u, Item it) {
        for (String kw : u.keywords) if (match(b, it, kw)) return new String[] {kw, "keyword", kw};
        if (u.topics.contains(it.topic)) return new String[] {b.topics.get(it.topic), "topic", null};
        return null;
    }

    static String source(String url) {
        String s = url == null ? "" : url.trim().toLowerCase().replaceFirst("^[a-z]+://", "").replaceFirst("[/?#:].*", "");
        return s.startsWith("www.") ? s.substring(4) : s;
    }

    // ---- the feeds

    /** The signed-in user's subscriptions grouped by reason (the most popular items when none match); everything by topic when signed out. */
    static Object recs(Backend b, Req r) {
        List<Item> all = visible(b, r.user, r.q("filter"));
        if (r.user == null)
            return page(b, r, all, "page_num", it -> new String[] {b.topics.getOrDefault(it.topic, source(it.url)), "topic", null}, null);
        List<Item> mine = filter(all, it -> reason(b, r.user, it) != null);
        if (mine.isEmpty())
            return page(b, r, sort(b, all, "popular"), "page_num", it -> new String[] {"+Popular on Glean", "popular", null}, null);
        return page(b, r, mine, "page_num", it -> reason(b, r.user, it), null);
    }

    /** Items matching the query; the first page goes into the user's recent searches. */
    static Object search(Backend b, Req r) {
        String query = r.arg("query");
        User u = r.user;
        if (u != null && !query.isEmpty() && Backend.toInt(r.q("page"), 0) == 0) {
            int i = Backend.indexOfIgnoreCase(u.searches, query);
            if (i >= 0) u.searches.remove(i);
            u.searches.add(0, query);
            while (u.searches.size() > 20) u.searches.remove(20);
        }
        return page(b, r, filter(visible(b, u, r.q("content_type")), it -> match(b, it, query)), "page", null, null);
    }

    /** A topic's items (collection_id is a topic id) or a collection's, with their comments. */
    static Object collectionItems(Backend b, Req r) {
        int id = Backend.toInt(r.arg("collection_id"), -1);
        if (b.topics.containsKey(id))
            return page(b, r, sort(b, filter(visible(b, r.user, r.q("content_type")), it -> it.topic == id), r.q("sort_order")), "page", null, null);
        Coll c = b.collections.get(id);
        boolean mayRead = c != null && (r.user != null && r.user.collections.contains(id) || "Public".equalsIgnoreCase(c.visibility));
        Map<Integer, Entry> entries = new LinkedHashMap<>();
        if (mayRead) for (Entry e : c.entries) entries.put(e.item, e);
        Set<String> types = types(r.q("content_type"));
        List<Item> items = filter(byIds(b, new ArrayList<>(entries.keySet())), it -> types.contains(it.type));
        return page(b, r, items, "page", null, (it, m) -> {
            Entry e = entries.get(it.id);
            m.put("collection_id", c.id);
            m.put("collection_name", c.name);
            if (!e.comment.isEmpty()) m.put("comment", e.comment);
            if (b.topics.containsKey(e.topic)) {
                m.put("topic_name", b.topics.get(e.topic));
                m.put("topic_id", e.topic);
            }
        });
    }

    /** Items sharing keywords (or words of the title when the item is unknown) or the topic; a known item counts as viewed. */
    static Object similar(Backend b, Req r) {
        Item ref = b.item(r.arg("item_id"));
        if (ref != null && r.user != null) Backend.addFirst(r.user.recently_viewed, ref.id, 50);
        Set<String> words = new HashSet<>();
        for (String kw : ref != null ? ref.keywords : List.of(r.arg("title")))
            for (String w : kw.toLowerCase().split("\\W+")) if (w.length() > 2) words.add(w);
        int topic = ref != null ? ref.topic : Backend.toInt(r.q("topic_id"), -1);
        String title = ref != null ? ref.title : r.arg("title");
        Map<Integer, Integer> score = new HashMap<>();
        for (Item it : visible(b, r.user, null)) {
            if (it == ref || it.title.equalsIgnoreCase(title)) continue;
            Set<String> shared = new HashSet<>();
            for (String kw : it.keywords) for (String w : kw.toLowerCase().split("\\W+")) if (words.contains(w)) shared.add(w);
            int s = shared.size() + (it.topic == topic ? 1 : 0);
            if (s > 0) score.put(it.id, s);
        }
        List<Item> items = byIds(b, new ArrayList<>(score.keySet()));
        items.sort(Comparator.comparingInt((Item it) -> -score.get(it.id)).thenComparing(NEWEST));
        int n = Math.max(1, Math.min(50, Backend.toInt(r.q("num_results"), 12)));
        List<Object> out = new ArrayList<>();
        for (Item it : items.subList(0, Math.min(n, items.size()))) out.add(row(b, it, r.user));
        return out;
    }

    /** Events: of a topic or keyword, or the user's; within radius miles of a given place; soonest first unless viewtype sorts. */
    static Object events(Backend b, Req r, String topic) {
        List<Item> ev = visible(b, r.user, "events");
        String view = r.arg("viewtype");
        if (topic != null) {
            ev = filter(ev, it -> topic.equalsIgnoreCase(b.topics.get(it.topic)) || match(b, it, topic));
        } else if (r.user != null && (view.isEmpty() || view.equals("recommended"))) {
            List<Item> mine = filter(ev, it -> reason(b, r.user, it) != null);
            if (!mine.isEmpty()) ev = mine;
        }
        double lat = number(r.q("latitude")), lon = number(r.q("longitude")), radius = number(r.q("radius"));
        if ((lat != 0 || lon != 0) && radius > 0) ev = filter(ev, it -> miles(lat, lon, it.latitude, it.longitude) <= radius);
        if (view.isEmpty() || view.equals("recommended")) ev.sort(Comparator.comparing((Item it) -> it.start_time));
        else sort(b, ev, view);
        return page(b, r, ev, "pagenum", null, null);
    }

    static double number(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3959 * 2 * Math.asin(Math.sqrt(h));
    }

    // ---- keyword suggestions

    /**
     * recommended: keywords of the user's items not yet followed (signed out, as onboarding's topic choice asks: the five
     * topics holding the most items); trending: keywords of the most liked and viewed items.
     */
    static Object suggested(Backend b, User u) {
        Map<String, Integer> rec = new LinkedHashMap<>(), all = new LinkedHashMap<>(), trend = new LinkedHashMap<>(), byTopic = new LinkedHashMap<>();
        for (Item it : visible(b, u, null)) {
            if (b.topics.containsKey(it.topic)) byTopic.merge(b.topics.get(it.topic), 1, Integer::sum);
            boolean mine = u != null && reason(b, u, it) != null;
            for (String kw : it.keywords) {
                all.merge(kw, 1, Integer::sum);
                if (mine) rec.merge(kw, 1, Integer::sum);
                trend.merge(kw, it.numlikes + 10 * count(b, it, "viewed"), Integer::sum);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("recommended", u == null ? best(byTopic, null, 5) : best(rec.isEmpty() ? all : rec, u, 12));
        m.put("trending", best(trend, null, 8));
        return m;
    }

    static List<String> best(Map<String, Integer> counts, User leaveOut, int n) {
        List<String> out = new ArrayList<>();
        for (String kw : counts.keySet()) if (leaveOut == null || Backend.indexOfIgnoreCase(leaveOut.keywords, kw) < 0) out.add(kw);
        out.sort(Comparator.comparingInt(kw -> -counts.get(kw)));
        return out.subList(0, Math.min(n, out.size()));
    }

    /** Keywords, then topics as "name:id", that start with the text, then those that contain it. */
    static Object autocomplete(Backend b, Req r) {
        String q = r.arg("query").toLowerCase();
        TreeMap<String, String> candidates = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Item it : b.items.values()) for (String kw : it.keywords) candidates.put(kw, kw);
        if (r.user != null) for (String kw : r.user.keywords) candidates.put(kw, kw);
        List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
        List<String[]> named = new ArrayList<>();
        for (String kw : candidates.keySet()) named.add(new String[] {kw, kw});
        for (Map.Entry<Integer, String> t : b.topics.entrySet()) named.add(new String[] {t.getValue(), Backend.topicEntry(t.getValue(), t.getKey())});
        for (String[] n : named) {
            String l = n[0].toLowerCase();
            if (q.isEmpty()) continue;
            if (l.startsWith(q)) starts.add(n[1]);
            else if (l.contains(q)) contains.add(n[1]);
        }
        starts.addAll(contains);
        return Collections.singletonMap("recommended", starts.subList(0, Math.min(20, starts.size())));
    }
}
