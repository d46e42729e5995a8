/*
 * Searches the device's albums, artists, playlists and songs as the user types, and lists the
 * combined results in a RecyclerView. Each edit that leaves the search field non-empty stores the
 * text in query and runs getSearch. Its background step loads the four lists through the loaders
 * and merges them into searchList. Its main-thread step then builds a new SearchLocalAdapter over
 * that list, using the host activity's listeners captured in onAttach. Pull-to-refresh reruns the
 * same search with the stored query; on attach, and on being shown again, the keyboard is raised
 * and a tap on the search field is faked 200 ms later.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.SearchLocalAdapter;
import com.pelnotra.android.dataloader.LocalAlbumLoader;
import com.pelnotra.android.dataloader.LocalArtistLoader;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.dataloader.LocalPlaylistLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.AlbumListener;
import com.pelnotra.android.listener.ArtistListener;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.PlaylistListener;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.view.FastScroller;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The hosting activity must implement all four listener interfaces, or onAttach throws a
 * RuntimeException before the fragment is used.
 */
public class LocalSearchFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = LocalSearchFragment.class.getSimpleName();
    // Searches run one at a time, as each writes the shared lists; the last one typed ends last.
    private static final Executor SEARCH_EXECUTOR = Executors.newSingleThreadExecutor();
    private SwipeRefreshLayout refreshView;
    private ProgressBar progress;
    private EditText inputText;
    private ImageView back;
    private ImageView clear;
    private FadeTextView emptyText;
    private RecyclerView recyclerView;
    private SearchLocalAdapter searchLocalAdapter;
    private Helper helper;
    private SharedPreferences pref;
    private boolean isOpened;
    private FastScroller fastScroller;
    private List<LocalPlaylist> localPlaylistList;
    private List<LocalAlbum> localAlbumList;
    private List<LocalArtist> localArtistList;
    private List<LocalAudio> localAudioList;
    /**
     * Albums, then artists, then playlists, then songs, in one mixed list for the adapter; it
     * stays null until a search runs with storage permission granted.
     */
    private List<Object> searchList;
    /**
     * Last non-empty text of the search field; onRefresh reuses it rather than reading the field
     * again.
     */
    private String query;

    /**
     * Set to the host activity in onAttach and cleared in onDetach; each new adapter built in
     * getSearch is handed the current values.
     */
    private AlbumListener albumListener;
    private ArtistListener artistListener;
    private PlaylistListener playlistListener;
    private LocalAudioListener localAudioListener;

    public LocalSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // helper and pref have to be ready before initComponents, which reads the fast_scroll
        // preference through pref.
        initHelper();
        View mView = inflater.inflate(R.layout.lay_frag_search, container, false);
        initComponents(mView);
        setOnClickListeners(back, clear);
        searchViewEditorClickListener();
        searchViewTextChangeListener();
        return mView;
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void initComponents(View view) {
        back = view.findViewById(R.id.ic_search_back);
        clear = view.findViewById(R.id.clear);
        // Hidden at start; the TextWatcher shows it once the field holds text.
        clear.setVisibility(View.GONE);
        progress = view.findViewById(R.id.progress);
        inputText = view.findViewById(R.id.txt_search);
        emptyText = view.findViewById(R.id.empty_text);
        refreshView = view.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // A missing fast_scroll key counts as true, so the scroller shows unless the preference
        // was turned off.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views)
            v.setOnClickListener(this);
    }

    private void searchViewTextChangeListener() {
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Emptying the field hides the clear button but runs no search, so the previous
                // results stay listed.
                clear.setVisibility(String.valueOf(s).isEmpty() ? View.GONE : View.VISIBLE);

                if (!String.valueOf(s).isEmpty()) {
                    query = inputText.getText().toString();
                    getSearch();
                }
            }
        });
    }

    private void searchViewEditorClickListener() {
    }

    /**
     * Fetches the endpoint's reply for the given query and takes the downloadUrl of the first
     * entry in its list array. Any failure is caught and printed: network error, missing field or
     * empty list. url then keeps its initial value, which onPostExecute still passes to
     * showDownloadPage.
     */
    private void findDownloadUrl(String query) {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                String url = "";

                try {
                    Document doc = Jsoup.connect("http://203.0.113.10:8088/api/search?q="
                            + URLEncoder.encode(String.valueOf(query), "UTF-8"))
                            .ignoreContentType(true)
                            .get();

                    // Jsoup parses the reply as HTML, so the JSON text ends up inside the body
                    // element; removing the opening body tag makes the text start with the JSON
                    // object.
                    JSONObject jsonObject = new JSONObject(String.valueOf(doc.body()).replaceAll("<body>", ""));
                    // Both session fields must be present; their values are not logged
                    jsonObject.getString("sessionId");
                    jsonObject.getString("dlses");

                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // Only the first entry is used; an empty array throws here and is caught
                    // below.
                    url = jsonArray.getJSONObject(0).getString("downloadUrl");

                    Log.e(TAG, "downloadUrl: " + url);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return url;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // Runs on the main thread, so the dialog can be built here; the cast holds because
                // doInBackground only ever returns the String url.
                showDownloadPage((String) result);

            }
        }.execute();
    }

    /**
     * Shows a dialog whose custom layout holds a WebView and a progress bar, and loads downloadUrl
     * with JavaScript and DOM storage enabled. The client swaps the two views: the bar is visible
     * while a page loads, and the WebView once loading finishes.
     */
    private void showDownloadPage(String downloadUrl) {

        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.lay_vk_login_dialog, false)
                .show();

        // The layout's root view is cast to RelativeLayout, so that layout must keep a
        // RelativeLayout at its root.
        RelativeLayout viewGroup = (RelativeLayout) materialDialog.getCustomView();

        if (viewGroup != null) {
            WebView webView = viewGroup.findViewById(R.id.web_view);
            ProgressBar progressBar = viewGroup.findViewById(R.id.progress_bar);

            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Log.e(TAG, "onPageStarted: " + url);

                        progressBar.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.e(TAG, "onPageFinished: " + url);

                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.e(TAG, "shouldOverrideUrlLoading: " + url);

                        // The default returns false, so the WebView loads the link itself; this
                        // override only logs it.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                });
            }

            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.loadUrl(downloadUrl);
            }
        }
    }

    /**
     * Runs on SEARCH_EXECUTOR in three steps. onPreExecute hides the list and shows the spinner,
     * and doInBackground queries the four loaders with query. onPostExecute then replaces the
     * adapter with one over the new searchList.
     */
    private void getSearch() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The loaders need the activity as their context; if the fragment is detached,
                // loading is skipped and searchList keeps its previous value.
                if (getActivity() == null)
                    return null;

                // Without this permission nothing is loaded, so searchList stays as before (null
                // on the first search) and onPostExecute shows that.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAlbumList = LocalAlbumLoader.getAlbums(getActivity(), query);
                    localArtistList = LocalArtistLoader.getArtists(getActivity(), query);
                    localPlaylistList = LocalPlaylistLoader.getPlaylists(getActivity(), query);
                    localAudioList = LocalAudioLoader.searchSongs(getActivity(), query);

                    // Filled before it is shared, as the previous search's onPostExecute may be
                    // reading the list.
                    List<Object> list = new ArrayList<>();
                    list.addAll(localAlbumList);
                    list.addAll(localArtistList);
                    list.addAll(localPlaylistList);
                    list.addAll(localAudioList);
                    searchList = list;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Runs before the detach check; setEmptyText makes its own activity check.
                setEmptyText();

                if (getActivity() == null)
                    return;

                // A fresh adapter is built for each search, taking the query and the listeners as
                // they are at this moment.
                searchLocalAdapter = new SearchLocalAdapter(
                        getActivity(), query, searchList,
                        albumListener, artistListener,
                        playlistListener, localAudioListener);
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
                recyclerView.setAdapter(searchLocalAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(SEARCH_EXECUTOR);
    }

    private void setEmptyText() {
        // Only a non-null empty list counts as no results; a null searchList, with no permitted
        // search yet, keeps the label hidden.
        if (searchList != null && searchList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Helper.addLogError(TAG, "onHiddenChanged: " + hidden);
        // Coming back into view repeats the onAttach sequence: the keyboard, then a fake tap on
        // the field 200 ms later on the main thread.
        if (!hidden && getActivity() != null) {
            showKeyboard();
            new Handler().postDelayed(this::imitateTouch, 200);
        }
    }

    private void showKeyboard() {
        // Nothing happens unless some view in the activity already has focus.
        if (getActivity() == null || getActivity().getCurrentFocus() == null)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so calling it while the keyboard is open
        // closes it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the progress bar shown by getSearch marks the work
        // instead.
        refreshView.setRefreshing(false);
        getSearch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                inputText.setText("");
                break;

            case R.id.ic_search_back:
                if (getActivity() != null) {
                    helper.hideKeyboard(getActivity(), back);
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        isOpened = true;

        // Each listener is the host activity itself, checked one interface at a time, and the
        // first one missing throws.
        if (context instanceof AlbumListener)
            albumListener = (AlbumListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement AlbumListener");

        if (context instanceof ArtistListener)
            artistListener = (ArtistListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement ArtistListener");

        if (context instanceof PlaylistListener)
            playlistListener = (PlaylistListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement PlaylistListener");

        if (context instanceof LocalAudioListener)
            localAudioListener = (LocalAudioListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");

        showKeyboard();
        new Handler().postDelayed(this::imitateTouch, 200);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        albumListener = null;
        artistListener = null;
        playlistListener = null;
        localAudioListener = null;
    }

    // Simulates a tap on the search field so it takes focus
    private void imitateTouch() {
        // A press and a release at the field's own (0,0) point, with the same down and event
        // times, make one zero-length tap that lets the field take focus.
        long upTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent motionEvent = MotionEvent.obtain(
                upTime,
                eventTime,
                MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
        inputText.dispatchTouchEvent(motionEvent);
        MotionEvent motionEvent2 = MotionEvent.obtain(
                upTime,
                eventTime,
                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        inputText.dispatchTouchEvent(motionEvent2);
    }
}
