package com.pelnotra.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.pelnotra.android.R;
import com.pelnotra.android.fragment.VKMyMusicFragment;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VK's two doors: the web audio section (POST forms to al_audio.php under the setting url_vk_web,
 * with the login page's cookies from pref vk_cookies) and the REST API (GET under url_vk_api, with
 * the token). Every answer is handed back on the main thread; lists go out as sticky Data events
 * tagged with the caller's TAG, empty when a request fails.
 */
public class Api {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Requests that met an expired session, made again once VKHelper has renewed the cookies.
    private static final List<Runnable> WAITING = new ArrayList<>();

    private final Context context;
    private final SharedPreferences pref;

    private Api(Context context) {
        this.context = context;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Callers never keep the object, so each call gets a light one on the application context; the
     * threads and the waiting requests are shared.
     */
    public static Api getInstance(Context context) {
        return new Api(context.getApplicationContext());
    }

    public void getUserSongs(String userId, String ownerId, String tag) {
        section(tag, "getUserSongs", "act", "load_section", "type", "playlist", "owner_id", ownerId, "playlist_id", "-1");
    }

    public void getRecomSongs(String userId, String tag) {
        section(tag, "getPopularSongs", "act", "load_section", "type", "recoms", "owner_id", userId);
    }

    public void search(String userId, String query, String tag) {
        section(tag, "getSearch", "act", "section", "section", "search", "owner_id", userId, "q", query);
    }

    public void getPlaylist(String tag) {
        section(tag, "getPlaylists", "act", "playlists", "owner_id", pref.getString("user_id", "000"));
    }

    public void getPlaylistSongs(String userId, long ownerId, long playlistId, String accessHash, String tag) {
        section(tag, "getPlaylistSongs", "act", "load_section", "type", "playlist", "owner_id", String.valueOf(ownerId),
                "playlist_id", String.valueOf(playlistId), "access_hash", accessHash);
    }

    public void getFriends(String accessToken, String tag) {
        rest(body -> post(tag, "getFriends", list(object(body, "response"), "items")), "friends.get",
                "fields", "photo_200", "access_token", accessToken);
    }

    /**
     * Sets the stream address in place of the reload key, so the lists holding this object stay
     * resolved.
     */
    public void getAudioData(VKAudio audio, String accessToken, OnAudioUrlUpdateListener listener) {
        web(body -> {
            JSONArray found = list(object(body), "list").optJSONArray(0);
            String url = found == null ? "" : found.optString(2);
            if (url.isEmpty()) {
                listener.onFailed();
            } else {
                audio.setUrl(url);
                listener.onSuccess(audio);
            }
        }, "act", "reload_audio", "ids", audio.getUrl());
    }

    public void addVKAudioToMyMusic(String accessToken, String userId, VKAudio audio) {
        rest(body -> { }, "audio.add", "owner_id", audio.getOwnerId(), "audio_id", audio.getId(), "access_token", accessToken);
    }

    public void removeVKAudioFromMyMusic(String userId, VKAudio audio) {
        web(body -> {
            if (body != null) {
                EventBus.getDefault().post(new Data(new String[]{VKMyMusicFragment.class.getSimpleName()}, "refreshList", audio));
            }
        }, "act", "delete_audio", "oid", audio.getOwnerId(), "aid", audio.getId(), "hash", audio.getHash());
    }

    public void shareOnWall(String userId, String accessToken, String message, OnSuccessListener onSuccessListener) {
        rest(body -> onSuccessListener.onSuccess(object(body, "response").has("post_id")), "wall.post",
                "owner_id", userId, "message", message, "access_token", accessToken);
    }

    private void section(String tag, String action, String... params) {
        web(body -> post(tag, action, list(object(body), "list")), params);
    }

    private static void post(String tag, String action, JSONArray list) {
        EventBus.getDefault().postSticky(new Data(new String[]{tag}, action, list));
    }

    /**
     * An answer of seven fields split by "<!>" means the session has expired: VKHelper renews the
     * cookies in its hidden browser, then the request is made again (once they are renewed).
     */
    private void web(Reply reply, String... params) {
        call(context.getString(R.string.url_vk_web) + "al_audio.php", query(params), body -> {
            if (body != null && body.split("<!>").length == 7) {
                renew(body, () -> web(reply, params));
            } else {
                reply.on(body);
            }
        });
    }

    private void renew(String answer, Runnable again) {
        WAITING.add(again);
        // VKHelper drops a refresh asked for while one runs, so only the first one asks.
        if (WAITING.size() == 1) {
            VKHelper helper = VKHelper.getInstance(context);
            helper.refreshCookie(context, helper.vkUrlBuilder(answer), renewed -> {
                List<Runnable> ready = new ArrayList<>(WAITING);
                WAITING.clear();
                // A refresh whose page failed renews nothing; its requests are dropped, and a
                // later expired answer asks again.
                if (!Boolean.TRUE.equals(renewed)) return;
                for (Runnable request : ready) {
                    request.run();
                }
            });
        }
    }

    private void rest(Reply reply, String method, String... params) {
        call(context.getString(R.string.url_vk_api) + method + "?" + query(params) + "&v=5.131", null, reply);
    }

    /**
     * A form goes as a POST with the session cookies; the reply gets the body of a 200 answer, or
     * null.
     */
    private void call(String url, String form, Reply reply) {
        NETWORK.execute(() -> {
            String body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (form != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Cookie", pref.getString("vk_cookies", ""));
                    connection.getOutputStream().write(form.getBytes("UTF-8"));
                }
                if (connection.getResponseCode() == 200) {
                    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    body = scanner.hasNext() ? scanner.next() : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String answer = body;
            MAIN.post(() -> reply.on(answer));
        });
    }

    private static String query(String... params) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        return query.toString();
    }

    /**
     * The object at the path in a JSON answer; empty when there is none (a failed request gives
     * null).
     */
    private static JSONObject object(String body, String... path) {
        try {
            JSONObject object = new JSONObject(body);
            for (String key : path) {
                object = object.getJSONObject(key);
            }
            return object;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray list = object.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    private interface Reply {
        void on(String body);
    }
}
