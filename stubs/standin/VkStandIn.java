// Stand-in for VK's servers, which cannot be had here: its login page, web audio section, REST API
// (and the VK SDK's users.get), audio files and covers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for VK, over HTTPS on 127.0.0.1 with a certificate it makes for *.vk.com and 127.0.0.1.
 * Its users, friends, songs and playlists come from stubs/standin/vk.json; sessions and changes
 * (add, remove, wall posts) live in memory until stop.
 * - /authorize (setting url_vk_auth), the login page: logs in the file's first user, sets the
 *   session cookie remixsid and redirects to blank.html#access_token=..&expires_in=0&user_id=..
 * - ?act=slogin (login.vk.com, VKHelper's session renewal): a new session, redirect to ?setdomain=1
 * - /al_audio.php (setting url_vk_web): Api's web requests by session cookie, answered
 *   {"list":[...]}, or with the seven-field "<!>" text of an expired session
 * - /method/NAME (setting url_vk_api; api.vk.com for the VK SDK): users.get, friends.get, audio.add
 *   and wall.post by access_token
 * - /audio/KEY.mp3, a silent MP3 with Content-Length, and /img/NAME.png, covers and photos.
 * The hosts fixed in the VK SDK and VKHelper reach it through the JVM's https proxy
 * (https.proxyHost=127.0.0.1, https.proxyPort=proxyPort): a CONNECT tunnel to this server.
 */
public class VkStandIn extends StandIn {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNIaFgAAALEAYFIUgTEAAAAAElFTkSuQmCC");
    // 40 silent MPEG-1 Layer III frames of 417 bytes (128 kbit/s, 44.1 kHz): about a second.
    private static final byte[] MP3 = new byte[40 * 417];

    static {
        for (int i = 0; i < MP3.length; i += 417) {
            MP3[i] = (byte) 0xFF;
            MP3[i + 1] = (byte) 0xFB;
            MP3[i + 2] = (byte) 0x90;
        }
    }

    private static SSLContext tls;

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final ServerSocket proxy;
    private final Thread acceptor;

    public VkStandIn(int port, int proxyPort, File dataFile) throws Exception {
        super(HttpsServer.create(new InetSocketAddress(LOOPBACK, port), 0), dataFile);
        ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls()));
        data = new JSONObject(readData());
        proxy = new ServerSocket(proxyPort, 50, LOOPBACK);
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket caller = proxy.accept();
                    new Thread(() -> tunnel(caller, port)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        start();
    }

    @Override
    public void stop() {
        super.stop();
        try {
            proxy.close();
            // The port is free only once the blocked accept has returned.
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
            // already closed
        }
    }

    /**
     * The TLS context of the certificate, made once with the JDK's keytool. A client that takes
     * its socket factory trusts the stand-in.
     */
    public static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("standin-vk", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "vk",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=vk.com", "-ext", "SAN=dns:*.vk.com,ip:127.0.0.1")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    @Override
    protected void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/authorize") || "slogin".equals(params.get("act"))) {
            login(exchange, base, path.equals("/authorize"));
        } else if (path.equals("/al_audio.php")) {
            JSONObject me = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
            String answer = me == null ? "<!--0<!>0<!>0<!>0<!>3<!>standin<!>feed"
                    : new JSONObject().put("list", web(params, me, base)).toString();
            send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/method/")) {
            JSONObject me = tokens.get(params.get("access_token"));
            JSONObject answer = me == null
                    ? new JSONObject().put("error", new JSONObject().put("error_code", 5).put("error_msg", "User authorization failed"))
                    : new JSONObject().put("response", method(path.substring("/method/".length()), params, me, base));
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/audio/")) {
            send(exchange, 200, "audio/mpeg", MP3);
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", PNG);
        } else {
            send(exchange, 200, "text/html", new byte[0]);
        }
    }

    /** Logs in the account, the file's first user: a new session cookie (and token), then a redirect. */
    private void login(HttpExchange exchange, String base, boolean firstLogin) throws IOException, JSONException {
        // Takes the file's first user at once, with no form, unlike VK's authorize page, which
        // asks for a login and for the app's access to be granted.
        JSONObject me = data.getJSONArray("users").getJSONObject(0);
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(session, me);
        tokens.put(token, me);
        exchange.getResponseHeaders().add("Set-Cookie", "remixsid=" + session + "; Path=/");
        exchange.getResponseHeaders().set("Location", firstLogin
                ? base + "blank.html#access_token=" + token + "&expires_in=0&user_id=" + me.getLong("id")
                : base + "?setdomain=1");
        send(exchange, 302, "text/html", new byte[0]);
    }

    private static String cookie(String header) {
        for (String pair : (header == null ? "" : header).split(";")) {
            if (pair.trim().startsWith("remixsid=")) {
                return pair.trim().substring("remixsid=".length());
            }
        }
        return null;
    }

    private JSONArray web(Map<String, String> params, JSONObject me, String base) throws JSONException {
        JSONArray list = new JSONArray();
        switch (params.get("act")) {
            case "load_section":
                if ("recoms".equals(params.get("type"))) {
                    for (JSONObject song : objects(data.getJSONArray("songs"))) {
                        if (indexOf(me.getJSONArray("songs"), song.getLong("id")) < 0) {
                            list.put(tuple(song, "", base));
                        }
                    }
                } else {
                    JSONObject owner = byId(data.getJSONArray("users"), params.get("owner_id"));
                    JSONArray ids = "-1".equals(params.get("playlist_id")) ? owner.getJSONArray("songs")
                            : byId(owner.getJSONArray("playlists"), params.get("playlist_id")).getJSONArray("songs");
                    for (int i = 0; i < ids.length(); i++) {
                        list.put(tuple(byId(data.getJSONArray("songs"), ids.getString(i)), "", base));
                    }
                }
                break;
            case "section":
                String[] words = params.get("q").toLowerCase().split("\\s+");
                for (JSONObject song : objects(data.getJSONArray("songs"))) {
                    String text = (song.getString("artist") + " " + song.getString("title")).toLowerCase();
                    boolean all = true;
                    for (String word : words) {
                        all &= text.contains(word);
                    }
                    if (all) {
                        list.put(tuple(song, "", base));
                    }
                }
                break;
            case "playlists":
                for (JSONObject playlist : objects(byId(data.getJSONArray("users"), params.get("owner_id")).getJSONArray("playlists"))) {
                    list.put(new JSONObject().put("id", playlist.getLong("id")).put("owner_id", Long.parseLong(params.get("owner_id")))
                            .put("title", playlist.getString("title")).put("cover", base + "img/p" + playlist.getLong("id") + ".png")
                            .put("access_hash", "h" + playlist.getLong("id")));
                }
                break;
            case "reload_audio":
                // ids is the key owner_id_id_h2_h5.
                JSONObject song = byId(data.getJSONArray("songs"), params.get("ids").split("_")[1]);
                list.put(tuple(song, base + "audio/" + song.getLong("owner_id") + "_" + song.getLong("id") + ".mp3", base));
                break;
            case "delete_audio":
                int index = indexOf(me.getJSONArray("songs"), Long.parseLong(params.get("aid")));
                if (index >= 0) {
                    me.getJSONArray("songs").remove(index);
                }
                break;
            default:
                throw new IllegalArgumentException("act " + params.get("act"));
        }
        return list;
    }

    private Object method(String name, Map<String, String> params, JSONObject me, String base) throws JSONException {
        switch (name) {
            case "users.get":
                // Always includes photo_200, while VK's users.get returns that field only when the
                // request's fields asks for it.
                return new JSONArray().put(profile(me, base));
            case "friends.get":
                JSONArray items = new JSONArray();
                for (int i = 0; i < me.getJSONArray("friends").length(); i++) {
                    // Always returns full profile objects whatever fields says, while VK's
                    // friends.get returns bare user ids when no fields are asked for.
                    items.put(profile(byId(data.getJSONArray("users"), me.getJSONArray("friends").getString(i)), base));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            case "audio.add":
                long id = Long.parseLong(params.get("audio_id"));
                if (indexOf(me.getJSONArray("songs"), id) < 0) {
                    me.getJSONArray("songs").put(id);
                }
                return id;
            case "wall.post":
                if (!me.has("wall")) {
                    me.put("wall", new JSONArray());
                }
                me.getJSONArray("wall").put(params.get("message"));
                return new JSONObject().put("post_id", me.getJSONArray("wall").length());
            default:
                throw new IllegalArgumentException("method " + name);
        }
    }

    private static JSONObject byId(JSONArray array, String id) throws JSONException {
        for (JSONObject object : objects(array)) {
            if (String.valueOf(object.getLong("id")).equals(id)) {
                return object;
            }
        }
        throw new IllegalArgumentException("id " + id);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static int indexOf(JSONArray ids, long id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject profile(JSONObject user, String base) throws JSONException {
        return new JSONObject().put("id", user.getLong("id")).put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name")).put("photo_200", base + "img/u" + user.getLong("id") + ".png");
    }

    /** VK's web audio row, read by position: id, owner, url, title, artist, seconds, ..., "[]", hashes, covers. */
    private static JSONArray tuple(JSONObject song, String url, String base) throws JSONException {
        String cover = base + "img/" + song.getLong("owner_id") + "_" + song.getLong("id") + ".png";
        return new JSONArray().put(String.valueOf(song.getLong("id"))).put(String.valueOf(song.getLong("owner_id"))).put(url)
                .put(song.getString("title")).put(song.getString("artist")).put(String.valueOf(song.getInt("duration")))
                .put(0).put(0).put(0).put(0).put(0).put(0).put("[]").put("add/edit/act/del/rep/url").put(cover + "," + cover);
    }

    /** The JVM's https proxy: after the CONNECT head, bytes go both ways between the caller and this server. */
    private static void tunnel(Socket caller, int port) {
        try (Socket client = caller; Socket server = new Socket(LOOPBACK, port)) {
            InputStream in = client.getInputStream();
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> copy(in, server)).start();
            copy(server.getInputStream(), client);
        } catch (IOException ignored) {
            // a side has closed
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // a side has closed
        }
    }
}
