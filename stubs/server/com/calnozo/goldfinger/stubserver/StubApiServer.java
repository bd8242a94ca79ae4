/*
 * STAND-IN for the app's API server, used by tests and local runs; not part of the app.
 *
 * A small working replacement in plain Java: an HttpServer on 127.0.0.1 that keeps its state in
 * memory (accounts, tokens, follows, products, keeps, collections, likes, notifications, blog
 * posts, carts), starting from stubs/server/seed.json. It answers every request OutlandApi makes,
 * in the API's envelope {errors: [[text, code]], ok, request_time, status, results...}. Ids are
 * the API's unencoded OutlandIds (sequence * 100 + type); both id forms are accepted. Images are
 * one solid-colour placeholder PNG, or an uploaded avatar.
 *
 * Start: new StubApiServer(StubApiServer.DEFAULT_SEED).start(0) in a test, or
 * main([port [seed.json]]) from the test classpath.
 */
package com.calnozo.goldfinger.stubserver;

import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class StubApiServer {
    public static final File DEFAULT_SEED = new File("stubs/server/seed.json");

    private static final int USER = 0, COLLECTION = 1, PRODUCT = 2, KEEP = 4, BLOG_POST = 13;
    private static final long T0 = 1433160000000L; // 2015-06-01T12:00:00Z, the seed's first minute
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR42mM4sWMFHDEQxwEAg2EigT2kDbUAAAAASUVORK5CYII=");
    private static final String[] AVATAR_SLOTS = {"original", "main_hex", "main_hex_trans", "activity_hex",
            "navatar_hex", "navatar_hex_trans", "kept_by_hex", "kept_by_hex_trans", "keep_hex", "keep_hex_trans"};
    private static final String[] FILTER_GROUPS = {"category", "store"};

    private final Gson gson = new Gson();
    private HttpServer http;
    private String base;
    private long clock;
    private final Map<Integer, Long> sequences = new HashMap<>();

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Source> sources;
    private final Map<Long, Product> products = new LinkedHashMap<>();
    private final Map<Long, Keep> keeps = new LinkedHashMap<>();
    private final Map<Long, Coll> colls = new LinkedHashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Object> labs;
    private final String keepmark;

    static class User {
        String username, email, password, fname, lname, description, location;
        @SerializedName("fb_token") String fbToken;
        List<String> follows;
        transient long id, created;
        transient Set<User> following = new LinkedHashSet<>();
        transient boolean marketing = true, repost = true, postToFacebook, noIndex;
        transient int avatarVersion;
        transient byte[] avatar;
        transient List<Map<String, Object>> cart = new ArrayList<>();
    }

    static class Source {
        @SerializedName("display_name") String displayName;
        String label;
        @SerializedName("allow_purchase") boolean allowPurchase;
    }

    static class Product {
        String title, description, category, source, url, image;
        int cents;
        boolean available;
        LinkedHashMap<String, List<String>> options;
        @SerializedName("sold_out") List<Map<String, String>> soldOut;
        transient long id, created;
        transient Map<User, Long> likes = new LinkedHashMap<>();
    }

    static class Keep {
        long id, created;
        User author;
        Product product;
        Coll coll;
        Keep parent;
    }

    static class Coll {
        long id, created;
        User owner;
        String title, description;
    }

    static class Post {
        String author, title, slug, category, body;
        int type = BLOG_POST;
        transient long id, created;
    }

    static class Note {
        User to, actor;
        String type;
        Keep keep;
        long created;
    }

    static class Seed {
        List<User> users;
        Map<String, Source> sources;
        List<Product> products;
        List<SeedKeep> keeps;
        List<SeedLike> likes;
        List<Post> posts;
        Map<String, Object> labs;
        String keepmark;
    }

    static class SeedKeep {
        String user, collection;
        @SerializedName("collection_description") String collectionDescription;
        Integer product, parent;
    }

    static class SeedLike {
        String user;
        int keep;
    }

    /** A refusal: HTTP status, error text and code. */
    static class Fail extends RuntimeException {
        final int http, code;

        Fail(int http, String text, int code) {
            super(text);
            this.http = http;
            this.code = code;
        }
    }

    /** ok:false at HTTP 200, the way the API refuses a log-in or sign-up. */
    private static Fail refuse(String text, int code) {
        return new Fail(200, text, code);
    }

    private static Fail status(int http, String text) {
        return new Fail(http, text, http);
    }

    public StubApiServer(File seedFile) throws IOException {
        Seed seed;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(seedFile), "UTF-8")) {
            seed = gson.fromJson(in, Seed.class);
        }
        sources = seed.sources;
        labs = seed.labs;
        keepmark = seed.keepmark;
        for (User u : seed.users) {
            u.id = nextId(USER);
            u.created = ++clock;
            users.add(u);
        }
        for (User u : seed.users) {
            for (String name : u.follows) {
                follow(u, byUsername(name));
            }
        }
        for (Product p : seed.products) {
            p.id = nextId(PRODUCT);
            p.created = ++clock;
            products.put(p.id, p);
        }
        List<Keep> seeded = new ArrayList<>();
        for (SeedKeep s : seed.keeps) {
            User u = byUsername(s.user);
            Keep parent = s.parent == null ? null : seeded.get(s.parent);
            Product p = parent != null ? parent.product : seed.products.get(s.product);
            seeded.add(keep(u, p, collection(u, s.collection, s.collectionDescription), parent));
        }
        for (SeedLike l : seed.likes) {
            like(byUsername(l.user), seeded.get(l.keep).product, seeded.get(l.keep));
        }
        for (Post p : seed.posts) {
            p.id = nextId(p.type);
            p.created = ++clock;
            posts.put(p.id, p);
        }
    }

    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File seed = args.length > 1 ? new File(args[1]) : DEFAULT_SEED;
        System.out.println("Stand-in API server at " + new StubApiServer(seed).start(port));
    }

    // -------------------------------------------------------------------------------------------
    // HTTP
    // -------------------------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        long start = System.nanoTime();
        Map<String, Object> body;
        int httpStatus = 200;
        try {
            List<String> path = new ArrayList<>();
            for (String s : x.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(decode(s));
                }
            }
            String[] p = path.toArray(new String[0]);
            Map<String, List<String>> q = new HashMap<>();
            parseForm(x.getRequestURI().getRawQuery(), q);
            parseForm(new String(readAll(x.getRequestBody()), "UTF-8"), q);
            String method = x.getRequestMethod();
            if (p.length == 2 && p[0].equals("img")) {
                sendImage(x, p[1]);
                return;
            }
            if (at(p, "keepmark_images_only_js")) {
                send(x, 200, "text/javascript; charset=utf-8", keepmark.getBytes("UTF-8"));
                return;
            }
            User me = null;
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth != null && !(p.length > 0 && p[0].equals("auth"))) {
                me = tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (me == null) {
                    throw status(401, "Unknown or expired token");
                }
            }
            body = route(method, p, q, me);
            body.put("errors", new ArrayList<>());
            body.put("ok", true);
        } catch (Fail f) {
            httpStatus = f.http;
            body = new LinkedHashMap<>();
            body.put("errors", Collections.singletonList(Arrays.asList(f.getMessage(), f.code)));
            body.put("ok", false);
        } catch (RuntimeException e) {
            httpStatus = 500;
            body = new LinkedHashMap<>();
            body.put("errors", Collections.singletonList(Arrays.asList(String.valueOf(e), 500)));
            body.put("ok", false);
        }
        body.put("request_time", (System.nanoTime() - start) / 1e9f);
        body.put("status", httpStatus);
        send(x, httpStatus, "application/json; charset=utf-8", gson.toJson(body).getBytes("UTF-8"));
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An uploaded avatar ("avatar-<user id>-<version>") as it came, anything else the placeholder. */
    private void sendImage(HttpExchange x, String name) throws IOException {
        if (name.startsWith("avatar-")) {
            User u = users.stream().filter(v -> name.startsWith("avatar-" + v.id + "-")).findFirst().orElse(null);
            if (u != null && u.avatar != null) {
                send(x, 200, u.avatar[0] == (byte) 0xFF ? "image/jpeg" : "image/png", u.avatar);
                return;
            }
        }
        send(x, 200, "image/png", PLACEHOLDER_PNG);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean at(String[] p, String... pattern) {
        if (p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private static String param(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intParam(Map<String, List<String>> q, String name, int otherwise) {
        String value = param(q, name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    private static Map<String, Object> results(Object results) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("results", results);
        return m;
    }

    private static User loggedIn(User me) {
        if (me == null) {
            throw status(401, "Log in first");
        }
        return me;
    }

    // -------------------------------------------------------------------------------------------
    // Routes
    // -------------------------------------------------------------------------------------------

    private Map<String, Object> route(String m, String[] p, Map<String, List<String>> q, User me) {
        boolean get = m.equals("GET"), post = m.equals("POST"), delete = m.equals("DELETE");
        int limit = intParam(q, "limit", 50), offset = intParam(q, "offset", 0);
        if (post && at(p, "auth", "login")) {
            User u = authenticate(param(q, "user"), param(q, "password"));
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            return results(map("access_token", token, "token_type", "Bearer", "expires_in", "31536000",
                    "refresh_token", UUID.randomUUID().toString(), "scope", "user"));
        } else if (post && at(p, "auth", "signup")) {
            return results(signup(param(q, "email"), param(q, "fname"), param(q, "lname"), param(q, "password")));
        } else if (post && at(p, "auth", "signup", "facebook")) {
            return results(signupFacebook(param(q, "token")));
        } else if (post && at(p, "auth", "username")) {
            User u = authenticate(param(q, "user"), param(q, "password"));
            String username = param(q, "username");
            User holder = username == null ? null : byUsername(username);
            if (username == null || !username.matches("[A-Za-z][A-Za-z0-9_]{2,19}") || (holder != null && holder != u)) {
                throw refuse("That username is invalid or taken", 4011);
            }
            u.username = username;
            return results(map("user_id", sid(u.id), "username", u.username, "created", false));
        } else if (post && at(p, "users", "me", "avatar")) {
            return setAvatar(loggedIn(me), param(q, "image"), param(q, "source"));
        } else if (get && at(p, "users", "me", "avatar")) {
            return results(map("is_ready", loggedIn(me).avatarVersion > 0));
        } else if (post && at(p, "users", "me", "preferences")) {
            return results(preferences(loggedIn(me), q));
        } else if (get && (at(p, "users", "*") || at(p, "usernames", "*"))) {
            User u = user(p[1], me);
            Map<String, Object> profile = profile(u, me);
            if (u == me && "true".equals(param(q, "include_suggestions"))) {
                Set<String> images = new LinkedHashSet<>();
                keepsOf(u).forEach(k -> images.add("p" + k.product.id));
                profile.put("suggested_image_bundle_ids", images);
            }
            return results(profile);
        } else if ((post || delete) && at(p, "usernames", "*", "follow")) {
            User target = user(p[1], loggedIn(me));
            if (target == me) {
                throw refuse("You can't follow yourself", 4030);
            }
            if (post) {
                follow(me, target);
            } else {
                me.following.remove(target);
            }
            return map("follow", map("target_user", map("username", target.username,
                    "users_following_me_count", followers(target).size()), "users_i_follow_count", me.following.size()));
        } else if (get && at(p, "users", "*", "followers")) {
            return results(userPage(followers(user(p[1], me)), me, limit, offset));
        } else if (get && at(p, "users", "*", "following")) {
            return results(userPage(new ArrayList<>(user(p[1], me).following), me, limit, offset));
        } else if (get && at(p, "users", "*", "likes")) {
            User u = user(p[1], me);
            List<Product> liked = new ArrayList<>();
            products.values().stream().filter(pr -> pr.likes.containsKey(u))
                    .sorted(Comparator.comparing((Product pr) -> pr.likes.get(u)).reversed()).forEach(liked::add);
            return results(renderKeeps(representatives(liked), me, limit, offset));
        } else if (get && at(p, "users", "*", "keeps")) {
            return results(filtered(keepsOf(user(p[1], me)), param(q, "filters"), me, limit, offset));
        } else if (get && at(p, "users", "*", "collections")) {
            User u = user(p[1], me);
            List<Object> list = new ArrayList<>();
            for (Coll c : page(collectionsOf(u), limit, offset)) {
                list.add(collection(c, keepsOf(c), me, 4, 0));
            }
            return results(list);
        } else if (get && (at(p, "products", "*", "keepers") || at(p, "products", "*", "likers"))) {
            Product pr = product(p[1]);
            Set<User> people = new LinkedHashSet<>();
            if (p[2].equals("keepers")) {
                keepsOf(pr).forEach(k -> people.add(k.author));
            } else {
                people.addAll(pr.likes.keySet());
            }
            return results(profiles(new ArrayList<>(people), me, limit, offset));
        } else if (get && at(p, "products", "*", "keep")) {
            Long id = id(p[1], PRODUCT);
            Product pr = id == null ? null : products.get(id);
            Keep k = pr == null ? null : representative(pr);
            return results(k == null ? map() : map("keep_id", sid(k.id)));
        } else if ((post || delete) && at(p, "products", "*", "like")) {
            Product pr = product(p[1]);
            String keepId = param(q, "keep_id");
            Long kid = keepId == null ? null : id(keepId, KEEP);
            if (post) {
                like(loggedIn(me), pr, kid == null ? null : keeps.get(kid));
            } else {
                pr.likes.remove(loggedIn(me));
            }
            return results(pr.likes.size());
        } else if (get && at(p, "search", "users")) {
            List<User> found = new ArrayList<>();
            for (User u : users) {
                if (u.username != null && matches(u.username + " " + u.fname + " " + u.lname, param(q, "q"))) {
                    found.add(u);
                }
            }
            return results(profiles(found, me, limit, offset));
        } else if (get && at(p, "search", "keeps")) {
            List<Product> found = new ArrayList<>();
            for (Product pr : products.values()) {
                if (matches(pr.title + " " + pr.description + " " + pr.category + " " + storeName(pr), param(q, "q"))) {
                    found.add(pr);
                }
            }
            return results(filtered(representatives(found), param(q, "filters"), me, limit, offset));
        } else if (get && at(p, "search", "suggested")) {
            List<Object> list = new ArrayList<>();
            Set<String> categories = new LinkedHashSet<>();
            for (Product pr : byScore(products.values())) {
                if (representative(pr) != null && categories.add(pr.category)) {
                    list.add(Arrays.asList(capitalize(pr.category), productImage(pr)));
                }
            }
            return results(list);
        } else if (get && at(p, "keeps", "trending")) {
            List<Product> list = byScore(products.values());
            if ("true".equals(param(q, "unliked")) && me != null) {
                list.removeIf(pr -> pr.likes.containsKey(me));
            }
            return results(renderKeeps(representatives(list), me, limit, offset));
        } else if (get && at(p, "keeps", "feed")) {
            List<Keep> list = new ArrayList<>();
            for (Keep k : newestFirst(keeps.values())) {
                if (loggedIn(me).following.contains(k.author)) {
                    list.add(k);
                }
            }
            return results(renderKeeps(list, me, limit, offset));
        } else if (get && at(p, "keeps", "*")) {
            return results(keep(keep(p[1]), me));
        } else if (get && at(p, "keeps", "*", "related")) {
            Product of = keep(p[1]).product;
            List<Product> list = new ArrayList<>();
            for (Product pr : byScore(products.values())) {
                if (pr != of && pr.category.equals(of.category)
                        && !("true".equals(param(q, "unliked")) && me != null && pr.likes.containsKey(me))) {
                    list.add(pr);
                }
            }
            return results(renderKeeps(representatives(list), me, limit, offset));
        } else if (post && at(p, "keeps", "*", "rekeep")) {
            Keep parent = keep(p[1]);
            String title = param(q, "collection_title");
            if (blank(title)) {
                throw refuse("Choose a collection", 4071);
            }
            Keep k = keep(loggedIn(me), parent.product, collection(me, title, param(q, "collection_description")), parent);
            return map("keepId", sid(k.id));
        } else if (post && at(p, "keeps")) {
            return results(createKeep(loggedIn(me), param(q, "collection_title"), param(q, "image_url"),
                    param(q, "origin_url"), param(q, "title")));
        } else if (post && (at(p, "keeps", "delete") || at(p, "keeps", "move"))) {
            Coll to = null;
            if (p[1].equals("move")) {
                String title = param(q, "collection_title");
                if (blank(title)) {
                    throw refuse("Choose a collection", 4071);
                }
                to = collection(loggedIn(me), title, null);
            }
            int affected = 0;
            for (String keepId : q.getOrDefault("keep_ids", Collections.emptyList())) {
                Long id = id(keepId, KEEP);
                Keep k = id == null ? null : keeps.get(id);
                if (k != null && k.author == loggedIn(me)) {
                    affected++;
                    if (to != null) {
                        k.coll = to;
                    } else {
                        keeps.remove(k.id);
                        notes.removeIf(n -> n.keep == k);
                    }
                }
            }
            return results(affected);
        } else if (get && at(p, "collections", "*")) {
            Coll c = collection(p[1]);
            return results(collection(c, keepsOf(c), me, limit, offset));
        } else if (get && at(p, "collections", "*", "filtered")) {
            Coll c = collection(p[1]);
            Map<String, Object> f = filtered(keepsOf(c), param(q, "filters"), me, limit, offset);
            Map<String, Object> data = collection(c, keepsOf(c), me, 0, 0);
            data.put("keeps", f.get("data"));
            return results(map("data", data, "filters", f.get("filters")));
        } else if (get && at(p, "notifications")) {
            List<Object> list = new ArrayList<>();
            List<Note> mine = new ArrayList<>();
            for (int i = notes.size() - 1; i >= 0; i--) {
                if (notes.get(i).to == loggedIn(me)) {
                    mine.add(notes.get(i));
                }
            }
            for (Note n : page(mine, limit, offset)) {
                Map<String, Object> k = n.keep == null ? null : keep(n.keep, me);
                list.add(map("actor_id", sid(n.actor.id), "actor", profile(n.actor, me), "notification_type", n.type,
                        "keep", k, "referenced_keep_id", n.keep == null ? null : sid(n.keep.id), "date_created", date(n.created),
                        "data", n.keep == null ? null : map("keep_id", sid(n.keep.id), "keep", k, "product", k.get("product"))));
            }
            return results(list);
        } else if (get && at(p, "blog")) {
            List<Object> list = new ArrayList<>();
            List<Post> all = new ArrayList<>(posts.values());
            Collections.reverse(all);
            for (Post each : page(all, limit, offset)) {
                list.add(post(each, me, false));
            }
            return results(list);
        } else if (get && at(p, "blog", "*")) {
            String raw = p[1];
            Post found = null;
            if (OutlandId.looksValid(raw)) {
                found = posts.get(new OutlandId(raw).getUnencodedId());
            }
            if (found == null) {
                throw status(404, "No such post");
            }
            return results(post(found, me, true));
        } else if (get && at(p, "is_product")) {
            return results(isProduct(param(q, "url")));
        } else if (get && at(p, "labs")) {
            return results(labs());
        } else if (post && at(p, "cart")) {
            return results(addToCart(loggedIn(me), keep(String.valueOf(param(q, "keep_id"))), param(q, "options")));
        }
        throw status(404, "No such endpoint: " + m + " /" + String.join("/", p));
    }

    // -------------------------------------------------------------------------------------------
    // Accounts
    // -------------------------------------------------------------------------------------------

    /** An email and password, or "auth:facebook" and the token the account signed up with. */
    private User authenticate(String user, String password) {
        for (User u : users) {
            boolean facebook = "auth:facebook".equals(user) && u.fbToken != null && u.fbToken.equals(password);
            boolean email = u.email != null && u.email.equalsIgnoreCase(String.valueOf(user))
                    && u.password != null && u.password.equals(password);
            if (facebook || email) {
                return u;
            }
        }
        throw refuse("Wrong email or password", 4010);
    }

    private Map<String, Object> signup(String email, String fname, String lname, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw refuse("Enter a valid email address", 4001);
        } else if (email.length() > 256) {
            throw refuse("Email too long", 4002);
        } else if (password == null || password.length() < 6) {
            throw refuse("Password too short", 4003);
        } else if (password.length() > 1000) {
            throw refuse("Password too long", 4004);
        } else if (blank(fname)) {
            throw refuse("First name missing", 4005);
        } else if (fname.length() > 100) {
            throw refuse("First name too long", 4006);
        } else if (blank(lname)) {
            throw refuse("Last name missing", 4007);
        } else if (lname.length() > 100) {
            throw refuse("Last name too long", 4008);
        } else if (byEmail(email) != null) {
            throw refuse("There is already an account with that email", 4012);
        }
        User u = newUser();
        u.email = email;
        u.password = password;
        u.fname = fname;
        u.lname = lname;
        return map("user_id", sid(u.id), "created", true);
    }

    /**
     * A token already signed up answers with the account; "created" stays true until a username
     * has been chosen, so the sign-up can be finished.
     */
    private Map<String, Object> signupFacebook(String token) {
        if (blank(token)) {
            throw refuse("No Facebook token", 4000);
        }
        for (User u : users) {
            if (token.equals(u.fbToken)) {
                return map("user_id", sid(u.id), "username", u.username, "created", u.username == null);
            }
        }
        User u = newUser();
        u.fbToken = token;
        return map("user_id", sid(u.id), "created", true);
    }

    private User newUser() {
        User u = new User();
        u.id = nextId(USER);
        u.created = ++clock;
        users.add(u);
        return u;
    }

    private Map<String, Object> preferences(User me, Map<String, List<String>> q) {
        String email = param(q, "email");
        if (email != null && !email.equalsIgnoreCase(me.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw refuse("Enter a valid email address", 4001);
            } else if (byEmail(email) != null) {
                throw refuse("There is already an account with that email", 4012);
            }
            me.email = email;
        }
        if (param(q, "fname") != null) {
            if (blank(param(q, "fname"))) {
                throw refuse("First name missing", 4005);
            }
            me.fname = param(q, "fname");
        }
        me.lname = q.containsKey("lname") ? param(q, "lname") : me.lname;
        me.description = q.containsKey("description") ? param(q, "description") : me.description;
        me.location = q.containsKey("location_name") ? param(q, "location_name") : me.location;
        me.postToFacebook = q.containsKey("is_enabled_for_posting_to_facebook")
                ? "true".equals(param(q, "is_enabled_for_posting_to_facebook")) : me.postToFacebook;
        me.marketing = q.containsKey("is_enabled_for_marketing_emails")
                ? "true".equals(param(q, "is_enabled_for_marketing_emails")) : me.marketing;
        me.repost = q.containsKey("is_enabled_for_repost_emails")
                ? "true".equals(param(q, "is_enabled_for_repost_emails")) : me.repost;
        me.noIndex = q.containsKey("is_enabled_for_noindex") ? "true".equals(param(q, "is_enabled_for_noindex")) : me.noIndex;
        return map("user_id", sid(me.id), "username", me.username, "fname", me.fname, "lname", me.lname,
                "description", me.description, "email", me.email, "location_name", me.location,
                "date_created", date(me.created), "is_enabled_for_marketing_emails", me.marketing,
                "is_enabled_for_repost_emails", me.repost, "is_enabled_for_posting_to_facebook", me.postToFacebook,
                "is_enabled_for_noindex", me.noIndex, "is_admin", 0, "utc_offset", 0);
    }

    /** A Base64 JPEG or PNG; or source=facebook, which takes the Facebook picture (the placeholder). */
    private Map<String, Object> setAvatar(User me, String image, String source) {
        if ("facebook".equals(source)) {
            if (me.fbToken == null) {
                throw refuse("This account isn't linked to Facebook", 4051);
            }
            me.avatar = null;
        } else {
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(String.valueOf(image));
            } catch (IllegalArgumentException e) {
                throw refuse("That's not a picture", 4050);
            }
            boolean jpeg = bytes.length > 3 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
            boolean png = bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
            if (!jpeg && !png) {
                throw refuse("That's not a picture", 4050);
            }
            me.avatar = bytes;
        }
        me.avatarVersion++;
        return map();
    }

    private void follow(User from, User to) {
        if (from.following.add(to)) {
            note(to, from, "follow", null);
        }
    }

    private List<User> followers(User u) {
        List<User> list = new ArrayList<>();
        for (User v : users) {
            if (v.following.contains(u)) {
                list.add(v);
            }
        }
        return list;
    }

    private User byUsername(String username) {
        for (User u : users) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** "me", a user id in either form, or a username. */
    private User user(String key, User me) {
        if ("me".equals(key)) {
            return loggedIn(me);
        }
        Long id = id(key, USER);
        for (User u : users) {
            if (id != null ? u.id == id : key.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        throw status(404, "No such user");
    }

    // -------------------------------------------------------------------------------------------
    // Products, keeps and collections
    // -------------------------------------------------------------------------------------------

    private long nextId(int type) {
        long seq = sequences.merge(type, 1L, Long::sum);
        return seq * 100 + type;
    }

    /** The unencoded id when key is an id of that type, else null. */
    private static Long id(String key, int type) {
        if (!OutlandId.looksValid(key)) {
            return null;
        }
        OutlandId id = new OutlandId(key);
        return id.getType() == type ? id.getUnencodedId() : null;
    }

    private static String sid(long id) {
        return String.valueOf(id);
    }

    private Product product(String key) {
        Long id = id(key, PRODUCT);
        if (id == null || !products.containsKey(id)) {
            throw status(404, "No such product");
        }
        return products.get(id);
    }

    private Keep keep(String key) {
        Long id = id(key, KEEP);
        if (id == null || !keeps.containsKey(id)) {
            throw status(404, "No such keep");
        }
        return keeps.get(id);
    }

    private Coll collection(String key) {
        Long id = id(key, COLLECTION);
        if (id == null || !colls.containsKey(id)) {
            throw status(404, "No such collection");
        }
        return colls.get(id);
    }

    /** The owner's collection with that title, made when there is none. */
    private Coll collection(User owner, String title, String description) {
        for (Coll c : colls.values()) {
            if (c.owner == owner && c.title.equalsIgnoreCase(title.trim())) {
                return c;
            }
        }
        Coll c = new Coll();
        c.id = nextId(COLLECTION);
        c.created = ++clock;
        c.owner = owner;
        c.title = title.trim();
        c.description = description;
        colls.put(c.id, c);
        return c;
    }

    private Keep keep(User author, Product product, Coll coll, Keep parent) {
        Keep k = new Keep();
        k.id = nextId(KEEP);
        k.created = ++clock;
        k.author = author;
        k.product = product;
        k.coll = coll;
        k.parent = parent;
        keeps.put(k.id, k);
        if (parent != null) {
            note(parent.author, author, "rekeep", parent);
        }
        return k;
    }

    private void like(User me, Product product, Keep keep) {
        if (!product.likes.containsKey(me)) {
            product.likes.put(me, ++clock);
            if (keep != null) {
                note(keep.author, me, "keep_sentiment", keep);
            }
        }
    }

    private void note(User to, User actor, String type, Keep keep) {
        if (to != actor) {
            Note n = new Note();
            n.to = to;
            n.actor = actor;
            n.type = type;
            n.keep = keep;
            n.created = ++clock;
            notes.add(n);
        }
    }

    /** A page from the web; a page the server doesn't know becomes a new product, not for sale. */
    private Map<String, Object> createKeep(User me, String collectionTitle, String imageUrl, String originUrl, String title) {
        if (blank(originUrl)) {
            throw refuse("Nothing to keep", 4070);
        } else if (blank(collectionTitle)) {
            throw refuse("Choose a collection", 4071);
        }
        Product product = productAt(originUrl);
        if (product == null) {
            product = new Product();
            product.id = nextId(PRODUCT);
            product.created = ++clock;
            product.title = blank(title) ? originUrl : title;
            product.url = originUrl;
            product.image = imageUrl;
            product.category = "other";
            product.source = host(originUrl);
            products.put(product.id, product);
        }
        Keep k = keep(me, product, collection(me, collectionTitle, null), null);
        return map("keep_id", sid(k.id));
    }

    private Map<String, Object> isProduct(String url) {
        if (blank(url)) {
            throw status(400, "No url");
        }
        Product p = productAt(url);
        if (p == null) {
            return map("is_product", false, "status", "ok", "product_reason", "not a product page we know", "url", url);
        }
        Source s = sources.get(p.source);
        return map("is_product", true, "status", "ok", "product_reason", "known product page", "from_cache", true,
                "availability_reason", p.available ? "in stock" : "sold out", "client_name", "Android",
                "is_available", p.available, "metadata_considered", true, "url", p.url, "store", storeName(p),
                "description", p.description, "price", p.cents, "allow_purchase", s != null && s.allowPurchase && p.available,
                "dimensions", p.options, "configurations", configurations(p));
    }

    private Product productAt(String url) {
        for (Product p : products.values()) {
            if (normalize(p.url).equals(normalize(url))) {
                return p;
            }
        }
        return null;
    }

    /** Scheme, "www.", query, fragment and a trailing slash don't tell pages apart. */
    private static String normalize(String url) {
        String u = url.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^www\\.", "").replaceFirst("[?#].*$", "");
        u = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
        int slash = u.indexOf('/');
        return slash < 0 ? u.toLowerCase() : u.substring(0, slash).toLowerCase() + u.substring(slash);
    }

    private static String host(String url) {
        String n = normalize(url);
        return n.contains("/") ? n.substring(0, n.indexOf('/')) : n;
    }

    private Map<String, Object> addToCart(User me, Keep keep, String optionsJson) {
        Product p = keep.product;
        Source s = sources.get(p.source);
        if (!p.available || s == null || !s.allowPurchase) {
            throw refuse("This product can't be bought here", 4060);
        }
        Map<String, String> chosen = optionsJson == null ? null
                : gson.fromJson(optionsJson, new TypeToken<Map<String, String>>() { }.getType());
        Map<String, String> configuration = new LinkedHashMap<>();
        if (p.options != null) {
            for (Map.Entry<String, List<String>> option : p.options.entrySet()) {
                String key = option.getKey().toLowerCase();
                String value = chosen == null ? null : chosen.get(key);
                if (value == null || !option.getValue().contains(value)) {
                    throw refuse("Choose a " + key, 4061);
                }
                configuration.put(key, value);
            }
        }
        if (p.soldOut != null && p.soldOut.contains(configuration)) {
            throw refuse("That choice is sold out", 4062);
        }
        me.cart.add(map("keep_id", sid(keep.id), "product_id", sid(p.id), "title", p.title, "options", configuration,
                "price", p.cents));
        int total = 0;
        for (Map<String, Object> item : me.cart) {
            total += (Integer) item.get("price");
        }
        return map("items", me.cart, "count", me.cart.size(), "total_cents", total);
    }

    private List<Keep> keepsOf(Object owner) {
        List<Keep> list = new ArrayList<>();
        for (Keep k : newestFirst(keeps.values())) {
            if (k.author == owner || k.coll == owner || k.product == owner) {
                list.add(k);
            }
        }
        return list;
    }

    /** The user's collections, the one kept into last first. */
    private List<Coll> collectionsOf(User u) {
        List<Coll> list = new ArrayList<>();
        for (Coll c : colls.values()) {
            if (c.owner == u) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong((Coll c) -> {
            List<Keep> in = keepsOf(c);
            return in.isEmpty() ? c.created : in.get(0).created;
        }).reversed());
        return list;
    }

    private static List<Keep> newestFirst(Iterable<Keep> keeps) {
        List<Keep> list = new ArrayList<>();
        keeps.forEach(list::add);
        list.sort(Comparator.comparingLong((Keep k) -> k.created).reversed());
        return list;
    }

    /** The product's first keep, which stands for it in lists; null when nobody keeps it. */
    private Keep representative(Product p) {
        Keep first = null;
        for (Keep k : keeps.values()) {
            if (k.product == p && (first == null || k.created < first.created)) {
                first = k;
            }
        }
        return first;
    }

    private List<Keep> representatives(List<Product> list) {
        List<Keep> result = new ArrayList<>();
        for (Product p : list) {
            Keep k = representative(p);
            if (k != null) {
                result.add(k);
            }
        }
        return result;
    }

    /** Most liked and kept first; a tie goes to the newer product. */
    private List<Product> byScore(Iterable<Product> all) {
        List<Product> list = new ArrayList<>();
        all.forEach(list::add);
        list.sort(Comparator.comparingInt((Product p) -> p.likes.size() + keepsOf(p).size())
                .thenComparingLong(p -> p.created).reversed());
        return list;
    }

    private static boolean matches(String text, String query) {
        if (blank(query)) {
            return true;
        }
        String t = text.toLowerCase();
        for (String word : query.toLowerCase().trim().split("\\s+")) {
            if (!t.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String filterValue(Keep k, String group) {
        return group.equals("category") ? k.product.category : k.product.source;
    }

    /**
     * {data: the page of keeps passing the chosen filters, filters: every filter the unfiltered
     * list offers}; filters is JSON such as {"category": ["shoes"]}.
     */
    private Map<String, Object> filtered(List<Keep> all, String filtersJson, User me, int limit, int offset) {
        Map<String, List<String>> chosen = blank(filtersJson) ? null
                : gson.fromJson(filtersJson, new TypeToken<Map<String, List<String>>>() { }.getType());
        Map<String, Object> available = new LinkedHashMap<>();
        for (String group : FILTER_GROUPS) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Keep k : all) {
                String value = filterValue(k, group);
                String description = group.equals("category") ? capitalize(value) : storeName(k.product);
                values.putIfAbsent(value, map("name", value, "description", description));
            }
            if (!values.isEmpty()) {
                available.put(group, new ArrayList<>(values.values()));
            }
        }
        List<Keep> passing = new ArrayList<>();
        for (Keep k : all) {
            boolean pass = true;
            for (String group : FILTER_GROUPS) {
                List<String> wanted = chosen == null ? null : chosen.get(group);
                pass &= wanted == null || wanted.isEmpty() || wanted.contains(filterValue(k, group));
            }
            if (pass) {
                passing.add(k);
            }
        }
        return map("data", renderKeeps(passing, me, limit, offset), "filters", available);
    }

    private static <T> List<T> page(List<T> list, int limit, int offset) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    // -------------------------------------------------------------------------------------------
    // JSON shapes (field names as the app's models read them)
    // -------------------------------------------------------------------------------------------

    private static String date(long minute) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(T0 + minute * 60000L));
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String storeName(Product p) {
        Source s = sources.get(p.source);
        return s != null ? s.displayName : p.source;
    }

    private Map<String, Object> image(String name, int width, int height) {
        return map("image_bundle_id", name, "url", base + "img/" + name, "width", width, "height", height);
    }

    private String productImage(Product p) {
        return p.image != null ? p.image : base + "img/p" + p.id;
    }

    private Map<String, Object> productImage(Product p, int width, int height) {
        Map<String, Object> m = image("p" + p.id, width, height);
        m.put("url", productImage(p));
        return m;
    }

    private Map<String, Object> profile(User u, User me) {
        Map<String, Object> img = new LinkedHashMap<>();
        String name = u.avatarVersion > 0 && u.avatar != null ? "avatar-" + u.id + "-" + u.avatarVersion : "u" + u.id;
        for (String slot : AVATAR_SLOTS) {
            img.put(slot, image(name, 200, 200));
        }
        Map<String, Object> m = map("user_id", sid(u.id), "username", u.username, "fname", u.fname, "lname", u.lname,
                "description", u.description, "location_name", u.location, "img", img,
                "date_created", date(u.created), "date_modified", date(u.created),
                "is_me", u == me, "is_following", me != null && me.following.contains(u),
                "followers", followers(u).size(), "following", u.following.size(), "is_fb_user", u.fbToken != null);
        if (u == me) {
            m.putAll(map("email", u.email, "avatar_image_bundle_id", name,
                    "is_enabled_for_marketing_emails", u.marketing, "is_enabled_for_repost_emails", u.repost,
                    "is_enabled_for_posting_to_facebook", u.postToFacebook));
        }
        return m;
    }

    private List<Map<String, Object>> configurations(Product p) {
        if (p.options == null || p.options.isEmpty()) {
            return null;
        }
        List<Map<String, String>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Map.Entry<String, List<String>> option : p.options.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> partial : combinations) {
                for (String value : option.getValue()) {
                    Map<String, String> c = new LinkedHashMap<>(partial);
                    c.put(option.getKey().toLowerCase(), value);
                    next.add(c);
                }
            }
            combinations = next;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> c : combinations) {
            list.add(map("configuration", c, "price", p.cents,
                    "is_available", p.available && (p.soldOut == null || !p.soldOut.contains(c))));
        }
        return list;
    }

    private Map<String, Object> product(Product p, User me) {
        Source s = sources.get(p.source);
        List<Object> small = Collections.singletonList(productImage(p, 276, 368));
        return map("product_id", sid(p.id), "source_id", p.source, "title", p.title, "description", p.description,
                "source", map("source_id", p.source, "name", p.source, "display_name", storeName(p),
                        "label", s != null ? s.label : p.source, "allow_new_keeps", true,
                        "allow_purchase", s != null && s.allowPurchase),
                "cached_sentiment_score", p.likes.size(), "user_sentiment", me != null && p.likes.containsKey(me) ? 1 : 0,
                "display_cents", p.cents, "user_cents", p.cents, "crawled_cents", p.cents,
                "origin_domain", host(p.url), "origin_url", p.url, "target_url", p.url,
                "is_available", p.available, "is_crawler_available", p.available, "cached_total_keeps", keepsOf(p).size(),
                "date_created", date(p.created), "date_modified", date(p.created),
                "img", map("small2", small, "small", small, "hero", Collections.singletonList(productImage(p, 600, 800))),
                "options", p.options, "configurations", configurations(p));
    }

    private Map<String, Object> keep(Keep k, User me) {
        Map<String, Object> img = new LinkedHashMap<>();
        img.put("hero", productImage(k.product, 600, 800));
        img.put("grid", productImage(k.product, 300, 400));
        img.put("grid_ipad", productImage(k.product, 600, 800));
        img.put("thumb_large", productImage(k.product, 276, 368));
        img.put("small", productImage(k.product, 138, 184));
        String web = System.getProperty("outland.web.url", "https://store.example/");
        return map("keep_id", sid(k.id), "product_id", sid(k.product.id), "author_id", sid(k.author.id),
                "collection_id", sid(k.coll.id), "parent_keep_id", k.parent == null ? null : sid(k.parent.id),
                "date_created", date(k.created), "date_modified", date(k.created), "author", profile(k.author, me),
                "product", product(k.product, me), "img", img, "image_bundle_id", "p" + k.product.id,
                "source", k.product.source, "is_ready_for_prime_time", true,
                "web_detail_url", (web.endsWith("/") ? web : web + "/") + "k/" + new OutlandId(sid(k.id)).getEncodedId() + "/");
    }

    private List<Object> profiles(List<User> list, User me, int limit, int offset) {
        List<Object> result = new ArrayList<>();
        page(list, limit, offset).forEach(u -> result.add(profile(u, me)));
        return result;
    }

    private Map<String, Object> userPage(List<User> list, User me, int limit, int offset) {
        return map("count", list.size(), "users", profiles(list, me, limit, offset));
    }

    private List<Object> renderKeeps(List<Keep> list, User me, int limit, int offset) {
        List<Object> result = new ArrayList<>();
        page(list, limit, offset).forEach(k -> result.add(keep(k, me)));
        return result;
    }

    /** The collection with a page of its keeps. */
    private Map<String, Object> collection(Coll c, List<Keep> in, User me, int limit, int offset) {
        int likes = 0;
        for (Keep k : in) {
            likes += k.product.likes.size();
        }
        return map("collection_id", sid(c.id), "author_id", sid(c.owner.id), "title", c.title,
                "description", c.description, "is_system", false, "date_created", date(c.created),
                "date_modified", date(c.created), "last_kept", in.isEmpty() ? null : date(in.get(0).created),
                "cached_total_keeps", in.size(), "cached_sentiment_score", likes, "keeps", renderKeeps(in, me, limit, offset));
    }

    private Map<String, Object> post(Post p, User me, boolean withBody) {
        User author = byUsername(p.author);
        String text = p.body.replaceAll("<[^>]*>", "");
        return map("blog_post_id", sid(p.id), "date_created", date(p.created), "date_modified", date(p.created),
                "date_published", date(p.created), "author_id", author == null ? null : sid(author.id),
                "title", p.title, "slug", p.slug, "category", p.category, "cover_image_bundle_id", "b" + p.id,
                "body", withBody ? p.body : null, "snippet", text.length() > 120 ? text.substring(0, 120) : text,
                "author", author == null ? null : profile(author, me),
                "img", map("iphone_high_res", image("b" + p.id, 750, 500), "iphone_low_res", image("b" + p.id, 375, 250),
                        "web_high_res", image("b" + p.id, 1500, 1000)));
    }

    /** The seed's lab values, with the skywriter images served here and the blog's title. */
    private Map<String, Object> labs() {
        List<Object> messages = new ArrayList<>();
        for (Object o : (List<?>) labs.get("messages")) {
            Map<String, Object> message = new LinkedHashMap<>((Map<String, Object>) o);
            String name = "sky-" + message.get("name");
            message.put("image_url", base + "img/" + name);
            message.put("messaging_skywriter_image_bundle_id", name);
            messages.add(message);
        }
        return map("messaging", messages, "config", map("blog", map("title", labs.get("blog_title"))),
                "experiments", labs.get("experiments"));
    }
}
