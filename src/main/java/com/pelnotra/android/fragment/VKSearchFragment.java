/*
 * Lets the user type a music search, sends it through the app's Api, and shows the returned tracks
 * in a list. Pressing the keyboard's done action or swiping to refresh calls getSearch, which
 * hides the list, shows the spinner and fires an asynchronous request tagged with TAG. The answer
 * comes back as a sticky EventBus Data event; onEvent passes it to setData, which parses rows into
 * VKAudio objects, and setAudios then builds a fresh adapter and swaps the spinner for the list.
 * Views exist only after onCreateView, and the hosting context must implement VKAudioListener,
 * which the adapter receives for item actions.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class VKSearchFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    // Serves three roles: the tag sent with the search request, the tag an incoming event must
    // carry to be handled here, and a value handed to each adapter.
    private final String TAG = VKSearchFragment.class.getSimpleName();
    // Hosting activity, set in onAttach and cleared in onDetach; passed to each new adapter.
    private VKAudioListener listener;
    private boolean isOpened;
    private FastScroller fastScroller;
    private ImageView back, clear;
    private FadeTextView emptyText;
    private ProgressBar progress;
    private EditText inputText;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private SharedPreferences pref;
    // Last submitted text, kept so that a swipe refresh repeats the same search.
    private String query;
    // Null until the first result or cache load; setEmptyText treats null differently from an
    // empty list.
    private List<VKAudio> vkAudioList;

    private Helper helper;
    private VKHelper vkHelper;
    private VKAudioAdapter vkAudioAdapter;

    public VKSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Helpers and preferences must load first because initComponents reads the fast scroll
        // preference.
        initHelper();
        View root = inflater.inflate(R.layout.lay_frag_search, container, false);
        initComponents(root);
        // Listeners are attached after initComponents because they need the views it finds.
        setOnClickListeners(back, clear);
        searchViewTextChangeListener();
        searchViewEditorClickListener();
        return root;
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity());
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void searchViewTextChangeListener() {
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button only while the field holds text; the clear button empties
                // the field, which lands here and hides it again.
                if (String.valueOf(s).isEmpty()) {
                    clear.setVisibility(View.GONE);
                } else {
                    clear.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void searchViewEditorClickListener() {
        // Only the done action is handled; other actions return false so the keyboard keeps its
        // default behaviour.
        inputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (getActivity() != null)
                    helper.hideKeyboard(getActivity(), back);
                // The query is stored before the network check, so even a search refused here is
                // what a later refresh will send.
                query = inputText.getText().toString();

                if (!vkHelper.isNetworkReady()) {
                    Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the action unconsumed; the typed text stays in the
                    // field.
                    return false;
                }

                // An empty query shows a message and falls through to return false instead of
                // starting a request.
                if (query.length() > 0) {
                    getSearch(true);
                    return true;
                } else
                    Toast.makeText(getActivity(), R.string.msj_query_is_empty, Toast.LENGTH_SHORT).show();
            }
            return false;
        });
    }

    private void initComponents(View root) {
        back = root.findViewById(R.id.ic_search_back);
        clear = root.findViewById(R.id.clear);
        // Starts hidden because the field is empty when the view is first built.
        clear.setVisibility(View.GONE);
        progress = root.findViewById(R.id.progress);
        inputText = root.findViewById(R.id.txt_search);
        emptyText = root.findViewById(R.id.empty_text);

        refreshView = root.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);

        recyclerView = root.findViewById(R.id.rv_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The "fast_scroll" preference defaults to true, so the scroller shows unless the user has
        // turned it off.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void setEmptyText() {

        // Only a loaded but empty list shows the animated empty message; a null list, meaning
        // nothing loaded yet, hides it just like a non-empty one.
        if (vkAudioList != null && vkAudioList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else
            emptyText.setVisibility(View.GONE);

    }

    /**
     * Get data
     */

    private void getSearch(boolean isManual) {
        // Branches in order: a non-manual call in cache-only mode loads cached items of category
        // 0; otherwise a non-empty query starts a network search; otherwise cache-only mode still
        // falls back to the cache; with neither, list and spinner are both hidden. Both callers in
        // this class pass true, so with "only_cache" on and a query present, the network search
        // still runs.
        boolean onlyCache = pref.getBoolean("only_cache", false);
        if (onlyCache && !isManual) {
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(0);
            setAudios();
        } else if (query != null && query.length() > 0) {
            // The list stays invisible and the spinner visible until a matching event reaches
            // setData.
            recyclerView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            // Nothing is returned here; the result arrives later through onEvent, tagged with TAG.
            // "000" is the default sent when no user id is stored.
            Api.getInstance(getActivity())
                    .search(pref.getString("user_id", "000"), query, TAG);
        } else if (onlyCache) {
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(0);
            setAudios();
        } else {
            // Without a query there is nothing to show, so any earlier list is hidden as well.
            recyclerView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    // A null response changes nothing, so the spinner stays visible. Each element is a positional
    // JSONArray: 0 id, 1 owner id, 3 title, 4 artist, 5 duration. A row that fails to parse is
    // dropped and the others are kept.
    private void setData(JSONArray response) {
        if (response != null) {
            // A new list replaces the old one, so results never accumulate across searches.
            vkAudioList = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                try {
                    // Each row must itself be a JSONArray; a row of any other type throws and is
                    // skipped like any other bad row.
                    JSONArray array = response.getJSONArray(i);
                    // Example: owner "5", id "7", field 13 "a/b/c/d/e/f" gives file "5_7.frogo",
                    // key "5_7_c_f" and hash "d". A field 13 with fewer than six segments throws
                    // and the row is skipped. Field 14 "x,y" gives image "y"; any other comma
                    // count gives the string "null".
                    VKAudio vkAudio = new VKAudio(
                            !(array.getString(12).equals("[]")),
                            "download",
                            "/s",
                            array.getString(1) + "_" + array.getString(0) + ".frogo",
                            array.getString(0), // id
                            array.getString(1), //owner id
                            Parser.unescapeEntities(array.getString(4), true), //artist
                            Parser.unescapeEntities(array.getString(3), true), //title
                            array.getString(5), //duration
                            (array.getString(14).split(",").length == 2) ? array.getString(14).split(",")[1] : "null", //image url
                            array.getString(1) + "_" + array.getString(0) + "_" + array.getString(13).split("/")[2] + "_" + array.getString(13).split("/")[5], //key
                            "",
                            array.getString(13).split("/")[3], //hash
                            i, //position
                            0); // section

                    // The position keeps the row's index in the response, not in this list: if row
                    // 1 fails, row 2 is still added with position 2 at list index 1.
                    vkAudioList.add(vkAudio);
                } catch (Exception e) {
                    // Any exception, including an index past the end of a short row, only prints
                    // the stack trace.
                    e.printStackTrace();
                }
            }
            // Runs even when every row failed, so the empty list then shows the empty message.
            setAudios();
        }
    }

    private void setAudios() {
        // Runs after vkAudioList is set so the empty check sees the new data.
        setEmptyText();
        // A new adapter is made on each load rather than updating the existing one.
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, false, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        // The entry animation is applied after the adapter is set and is skipped when the fragment
        // has no activity.
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
        // Lets list items open a context menu.
        registerForContextMenu(recyclerView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Helper.addLogError(TAG, "onHiddenChanged: " + hidden);

        // When the fragment becomes visible again while attached, it raises the keyboard at once,
        // then after 200 ms sends a synthetic down and up touch at the field's top-left corner (0,
        // 0) so the field takes focus as if tapped.
        if (!hidden && getActivity() != null) {
            showKeyboard();
            new Handler().postDelayed(() -> {
                // Both timestamps are read when the task runs, so the down event has zero
                // duration.
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                float x = 0.0f;
                float y = 0.0f;
                int metaState = 0;

                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        x,
                        y,
                        metaState
                );
                // Delivers the event straight to the field's own touch handling.
                inputText.dispatchTouchEvent(motionEvent);

                // The up event completes the tap started by the down event.
                motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        x,
                        y,
                        metaState
                );
                inputText.dispatchTouchEvent(motionEvent);
            }, 200);
        }
    }

    private void showKeyboard() {
        // Nothing happens unless the activity has a focused view; toggleSoftInput toggles, so a
        // keyboard already showing would be hidden instead.
        if (getActivity() != null && getActivity().getCurrentFocus() != null)
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onRefresh() {
        // Stops the swipe indicator at once; the progress bar shown by getSearch marks the wait
        // instead.
        refreshView.setRefreshing(false);
        // Repeats the stored query; with no query and cache-only off, this only hides the list.
        getSearch(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_search_back:
                if (getActivity() != null) {
                    // The keyboard is hidden before navigating back so it does not stay open over
                    // the previous screen.
                    helper.hideKeyboard(getActivity(), back);
                    getActivity().onBackPressed();
                }
                break;
            case R.id.clear:
                // Setting empty text triggers afterTextChanged, which hides this clear button.
                inputText.setText("");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Events posted while stopped are not delivered then; because they are sticky, the latest
        // one arrives on the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Sticky delivery hands the last posted Data over again each time this fragment registers, so
    // a result can be parsed again after a restart.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data info) {
        // Events without tags are ignored.
        if (info.getTags() == null)
            return;

        for (String tag : info.getTags()) {
            // The loop stops at the first tag that is null or not TAG, so a TAG listed after
            // another tag is never reached; each leading TAG entry runs the action once.
            if (tag == null || !tag.equals(TAG) || info.getAction() == null)
                break;
            switch (info.getAction()) {
                // Only "getSearch" is handled; getData() holds the response array.
                case "getSearch":
                    setData(info.getData());
                    break;
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isOpened = true;

        // The host must implement VKAudioListener; any other host fails at once with a
        // RuntimeException.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VKAudioListener");
        }

        // Same keyboard request and delayed synthetic tap as in onHiddenChanged, for the first
        // showing; the delayed task reads inputText, which onCreateView sets.
        showKeyboard();
        new Handler().postDelayed(() -> {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            float x = 0.0f;
            float y = 0.0f;
            int metaState = 0;

            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    metaState
            );
            inputText.dispatchTouchEvent(motionEvent);

            motionEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    x,
                    y,
                    metaState
            );
            inputText.dispatchTouchEvent(motionEvent);
        }, 200);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment holding the detached activity.
        listener = null;
    }
}
