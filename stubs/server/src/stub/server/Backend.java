/*
 * Stand-in for the app's backend, which can't be had here: the API host (UrlConfig.getBaseIP() and
 * getBaseUrl() = base + "api/"), the IM host of HttpApi.getRoomPeopleNum (port 3111, path goim/online/room)
 * and the IM push side that service.im.ImService connects to (JSON lines over TCP on the HTTP port + 1, see ImHub).
 * State in memory, seeded from seed.json (stubs/server/data); every answer is computed from the state and the
 * request. Envelopes of net.model: ResultData {"code":200,"msg","data"}, ResultDataZero {"code":0,...},
 * ResultDataERRZero {"err":0,...}; an error is any other code with its msg.
 * SMS codes are printed on stdout ("SMS to <phone>: <code>") as the SMS gateway would deliver them, and so is
 * the code drawn in each image code ("Image code <type>: <code>").
 * Start: new Backend().start(0) (0 = a free port) returns "http://127.0.0.1:PORT/"; main takes an optional port.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    /** The fixed port of the IM host's HTTP side (HttpApi.getRoomPeopleNum). */
    public static final int GOIM_PORT = 3111;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final String CHAT_ROOM = "1000";
    static final long WEEK = 7 * 24 * 3600;

    // ---- seed and state ----
    static class Room { String room_num, type, live_type, match, title, nickname, uuid; boolean live; int viewers, fans; }
    static class Match { String id, title, match_type, hot, home_name, visiting_name; int offset_min; int[] score; List<String> anchors; long time; }
    static class Gift { String id, name; int price; }
    static class Task { int ticket, exp; String title; }
    static class Line { String uuid, nickname, content; boolean anchor; long ago; }
    static class Seed {
        List<Room> rooms; List<Match> matches; List<Gift> gifts; Map<String, Object> version;
        Map<String, Task> tasks; Map<String, List<Line>> chat;
        Map<String, Boolean> renderers;
    }
    static class User {
        String uuid, imId, phone, pwd, nickname, sex, birthday, auth;
        long loginTime; int ticket, exp, streak;
        LocalDate lastSign;
        Set<String> follows = new LinkedHashSet<>();
        Map<String, LocalDate> taskDays = new HashMap<>();
        List<Map<String, Object>> tickets = new ArrayList<>();
    }
    static class GiftRecord { String uuid, room; int value; long time; }

    final Seed seed;
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> imageCodes = new HashMap<>();   // image code type -> code drawn last
    final Map<String, String> smsCodes = new HashMap<>();     // phone -> code sent last
    final Map<String, Long> verifiedPhones = new HashMap<>(); // phone -> time its SMS code was verified
    final Map<String, List<Map<String, Object>>> chat = new HashMap<>();
    final List<GiftRecord> giftRecords = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final Map<String, List<String>> rendered = new HashMap<>(); // renderer -> actions it accepted
    final SecureRandom random = new SecureRandom();
    int nextImId = 100001;

    HttpServer http, goim;
    ImHub im;
    ExecutorService pool;
    int port;

    public Backend() {
        seed = loadSeed();
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        for (Room r : seed.rooms) rooms.put(r.room_num, r);
        for (Match m : seed.matches) {
            m.time = now + m.offset_min * 60L;
            matches.put(m.id, m);
        }
        for (Map.Entry<String, List<Line>> e : seed.chat.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Line l : e.getValue()) {
                list.add(obj("type", "2", "room", e.getKey(), "uuid", l.uuid, "nickname", l.nickname, "head_pic", "img/head_" + l.uuid + ".png",
                        "content", l.content, "anchor", l.anchor, "time", now - l.ago));
            }
            chat.put(e.getKey(), list);
        }
    }

    static Seed loadSeed() {
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            if (in != null) return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            return GSON.fromJson(Files.newBufferedReader(Paths.get("stubs/server/data/seed.json"), StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found", e);
        }
    }

    // ---- start / stop ----

    /** Starts the HTTP side on port (0 = a free one), the IM push side on port + 1 and, if free, the goim port 3111. */
    public synchronized String start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        while (true) {
            HttpServer server = HttpServer.create(new InetSocketAddress(lo, port), 50);
            int p = server.getAddress().getPort();
            ServerSocket imSocket;
            try {
                imSocket = new ServerSocket();
                imSocket.setReuseAddress(true);
                imSocket.bind(new InetSocketAddress(lo, p + 1));
            } catch (BindException e) {
                server.stop(0);
                if (port != 0) throw e;
                continue;
            }
            this.port = p;
            http = server;
            im = new ImHub(this, imSocket);
            break;
        }
        pool = Executors.newCachedThreadPool();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        try {
            goim = HttpServer.create(new InetSocketAddress(lo, GOIM_PORT), 50);
            goim.createContext("/", this::handle);
            goim.setExecutor(pool);
            goim.start();
        } catch (IOException e) {
            goim = null;
            say("goim port " + GOIM_PORT + " is taken: room people counts are served on " + address() + " only");
        }
        im.start();
        say("Backend at " + address() + " (IM push on port " + imPort() + ")");
        return address();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (goim != null) goim.stop(0);
        if (im != null) im.close();
        if (pool != null) pool.shutdownNow();
        http = null;
        goim = null;
        im = null;
    }

    public String address() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int imPort() {
        return port + 1;
    }

    public static void main(String[] args) throws Exception {
        final Backend backend = new Backend();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        new CountDownLatch(1).await();
    }

    static void say(String line) {
        System.out.println(line);
    }

    // ---- HTTP plumbing ----

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: the path without the leading "/" and "api/", query and form parameters, the base address. */
    static class Req {
        String path, base, soapAction;
        Map<String, String> params = new HashMap<>();
        String p(String name) { return params.get(name); }
        String need(String name, String message) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, message);
            return v.trim();
        }
    }

    /** A reply: the JSON envelope and its success field, or raw bytes; live: the room whose stream goes on while it is live. */
    static class Reply {
        int status = 200; String type; byte[] body; String live;
        static Reply bytes(String type, byte[] body) { Reply r = new Reply(); r.type = type; r.body = body; return r; }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            reply = route(r);
        } catch (Fail f) {
            reply = json(obj("code", f.code, "msg", f.getMessage(), "data", null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(obj("code", 500, "msg", "服务器错误", "data", null));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(reply.status, reply.live != null ? 0 : reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
            while (reply.live != null && rooms.get(reply.live).live && !Thread.currentThread().isInterrupted()) {
                out.flush();
                java.util.concurrent.locks.LockSupport.parkNanos(500_000_000L);
                out.write(reply.body, 13, reply.body.length - 13);
            }
        }
    }

    Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1:" + port : host) + "/";
        r.soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
        if (path.startsWith("api/")) path = path.substring(4);
        r.path = URLDecoder.decode(path, "UTF-8");
        form(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            form(body.toString("UTF-8"), r.params);
        }
        return r;
    }

    static void form(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply json(Object envelope) {
        return Reply.bytes("application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** ResultData: success code 200. */
    static Reply ok(Object data) {
        return json(obj("code", 200, "msg", "success", "data", data));
    }

    static Matcher m(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    Reply route(Req r) {
        String p = r.path;
        Matcher g;
        synchronized (this) {
            // files
            if ((g = m("img/([\\w.-]+)\\.png", p)) != null) return Reply.bytes("image/png", Pictures.solid(g.group(1)));
            if ((g = m("v1/img_code/(\\w+)", p)) != null) return imageCode(g.group(1));
            if ((g = m("live/(\\w+)_(hd|sd)\\.flv", p)) != null) return stream(g.group(1), g.group(2));
            if ((g = m("download/([\\w.-]+\\.apk)", p)) != null) return Reply.bytes("application/vnd.android.package-archive", ("apk " + g.group(1)).getBytes(StandardCharsets.UTF_8));
            if ((g = m("data/(\\w+)\\.html", p)) != null) return dataPage(g.group(1));
            if ((g = m("renderer/(\\w+)", p)) != null) return renderer(r, g.group(1));
            // IM host
            if (p.equals("goim/online/room")) return peopleNum(r);
            // rooms and matches
            if (p.equals("v1/index.json")) return ok(home(r));
            if ((g = m("v1/room/(\\w+)\\.json", p)) != null) return ok(roomDetails(r, room(g.group(1))));
            if ((g = m("v1/rand_anchor/(\\w+)", p)) != null) return ok(randomAnchor(r, g.group(1)));
            if ((g = m("v1/room_info/(\\w+)", p)) != null) return ok(roomCounts(r, room(g.group(1))));
            if (p.equals("pub/room_anchor_v1.json")) return ok(liveRooms(r));
            if (p.equals("v1/search") || p.equals("v1/search/")) return ok(search(r));
            if (p.equals("v1/match_all.json")) return ok(matchDays(r));
            if (p.equals("v1/match_score.json")) return json(obj("err", 0, "msg", "success", "data", scores()));
            if ((g = m("list_room/(\\w+)\\.json", p)) != null) return ok(weekRanking(r, room(g.group(1))));
            if (p.equals("pub/ticket_app.json")) return ok(wealthRanking(r));
            if (p.equals("pub/gift_list_v1.json")) return ok(giftList(r));
            if (p.equals("v1/ver_app/android.json")) return ok(version(r));
            // users and codes
            if ((g = m("v1/send_sms/(\\w+)", p)) != null) return ok(sendSms(r, g.group(1)));
            if (p.matches("v1/user/ver_sms/?")) return ok(verifySms(r));
            if (p.matches("v1/user/up_phone/?")) return ok(changePhone(r));
            if (p.matches("v1/login/register/?")) return ok(register(r));
            if (p.matches("v1/login/login/?")) return ok(login(r));
            if ((g = m("v1/user/user_info/(\\w+)", p)) != null) return ok(userJson(r, user(r, g.group(1))));
            if ((g = m("v1/user/edit/(\\w+)", p)) != null) return ok(edit(r, user(r, g.group(1))));
            if ((g = m("receive/(\\w+)/qiandao", p)) != null) return ok(signIn(user(r, g.group(1))));
            if ((g = m("(look_time|share)/?(\\w*)", p)) != null) return ok(task(g.group(1), user(r, g.group(2).isEmpty() ? r.p("uuid") : g.group(2))));
            if ((g = m("ticken_data/(\\w+)", p)) != null) return ok(ticketDetails(user(r, g.group(1))));
            if ((g = m("v1/user/follow_room/(\\w+)", p)) != null) return ok(follow(r, user(r, g.group(1))));
            if ((g = m("v1/user/follow/(\\w+)", p)) != null) return ok(followList(r, user(r, g.group(1))));
            if ((g = m("v1/user/feedback/?(\\w*)", p)) != null) return ok(feedback(r, g.group(1)));
            // chat and gifts
            if (p.matches("v1/chat_bar/?")) return ok(chatHistory(r));
            if ((g = m("v1/user/send/(\\w+)", p)) != null) return ok(sendChat(r, user(r, g.group(1))));
            if (p.matches("user/give_gift/?")) return ok(giveGift(r));
        }
        Reply notFound = json(obj("code", 404, "msg", "接口不存在: " + p, "data", null));
        notFound.status = 404;
        return notFound;
    }

    // ---- rooms ----

    Room room(String num) {
        Room room = rooms.get(num);
        if (room == null) throw new Fail(404, "房间不存在");
        return room;
    }

    int viewers(String room) {
        Room r = rooms.get(room);
        return (r == null || !r.live ? 0 : r.viewers) + (im == null ? 0 : im.count(room));
    }

    int followers(Room room) {
        int n = room.fans;
        for (User u : users.values()) if (u.follows.contains(room.room_num)) n++;
        return n;
    }

    int roomTicket(String room) {
        int n = 0;
        for (GiftRecord g : giftRecords) if (g.room.equals(room)) n += g.value;
        return n;
    }

    Map<String, Object> liveInfo(Req r, Room room) {
        String n = room.room_num;
        return obj("room_num", n, "img", r.base + "img/cover_" + n + ".png", "head_pic", r.base + "img/head_" + room.uuid + ".png",
                "nickname", room.nickname, "title", room.title, "live_type", room.live_type, "match", room.match,
                "count", "" + viewers(n), "follow", followers(room), "status", room.live ? "0" : "1", "uuid", room.uuid,
                "url", "http://m.sportsapp.example/room/" + n,
                "flv_hd", r.base + "live/" + n + "_hd.flv", "flv_sd", r.base + "live/" + n + "_sd.flv", "ticket", "" + roomTicket(n));
    }

    List<Room> sortedLive() {
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) if (room.live) list.add(room);
        list.sort(Comparator.comparingInt((Room x) -> viewers(x.room_num)).reversed());
        return list;
    }

    List<Object> liveRooms(Req r) {
        List<Object> list = new ArrayList<>();
        for (Room room : sortedLive()) list.add(liveInfo(r, room));
        return list;
    }

    Map<String, Object> home(Req r) {
        Map<String, Object> anchor = obj("hot", new ArrayList<>(), "football", new ArrayList<>(), "basketball", new ArrayList<>(), "other", new ArrayList<>());
        for (Room room : sortedLive()) {
            add(anchor, "hot", liveInfo(r, room));
            add(anchor, room.type, liveInfo(r, room));
        }
        return obj("anchor", anchor);
    }

    @SuppressWarnings("unchecked")
    static void add(Map<String, Object> lists, String key, Object item) {
        ((List<Object>) lists.get(key)).add(item);
    }

    Map<String, Object> roomDetails(Req r, Room room) {
        List<Match> own = new ArrayList<>();
        for (Match m : sortedMatches()) if (m.anchors.contains(room.room_num)) own.add(m);
        Match current = null;
        List<Object> order = new ArrayList<>();
        for (Match m : own) {
            if (finished(m)) continue;
            if (current == null) current = m;
            order.add(matchInfo(r, m));
        }
        if (current == null && !own.isEmpty()) current = own.get(own.size() - 1);
        Map<String, Object> info = liveInfo(r, room);
        return obj("room_info", info, "match_info", current == null ? null : matchInfo(r, current), "math_order", order, "info", info);
    }

    Map<String, Object> randomAnchor(Req r, String except) {
        List<Room> live = sortedLive();
        live.removeIf(x -> x.room_num.equals(except));
        if (live.isEmpty()) throw new Fail(404, "暂无推荐主播");
        return liveInfo(r, live.get(random.nextInt(live.size())));
    }

    Map<String, Object> roomCounts(Req r, Room room) {
        User u = r.p("uid") == null ? null : users.get(r.p("uid"));
        return obj("fc", u != null && u.follows.contains(room.room_num) ? 1 : 0, "follow", followers(room), "count", viewers(room.room_num));
    }

    List<Object> search(Req r) {
        String key = r.need("keywords", "请输入搜索关键字").toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            String text = (room.room_num + " " + room.nickname + " " + room.title + " " + room.match + " " + room.live_type).toLowerCase();
            if (text.contains(key)) list.add(liveInfo(r, room));
        }
        return list;
    }

    Reply peopleNum(Req r) {
        Map<String, String> counts = new LinkedHashMap<>();
        String rooms = r.p("rooms");
        if (rooms != null) for (String room : rooms.split(",")) if (!room.isEmpty()) counts.put(room, "" + viewers(room));
        return json(obj("code", 0, "msg", "success", "data", counts));
    }

    Reply stream(String room, String clarity) {
        Room rm = rooms.get(room);
        if (rm == null || !rm.live) {
            Reply r = Reply.bytes("text/plain", "not live".getBytes(StandardCharsets.UTF_8));
            r.status = 404;
            return r;
        }
        // Past this 13-byte head the body is plain text ("room <n> <clarity>"). While the room
        // stays live, handle writes that text again every half second, from offset 13 of the body.
        // A real FLV live stream carries audio and video tags there instead.
        byte[] head = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
        byte[] tail = ("room " + room + " " + clarity).getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        Reply reply = Reply.bytes("video/x-flv", all);
        reply.live = room;
        return reply;
    }

    // ---- matches ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A match runs two hours from its start. */
    static boolean finished(Match m) {
        return now() >= m.time + 2 * 3600;
    }

    List<Match> sortedMatches() {
        List<Match> list = new ArrayList<>(matches.values());
        list.sort(Comparator.comparingLong(x -> x.time));
        return list;
    }

    Map<String, Object> matchInfo(Req r, Match m) {
        List<Object> anchors = new ArrayList<>();
        for (String num : m.anchors) {
            Room room = rooms.get(num);
            if (room != null) anchors.add(obj("room_num", num, "nickname", room.nickname, "head_pic", r.base + "img/head_" + room.uuid + ".png"));
        }
        return obj("id", m.id, "match_time", "" + m.time, "title", m.title, "home_name", m.home_name, "visiting_name", m.visiting_name,
                "home_logo", r.base + "img/team_" + m.id + "_h.png", "visiting_logo", r.base + "img/team_" + m.id + "_v.png",
                "hot", m.hot, "match_type", m.match_type, "status", now() >= m.time ? "0" : "1", "status_int", finished(m) ? 1 : 0,
                "score_id", m.id, "list", anchors, "data_page", r.base + "data/" + m.id + ".html");
    }

    List<Object> matchDays(Req r) {
        Map<LocalDate, List<Object>> days = new LinkedHashMap<>();
        for (Match m : sortedMatches()) {
            days.computeIfAbsent(Instant.ofEpochSecond(m.time).atZone(ZONE).toLocalDate(), d -> new ArrayList<>()).add(matchInfo(r, m));
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Object>> e : days.entrySet()) list.add(obj("date", e.getKey().toString(), "data", e.getValue()));
        return list;
    }

    /** The score now: the final score of the seed reached in proportion to the time played. */
    Map<String, Object> score(Match m) {
        double played = Math.min(1.0, Math.max(0.0, (now() - m.time) / 7200.0));
        String status = now() < m.time ? "未开始" : finished(m) ? "已结束" : "进行中";
        return obj("score_id", m.id, "home_score", "" + (int) (m.score[0] * played), "visit_score", "" + (int) (m.score[1] * played), "status", status);
    }

    List<Object> scores() {
        List<Object> list = new ArrayList<>();
        for (Match m : sortedMatches()) if (now() >= m.time) list.add(score(m));
        return list;
    }

    Reply dataPage(String id) {
        Match m = matches.get(id);
        if (m == null) throw new Fail(404, "赛事不存在");
        Map<String, Object> s = score(m);
        String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + m.title + "</h3><p>" + m.home_name + " " + s.get("home_score")
                + " : " + s.get("visit_score") + " " + m.visiting_name + "</p><p>" + s.get("status") + "</p></body></html>";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- rankings, gifts, version ----

    List<Object> weekRanking(Req r, Room room) {
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (GiftRecord g : giftRecords) {
            if (g.room.equals(room.room_num) && now() - g.time < WEEK) totals.merge(g.uuid, g.value, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(totals.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) list.add(rankingItem(r, users.get(e.getKey()), e.getValue()));
        return list;
    }

    List<Object> wealthRanking(Req r) {
        List<User> rich = new ArrayList<>();
        for (User u : users.values()) if (u.ticket > 0) rich.add(u);
        rich.sort(Comparator.comparingInt((User u) -> u.ticket).reversed());
        List<Object> list = new ArrayList<>();
        for (User u : rich.subList(0, Math.min(50, rich.size()))) {
            int total = 0;
            for (GiftRecord g : giftRecords) if (g.uuid.equals(u.uuid)) total += g.value;
            list.add(rankingItem(r, u, total));
        }
        return list;
    }

    Map<String, Object> rankingItem(Req r, User u, int total) {
        return obj("uuid", u.uuid, "nickname", u.nickname, "head_pic", headPic(r, u), "total", "" + total, "ticket", "" + u.ticket);
    }

    Map<String, Object> giftJson(Req r, Gift g) {
        return obj("id", g.id, "title", g.name, "price", g.price, "img", r.base + "img/gift_" + g.id + ".png");
    }

    List<Object> giftList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Gift g : seed.gifts) list.add(giftJson(r, g));
        return list;
    }

    Map<String, Object> version(Req r) {
        Map<String, Object> v = new LinkedHashMap<>(seed.version);
        v.put("server_version", ((Number) seed.version.get("server_version")).intValue());
        v.put("apkurl", r.base + "download/kanqiu_" + v.get("server_version") + ".apk");
        return v;
    }

    // ---- users ----

    User user(Req r, String uuid) {
        User u = uuid == null ? null : users.get(uuid);
        if (u == null) throw new Fail(401, "请先登录");
        String auth = r.p("auth");
        if (auth != null && !auth.equals(u.auth)) throw new Fail(401, "登录已过期，请重新登录");
        return u;
    }

    String headPic(Req r, User u) {
        return r.base + "img/head_u" + u.imId + ".png";
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    Map<String, Object> userJson(Req r, User u) {
        int level = 1 + u.exp / 100;
        boolean signed = today().equals(u.lastSign);
        int streak = signed || today().minusDays(1).equals(u.lastSign) ? u.streak : 0;
        return obj("uuid", u.uuid, "im_id", u.imId, "nickname", u.nickname, "head_pic", headPic(r, u), "phone", u.phone,
                "sex", u.sex, "birthday", u.birthday, "Unixtimestamp", "" + u.loginTime, "auth", u.auth,
                "follow", u.follows.size(), "exp", u.exp, "room", "", "anchor", false, "ticket", u.ticket,
                "qiandao", signed ? 2 : 1, "continuity_day", streak,
                "level_data", obj("level", level, "img_2", r.base + "img/level_" + level + ".png"));
    }

    static String phone(Req r) {
        String phone = r.need("phone", "请输入手机号");
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "请输入正确的手机号码");
        return phone;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    Reply imageCode(String type) {
        String code = digits(4);
        imageCodes.put(type, code);
        say("Image code " + type + ": " + code);
        return Reply.bytes("image/png", Pictures.digits(code, random));
    }

    /** The image code of this type must match; each code is good for one check. */
    void checkImageCode(String type, String code) {
        String expected = imageCodes.remove(type);
        if (expected == null || !expected.equals(code.trim())) throw new Fail(400, "图片验证码错误");
    }

    void checkSms(String phone, Req r) {
        String code = r.need("code", "请输入短信验证码");
        if (!code.equals(smsCodes.get(phone))) throw new Fail(400, "短信验证码错误");
        smsCodes.remove(phone);
    }

    String sendSms(Req r, String kind) {
        String phone = phone(r);
        if (r.p("code") != null) checkImageCode(r.p("id") == null ? kind : r.p("id"), r.p("code"));
        boolean taken = byPhone(phone) != null;
        if ((kind.equals("register") || kind.startsWith("new")) && taken) throw new Fail(400, "该手机号已注册");
        if (!(kind.equals("register") || kind.startsWith("new")) && !taken) throw new Fail(400, "该手机号未注册");
        String code = digits(6);
        smsCodes.put(phone, code);
        say("SMS to " + phone + ": " + code);
        return "验证码已发送";
    }

    String verifySms(Req r) {
        String phone = phone(r);
        checkSms(phone, r);
        verifiedPhones.put(phone, now());
        return "验证成功";
    }

    String changePhone(Req r) {
        User u = user(r, r.p("uuid"));
        Long verified = verifiedPhones.get(u.phone);
        if (verified == null || now() - verified > 1800) throw new Fail(400, "请先验证原手机号");
        String phone = phone(r);
        if (byPhone(phone) != null) throw new Fail(400, "该手机号已被绑定");
        checkSms(phone, r);
        verifiedPhones.remove(u.phone);
        u.phone = phone;
        return "手机号修改成功";
    }

    Map<String, Object> register(Req r) {
        String phone = phone(r);
        String pwd = r.need("pwd", "请输入密码");
        if (pwd.length() < 6 || pwd.length() > 16) throw new Fail(400, "密码为6-16位");
        if (byPhone(phone) != null) throw new Fail(400, "该手机号已注册");
        checkSms(phone, r);
        User u = new User();
        u.uuid = token(16);
        u.imId = "" + nextImId++;
        u.phone = phone;
        u.pwd = hash(u.uuid + pwd);
        u.nickname = "球迷" + phone.substring(7);
        users.put(u.uuid, u);
        return logIn(r, u);
    }

    Map<String, Object> login(Req r) {
        String phone = phone(r);
        String pwd = r.need("pwd", "请输入密码");
        String code = r.p("code");
        if (code != null && !code.isEmpty()) checkImageCode("20", code);
        User u = byPhone(phone);
        if (u == null || !u.pwd.equals(hash(u.uuid + pwd))) throw new Fail(400, "手机号或密码错误");
        return logIn(r, u);
    }

    Map<String, Object> logIn(Req r, User u) {
        u.auth = token(16);
        u.loginTime = now();
        return userJson(r, u);
    }

    Map<String, Object> edit(Req r, User u) {
        String nickname = r.p("nickname"), sex = r.p("sex"), birthday = r.p("birthday");
        if (nickname == null && sex == null && birthday == null) throw new Fail(400, "没有要修改的资料");
        if (nickname != null && (nickname.trim().isEmpty() || nickname.trim().length() > 16)) throw new Fail(400, "昵称为1-16个字");
        if (sex != null && !sex.equals("1") && !sex.equals("2")) throw new Fail(400, "性别不正确");
        if (birthday != null) {
            try {
                LocalDate.parse(birthday);
            } catch (RuntimeException e) {
                throw new Fail(400, "生日格式不正确");
            }
        }
        if (nickname != null) u.nickname = nickname.trim();
        if (sex != null) u.sex = sex;
        if (birthday != null) u.birthday = birthday;
        return userJson(r, u);
    }

    void addTickets(User u, String title, int num) {
        u.ticket += num;
        u.tickets.add(0, obj("title", title, "ticket", (num > 0 ? "+" : "") + num, "time", "" + now()));
    }

    Map<String, Object> signIn(User u) {
        LocalDate today = today();
        if (today.equals(u.lastSign)) throw new Fail(400, "今天已经签到过了");
        u.streak = today.minusDays(1).equals(u.lastSign) ? u.streak + 1 : 1;
        u.lastSign = today;
        Task t = seed.tasks.get("qiandao");
        u.exp += t.exp;
        addTickets(u, t.title, t.ticket);
        return obj("ticket", "" + u.ticket, "continuity_day", "" + u.streak);
    }

    String task(String name, User u) {
        Task t = seed.tasks.get(name);
        if (today().equals(u.taskDays.get(name))) throw new Fail(400, "今日任务已完成");
        u.taskDays.put(name, today());
        u.exp += t.exp;
        addTickets(u, t.title, t.ticket);
        return t.title + "完成，获得" + t.ticket + "看球币";
    }

    List<Map<String, Object>> ticketDetails(User u) {
        return u.tickets;
    }

    String follow(Req r, User u) {
        Room room = room(r.need("room_id", "缺少房间号"));
        String type = r.p("type");
        String result;
        if ("1".equals(type)) {
            u.follows.add(room.room_num);
            result = "关注成功";
        } else if ("2".equals(type)) {
            u.follows.remove(room.room_num);
            result = "已取消关注";
        } else {
            throw new Fail(400, "关注类型不正确");
        }
        pushCounters(room.room_num);
        return result;
    }

    Map<String, Object> followList(Req r, User u) {
        List<Object> list = new ArrayList<>();
        for (String num : u.follows) list.add(liveInfo(r, rooms.get(num)));
        return obj("follow", list);
    }

    String feedback(Req r, String uuid) {
        String content = r.need("content", "请输入反馈内容");
        if (uuid.isEmpty()) uuid = r.p("uuid");
        User u = uuid == null ? null : user(r, uuid);
        feedback.add(obj("uuid", u == null ? null : u.uuid, "content", content, "contact", r.p("contact"), "time", now()));
        say("Feedback from " + (u == null ? "guest" : u.phone) + ": " + content);
        return "感谢您的反馈";
    }

    // ---- chat, gifts and IM pushes ----

    Map<String, Object> chatHistory(Req r) {
        String room = r.p("room") == null ? CHAT_ROOM : r.p("room");
        List<Object> history = new ArrayList<>();
        for (Map<String, Object> msg : chat.getOrDefault(room, Collections.emptyList())) {
            Map<String, Object> copy = new LinkedHashMap<>(msg);
            String head = (String) copy.get("head_pic");
            if (head != null && !head.startsWith("http")) copy.put("head_pic", r.base + head);
            history.add(copy);
        }
        return obj("room", room, "history", history);
    }

    Map<String, Object> message(Req r, User u, String type, String room) {
        int level = 1 + u.exp / 100;
        Room rm = rooms.get(room);
        return obj("type", type, "room", room, "uuid", u.uuid, "nickname", u.nickname, "head_pic", headPic(r, u),
                "anchor", rm != null && u.uuid.equals(rm.uuid), "time", now(), "level_img", r.base + "img/level_" + level + ".png");
    }

    Map<String, Object> sendChat(Req r, User u) {
        String room = r.need("room", "缺少房间号");
        String content = r.need("content", "消息不能为空");
        String type = r.p("type") == null ? "2" : r.p("type");
        Map<String, Object> msg = message(r, u, type, room);
        msg.put("content", content);
        List<Map<String, Object>> history = chat.computeIfAbsent(room, k -> new ArrayList<>());
        history.add(msg);
        while (history.size() > 50) history.remove(0);
        push(room, msg);
        return obj("room", room, "time", msg.get("time"));
    }

    Map<String, Object> giveGift(Req r) {
        User u = user(r, r.p("uuid"));
        Gift gift = null;
        for (Gift g : seed.gifts) if (g.id.equals(r.p("gift_id"))) gift = g;
        if (gift == null) throw new Fail(400, "礼物不存在");
        Room room = room(r.need("room_id", "缺少房间号"));
        int num;
        try {
            num = r.p("num") == null ? 1 : Integer.parseInt(r.p("num"));
        } catch (NumberFormatException e) {
            num = 0;
        }
        if (num < 1) throw new Fail(400, "礼物数量不正确");
        int cost = gift.price * num;
        if (u.ticket < cost) throw new Fail(400, "看球币不足，还差" + (cost - u.ticket) + "看球币");
        addTickets(u, "赠送" + gift.name + "x" + num, -cost);
        GiftRecord record = new GiftRecord();
        record.uuid = u.uuid;
        record.room = room.room_num;
        record.value = cost;
        record.time = now();
        giftRecords.add(record);
        Map<String, Object> msg = message(r, u, "6", room.room_num);
        msg.putAll(obj("gift_id", gift.id, "gift_url", r.base + "img/gift_" + gift.id + ".png", "title", gift.name, "num", "" + num,
                "content", "送出" + gift.name + "x" + num));
        push(room.room_num, msg);
        pushCounters(room.room_num);
        return obj("ticket", "" + u.ticket, "gift_id", gift.id, "num", "" + num);
    }

    /** Counters of a room (IM type 3): viewers, followers and tickets received. */
    void pushCounters(String room) {
        pushCounters(room, null);
    }

    /** The counters on a join also carry the joiner's nickname (a user's IM id; a guest has none): the welcome line. */
    void pushCounters(String room, String joinerImId) {
        if (room == null) return;
        Room rm = rooms.get(room);
        String nickname = null;
        for (User u : users.values()) if (u.imId.equals(joinerImId)) nickname = u.nickname;
        push(room, obj("type", "3", "room", room, "Count", "" + viewers(room), "fc", rm == null ? 0 : followers(rm),
                "ticket", "" + roomTicket(room), "time", now(), "nickname", nickname));
    }

    /**
     * A DLNA renderer of the seed (UPnP AVTransport control URL base + "renderer/<id>"): one that is on
     * accepts SetAVTransportURI and Play and remembers them, one that is off refuses with 500.
     */
    Reply renderer(Req r, String id) {
        Boolean on = seed.renderers.get(id);
        Reply reply = Reply.bytes("text/xml; charset=utf-8", new byte[0]);
        if (on == null) reply.status = 404;
        else if (!on || r.soapAction == null) reply.status = 500;
        else rendered.computeIfAbsent(id, k -> new ArrayList<>()).add(r.soapAction.replaceAll(".*#|\"", "")
                + (r.p("CurrentURI") == null ? "" : " " + r.p("CurrentURI")));
        return reply;
    }

    /** The actions the renderer accepted, e.g. "SetAVTransportURI http://.../live/101_hd.flv", "Play". */
    public synchronized List<String> rendered(String id) {
        return new ArrayList<>(rendered.getOrDefault(id, new ArrayList<>()));
    }

    /** Pushes one IM message (an ImMessage as JSON) to every IM client in the room. */
    public void push(String room, Map<String, Object> message) {
        ImHub hub = im;
        if (hub != null) hub.push(room, GSON.toJson(message));
    }
}
