// Stands in for the news server behind App.url: answers from news-data.json and keeps what the app sends in memory.
package it.soldenex.technews.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewsServer {

    private static final String BASE = "http://127.0.0.1:18080/api";
    private static final String NO_USER = "Token non valido";
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    private static final int PAGE = 5, CHAT_PAGE = 10;
    private static final Set<String> ACTIONS = Set.of("/insert/favorite", "/insert/comment", "/update/comment", "/delete/comment",
            "/segnala/comment", "/segnala/user", "/insert/ban", "/user/delete");

    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, JSONObject> categories = new HashMap<>(), news = new LinkedHashMap<>(), users = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Set<String>> favorites = new HashMap<>(), mutes = new HashMap<>();
    private static final List<Comment> comments = new ArrayList<>();
    private static final Map<String, byte[]> profileImages = new HashMap<>();
    private static final Map<String, Long> chatters = new HashMap<>();
    private static final List<String> reports = new ArrayList<>();
    private static int lastUser, lastComment, imageVersion;

    private static final class Comment {
        String id, news, parent, user, text;
        LocalDateTime at;
    }

    private NewsServer() {}

    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            s.createContext("/api/", NewsServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "news-server"); t.setDaemon(true); return t; }));
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("news server not started", e);
        }
    }

    public static synchronized void reset() {
        categories.clear(); news.clear(); users.clear(); tokens.clear(); favorites.clear(); mutes.clear();
        comments.clear(); profileImages.clear(); chatters.clear(); reports.clear();
        imageVersion = 0;
        try (InputStream in = NewsServer.class.getResourceAsStream("/news-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (JSONObject c : list(data, "categories")) categories.put(c.getString("id"), c);
            for (JSONObject n : list(data, "news")) news.put(n.getString("id"), n);
            lastUser = 0;
            for (JSONObject u : list(data, "users")) {
                String id = u.getString("id");
                users.put(id, u);
                lastUser = Math.max(lastUser, Integer.parseInt(id));
                JSONArray f = u.optJSONArray("favorites");
                for (int i = 0; f != null && i < f.length(); i++) favs(id).add(f.getString(i));
            }
            lastComment = 0;
            for (JSONObject o : list(data, "comments")) {
                Comment c = new Comment();
                c.id = o.getString("id"); c.news = o.getString("news"); c.parent = o.optString("risposta", "0");
                c.user = o.getString("user"); c.text = o.getString("text"); c.at = LocalDateTime.parse(o.getString("date"), LONG);
                comments.add(c);
                lastComment = Math.max(lastComment, Integer.parseInt(c.id));
            }
        } catch (Exception e) {
            throw new IllegalStateException("news-data.json not readable", e);
        }
    }

    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private static void handle(HttpExchange ex) {
        try {
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8).trim());
            }
            String path = ex.getRequestURI().getPath().substring(4);
            Object answer;
            synchronized (NewsServer.class) {
                String token = ex.getRequestHeaders().getFirst("PICOAPI-ACCESS-TOKEN");
                String me = token == null ? null : tokens.get(token.trim());
                answer = route(path, form, me);
            }
            if (answer == null) { ex.sendResponseHeaders(404, -1); return; }
            byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            String type = !(answer instanceof byte[]) ? "application/json; charset=utf-8"
                    : out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static Object route(String p, Map<String, String> f, String me) throws Exception {
        switch (p) {
            case "/adv": return data.getJSONObject("adv");
            case "/news": return f.containsKey("news_id") ? detail(f.get("news_id"), me) : newsPage(f);
            case "/slide": return rows(newsRows(strings(data.getJSONArray("slider"))));
            case "/search": {
                String q = f.getOrDefault("query", "").toLowerCase();
                List<String> ids = new ArrayList<>();
                for (JSONObject n : news.values()) if (n.getString("titolo").toLowerCase().contains(q)) ids.add(n.getString("id"));
                return rows(newsRows(ids));
            }
            case "/slideshow": case "/gallery": {
                List<JSONObject> out = new ArrayList<>();
                JSONObject n = news.get(f.get("news_id"));
                if (n != null) for (JSONObject o : list(n, p.substring(1)))
                    out.add(new JSONObject().put("image", abs(o.getString("image"))).put("note", o.optString("note")));
                return rows(out);
            }
            case "/category": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : list(data, "categories"))
                    out.add(new JSONObject().put("id", c.getString("id")).put("titolo", c.getString("titolo")).put("image", abs(c.getString("image"))));
                return rows(out);
            }
            case "/favorite": return rows(me == null ? new ArrayList<>() : newsRows(favs(me)));
            case "/ban": {
                List<JSONObject> out = new ArrayList<>();
                if (me != null) for (String id : muted(me)) {
                    JSONObject u = users.get(id);
                    if (u != null) out.add(new JSONObject().put("banned_id", id).put("banned_name", u.getString("name")).put("banned_image", abs(u.getString("image"))));
                }
                return rows(out);
            }
            case "/comments": return comments(f, me);
            case "/login": {
                for (JSONObject u : users.values())
                    if (u.getString("email").equalsIgnoreCase(f.getOrDefault("email", "")) && u.getString("password").equals(f.get("password")))
                        return login(u, "Accesso effettuato");
                return msg(0, "Email o password non corretti");
            }
            case "/register": {
                String name = f.getOrDefault("name", ""), email = f.getOrDefault("email", ""), password = f.getOrDefault("password", "");
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return msg(0, "Compila tutti i campi");
                for (JSONObject u : users.values()) if (u.getString("email").equalsIgnoreCase(email)) return msg(0, "Email già registrata");
                String id = String.valueOf(++lastUser);
                JSONObject u = new JSONObject().put("id", id).put("email", email).put("password", password).put("name", name).put("image", "/img/user.png");
                users.put(id, u);
                return login(u, "Registrazione completata");
            }
            case "/user/image": {
                byte[] img = me == null ? new byte[0] : bytes(f.getOrDefault("picocms_user_image_data", ""));
                if (img.length == 0) return new JSONObject().put("success", 0).put("message", me == null ? NO_USER : "Immagine mancante")
                        .put("logged_in", me == null ? "0" : "1").put("user_profile", new JSONObject().put("image", ""));
                profileImages.put(me, img);
                String url = BASE + "/user/image/" + me + "?v=" + (++imageVersion);
                users.get(me).put("image", url);
                return msg(1, "Immagine aggiornata").put("logged_in", "1").put("user_profile", new JSONObject().put("image", url));
            }
        }
        if (p.startsWith("/img/")) return png(p.substring(5));
        if (p.startsWith("/user/image/")) return profileImages.get(p.substring(12));
        return action(p, f, me);
    }

    private static Object action(String p, Map<String, String> f, String me) throws Exception {
        if (!ACTIONS.contains(p)) return null;
        if (me == null) return msg(0, NO_USER);
        String text = f.getOrDefault("text", "");
        Comment c = find(f.get("comment_id"));
        JSONObject other = users.get(f.get("user_id"));
        switch (p) {
            case "/insert/favorite": {
                String id = f.getOrDefault("news_id", "");
                if (!news.containsKey(id)) return msg(0, "Notizia non trovata");
                if ("1".equals(f.get("tipo"))) { favs(me).add(id); return msg(1, "Aggiunta ai preferiti"); }
                favs(me).remove(id);
                return msg(1, "Rimossa dai preferiti");
            }
            case "/insert/comment": {
                String nid = f.getOrDefault("news_id", ""), parent = nid.equals("-1") ? "0" : f.getOrDefault("risposta", "0");
                if (!nid.equals("-1") && !news.containsKey(nid)) return msg(0, "Notizia non trovata");
                Comment to = find(parent);
                if (!parent.equals("0") && (to == null || !to.news.equals(nid) || !to.parent.equals("0"))) return msg(0, "Commento non trovato");
                String t = decode(text);
                if (t.trim().isEmpty()) return msg(0, "Scrivi un commento");
                Comment n = new Comment();
                n.id = String.valueOf(++lastComment); n.news = nid; n.parent = parent; n.user = me; n.text = t;
                n.at = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
                comments.add(n);
                return msg(1, "Commento inviato");
            }
            case "/update/comment": case "/delete/comment": {
                if (c == null || !c.user.equals(me)) return msg(0, "Operazione non consentita");
                if (p.startsWith("/delete")) {
                    comments.removeIf(x -> x == c || x.parent.equals(c.id));
                    return msg(1, "Commento eliminato");
                }
                String t = decode(text);
                if (t.trim().isEmpty()) return msg(0, "Scrivi un commento");
                c.text = t;
                return msg(1, "Commento modificato");
            }
            case "/segnala/comment":
                if (c == null) return msg(0, "Commento non trovato");
                reports.add("comment " + c.id + ": " + text);
                return msg(1, "Segnalazione inviata");
            case "/segnala/user":
                if (other == null) return msg(0, "Utente non trovato");
                reports.add("user " + f.get("user_id") + ": " + text);
                return msg(1, "Segnalazione inviata");
            case "/insert/ban": {
                String id = f.getOrDefault("user_id", "");
                if (other == null || id.equals(me)) return msg(0, "Utente non valido");
                if ("1".equals(f.get("tipo"))) { muted(me).add(id); return msg(1, "Utente silenziato"); }
                muted(me).remove(id);
                return msg(1, "Utente rimosso dai silenziati");
            }
            default: {
                users.remove(me);
                tokens.values().removeIf(me::equals);
                favorites.remove(me);
                mutes.remove(me);
                profileImages.remove(me);
                return msg(1, "Account eliminato");
            }
        }
    }

    private static JSONObject newsPage(Map<String, String> f) throws JSONException {
        String cat = f.getOrDefault("cat_id", "0");
        int page = Math.max(1, number(f.get("page")));
        List<String> ids = new ArrayList<>();
        for (JSONObject n : news.values()) if (cat.equals("0") || cat.equals(n.getString("cat"))) ids.add(n.getString("id"));
        int pages = Math.max(1, (ids.size() + PAGE - 1) / PAGE);
        List<String> shown = ids.subList(Math.min(ids.size(), (page - 1) * PAGE), Math.min(ids.size(), page * PAGE));
        return rows(newsRows(shown)).put("pagine_totali", String.valueOf(pages));
    }

    private static JSONObject detail(String id, String me) throws JSONException {
        JSONObject n = news.get(id);
        if (n == null) return msg(0, "Notizia non trovata");
        JSONObject r = newsRow(n);
        r.put("news_id", r.remove("id")).put("sondaggio", r.remove("is_sondaggio"));
        int count = 0;
        for (Comment c : comments) if (c.news.equals(id)) count++;
        String ext = n.optString("ext_link"), html = n.getString("contenuto");
        r.put("success", 1).put("contenuto", html).put("gallery", String.valueOf(list(n, "gallery").size()))
                .put("ext_link_flag", ext.isEmpty() ? "0" : "1").put("ext_link", ext).put("ext_text", n.optString("ext_text"))
                .put("static_commenti", "Commenti (" + count + ")").put("voce", html.replaceAll("<[^>]*>", " ").trim())
                .put("share", n.getString("titolo") + " " + data.getString("site") + "/news/" + id)
                .put("app_icon", abs(n.optString("app_icon"))).put("app_url", n.optString("app_url"))
                .put("app_name", n.optString("app_name")).put("app_price", n.optString("app_price"))
                .put("is_favorite", me != null && favs(me).contains(id) ? "1" : "0");
        return r;
    }

    private static JSONObject comments(Map<String, String> f, String me) throws JSONException {
        String nid = f.getOrDefault("news_id", ""), open = f.getOrDefault("risposta", "0");
        Set<String> hidden = me == null ? Collections.<String>emptySet() : muted(me);
        List<Comment> seen = new ArrayList<>();
        for (Comment c : comments) if (c.news.equals(nid) && !hidden.contains(c.user)) seen.add(c);
        List<Comment> shown = new ArrayList<>();
        int pages = 1;
        long now = System.currentTimeMillis();
        if (nid.equals("-1")) {
            String ft = f.get("firebase_token");
            if (ft != null && !ft.isEmpty() && !ft.equals("null")) chatters.put(ft, now);
            Collections.reverse(seen);
            pages = Math.max(1, (seen.size() + CHAT_PAGE - 1) / CHAT_PAGE);
            int page = Math.max(1, number(f.get("page")));
            shown = seen.subList(Math.min(seen.size(), (page - 1) * CHAT_PAGE), Math.min(seen.size(), page * CHAT_PAGE));
        } else {
            for (Comment c : seen) {
                if (!c.parent.equals("0")) continue;
                shown.add(c);
                if (c.id.equals(open)) for (Comment a : seen) if (a.parent.equals(c.id)) shown.add(a);
            }
        }
        chatters.values().removeIf(t -> t < now - 5 * 60 * 1000);
        JSONArray out = new JSONArray();
        for (Comment c : shown) {
            int answers = 0;
            for (Comment a : seen) if (a.parent.equals(c.id)) answers++;
            JSONObject u = users.get(c.user);
            out.put(new JSONObject().put("id", c.id).put("profilo", abs(u == null ? "/img/user.png" : u.getString("image")))
                    .put("date", c.at.format(LONG)).put("data_short", c.at.format(SHORT)).put("contenuto", encode(c.text))
                    .put("risposta", c.parent).put("count_risp", String.valueOf(answers))
                    .put("autore_name", u == null ? "Utente eliminato" : u.getString("name")).put("autore_id", c.user)
                    .put("autore_level", "0").put("owner", c.user.equals(me) ? "1" : "0").put("like_status", "0").put("count_like", "0"));
        }
        return new JSONObject().put("rows", out).put("online_users", String.valueOf(chatters.size())).put("pagine_totali", String.valueOf(pages));
    }

    private static JSONObject newsRow(JSONObject n) throws JSONException {
        JSONObject c = categories.get(n.getString("cat"));
        return new JSONObject().put("id", n.getString("id")).put("image", abs(n.getString("image"))).put("titolo", encode(n.getString("titolo")))
                .put("cat_titolo", c.getString("titolo")).put("data", n.getString("data")).put("cat_colore", c.getString("cat_colore"))
                .put("sponsor", n.optString("sponsor", "0")).put("is_sondaggio", n.optString("sondaggio", "0"))
                .put("video", n.optString("video", "0")).put("slideshow", list(n, "slideshow").isEmpty() ? "0" : "1");
    }

    private static List<JSONObject> newsRows(Iterable<String> ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String id : ids) if (news.containsKey(id)) out.add(newsRow(news.get(id)));
        return out;
    }

    private static JSONObject login(JSONObject u, String message) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("id"));
        return msg(1, message).put("token", token)
                .put("user_profile", new JSONObject().put("name", u.getString("name")).put("image", abs(u.getString("image"))));
    }

    private static byte[] png(String name) throws Exception {
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Comment find(String id) {
        for (Comment c : comments) if (c.id.equals(id)) return c;
        return null;
    }

    private static Set<String> favs(String user) { return favorites.computeIfAbsent(user, k -> new LinkedHashSet<>()); }

    private static Set<String> muted(String user) { return mutes.computeIfAbsent(user, k -> new LinkedHashSet<>()); }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static JSONObject rows(List<JSONObject> rows) throws JSONException { return new JSONObject().put("rows", new JSONArray(rows)); }

    private static JSONObject msg(int success, String message) throws JSONException { return new JSONObject().put("success", success).put("message", message); }

    private static String abs(String path) { return path.startsWith("/") ? BASE + path : path; }

    private static String encode(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    private static String decode(String b64) { return new String(bytes(b64), StandardCharsets.UTF_8); }

    private static byte[] bytes(String b64) {
        try { return Base64.getMimeDecoder().decode(b64); } catch (IllegalArgumentException e) { return new byte[0]; }
    }

    private static int number(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 1; }
    }
}
