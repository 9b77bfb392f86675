/*
 * Runs a full-screen player for live TV and radio streams, driven by touch or a remote's D-pad. At
 * startup it builds one channel list from the saved online list or, failing that, from a bundled
 * JSON asset. It then plays the last-watched or first channel and refreshes the list from online
 * M3U playlists on a background thread. The shared `channels` list and `current` index feed the
 * info overlay, the grid picker and the player. Only UI-thread code changes them; worker threads
 * build separate lists and hand them back through `runOnUiThread`. An idle timer fades the overlay
 * out, and any key, touch or action brings it back through `pulse()`.
 */
package com.cydatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    // Online playlists; each list is tried in order and the first path that yields channels wins.
    private static final String[] TV_PLAYLISTS = new String[]{
            "https://streams.example/play/freeTV.m3u8",
            "https://streams.example/freeTV.m3u8"
    };
    private static final String[] RADIO_PLAYLISTS = new String[]{
            "https://streams.example/play/freeRadio.m3u8",
            "https://streams.example/freeRadio.m3u8"
    };
    /**
     * Preference key holding the last online channel list as a JSON array of name, url, group,
     * logo and radio fields; `loadSavedOnlineChannels` reads it back in the same shape.
     */
    private static final String PREF_ONLINE = "online_channels";

    private static final int BG = 0xFF0B1220;
    private static final int FG = 0xFFE5E7EB;
    private static final int MUTED = 0xFF94A3B8;
    /**
     * Ten seconds with no key, touch or toolbar action before the overlay fades out;
     * `scheduleHide` restarts this countdown each time.
     */
    private static final long IDLE_HIDE_MS = 10_000;

    /**
     * The one channel list that the grid, the player and the D-pad share. It is replaced in place
     * rather than reassigned, so `ChannelAdapter` keeps its reference and only needs
     * `notifyDataSetChanged` after a swap.
     */
    private final List<Channel> channels = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted and cancelled by `scheduleHide`; it holds one instance so `removeCallbacks` can find
     * and drop the pending hide before a new one is posted.
     */
    private final Runnable hideTask = () -> setUiVisible(false);

    private FrameLayout root;
    private PlayerView playerView;
    private TextView infoTitle, infoMeta, infoSource, listTitle;
    private LinearLayout topInfo, toolbar, connectingPanel;
    private TextView connectingText;
    private FrameLayout listPanel;
    private GridView grid;
    private ToolButton muteButton, scanButton;
    private ExoPlayer player;
    private ChannelAdapter adapter;
    private ImageLoader images;
    private SharedPreferences prefs;
    private RadioCardView radioCard;

    /**
     * Index into `channels` of the playing channel, or -1 when none is known. Every reader
     * bounds-checks it, because a list swap can leave it pointing past the end.
     */
    private int current = -1;
    /**
     * `userChoseChannel` turns true on any manual pick (grid, digits, Up/Down) and stops a later
     * refresh from jumping to the saved channel. `usedBundledChannels` is true only when the asset
     * list is in use, and it decides whether the offline toast appears.
     */
    private boolean muted = false, uiVisible = true, userChoseChannel = false,
            scanning = false, listOpen = false, resumeOnReturn = false, usedBundledChannels = false;

    /**
     * The order matters: channels load before `buildUi` so the list title shows the right count,
     * and `setupPlayer` must run before the first `play`, which calls into `player`.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("cydatix", MODE_PRIVATE);
        // A saved online list wins; the bundled asset is read only when nothing usable was saved.
        if (!loadSavedOnlineChannels()) loadBundledChannels();
        images = new ImageLoader();
        buildUi();
        setupPlayer();
        if (!channels.isEmpty()) {
            // If the saved URL is still in the list, playback resumes there. Otherwise channel 0
            // plays with `persist` false, so this automatic default is not written back as
            // `last_url`.
            int last = indexOfUrl(prefs.getString("last_url", ""));
            if (last >= 0) play(last, true);
            else play(0, false);
        }
        // Runs even when a saved list was loaded, so every launch tries to replace the list with
        // fresh playlists.
        fetchRemoteChannels();
        hideSystemUi();
        setUiVisible(true);
        scheduleHide();
    }

    /**
     * Reads the bundled `channels.json` array. Each object gives name, url, group and logo, with
     * "Channel" and empty strings as fallbacks; the `radio` field is not read, so every bundled
     * entry counts as TV.
     */
    private void loadBundledChannels() {
        try (InputStream in = getAssets().open("channels.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            StringBuilder json = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) json.append(line).append('\n');
            JSONArray array = new JSONArray(json.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Channel channel = new Channel();
                channel.name = object.optString("name", "Channel");
                channel.url = object.optString("url", "");
                channel.group = object.optString("group", "");
                channel.logo = object.optString("logo", "");
                // Entries without a URL are dropped, since `play` would have nothing to open.
                if (!channel.url.isEmpty()) channels.add(channel);
            }
            // An asset that parses but holds no usable URLs leaves this false, so no offline toast
            // is shown later.
            usedBundledChannels = !channels.isEmpty();
        } catch (Exception ignored) {
            // The live playlist is also fetched at runtime, so a missing asset degrades gracefully.
        }
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest whole pixel. For
     * example, at density 1.5, `dp(24)` = round(36.0) = 36 and `dp(62)` = round(93.0) = 93.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the whole view tree in code. `FrameLayout` draws later children on top, so the layers
     * stack, bottom to top, as video, radio card, connecting panel, info box, toolbar and channel
     * list.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setBackgroundColor(Color.BLACK);
        // The player's own controller is off; every control goes through the toolbar and
        // `dispatchKeyEvent` instead.
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        radioCard = new RadioCardView(this);
        radioCard.setVisibility(View.GONE);
        root.addView(radioCard, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        connectingPanel = new LinearLayout(this);
        connectingPanel.setOrientation(LinearLayout.VERTICAL);
        connectingPanel.setGravity(Gravity.CENTER);
        connectingPanel.setBackgroundResource(R.drawable.overlay_bg);
        connectingPanel.setPadding(dp(24), dp(18), dp(24), dp(18));
        connectingPanel.setVisibility(View.GONE);
        ProgressBar spinner = new ProgressBar(this);
        connectingPanel.addView(spinner, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView connectingLabel = new TextView(this);
        connectingLabel.setText("Connecting...");
        connectingLabel.setTextColor(FG);
        connectingLabel.setTextSize(16);
        connectingLabel.setGravity(Gravity.CENTER);
        connectingLabel.setPadding(0, dp(6), 0, 0);
        connectingPanel.addView(connectingLabel);
        connectingText = new TextView(this);
        connectingText.setTextColor(MUTED);
        connectingText.setTextSize(13);
        connectingText.setGravity(Gravity.CENTER);
        connectingText.setMaxLines(1);
        connectingText.setEllipsize(TextUtils.TruncateAt.END);
        connectingPanel.addView(connectingText);
        // Centred and hidden at first; `setConnecting` shows it while a stream is being prepared
        // or is buffering.
        root.addView(connectingPanel, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        topInfo = new LinearLayout(this);
        topInfo.setOrientation(LinearLayout.VERTICAL);
        topInfo.setBackgroundResource(R.drawable.overlay_bg);
        topInfo.setPadding(dp(16), dp(12), dp(16), dp(12));
        infoTitle = new TextView(this);
        infoTitle.setTextColor(Color.WHITE);
        infoTitle.setTextSize(24);
        infoTitle.setTypeface(null, Typeface.BOLD);
        infoMeta = new TextView(this);
        infoMeta.setTextColor(MUTED);
        infoMeta.setTextSize(12);
        infoMeta.setPadding(0, dp(2), 0, 0);
        infoSource = new TextView(this);
        infoSource.setTextColor(0xFF8FD3F4);
        infoSource.setTextSize(12);
        infoSource.setPadding(0, dp(2), 0, 0);
        infoSource.setText("streams.example");
        topInfo.addView(infoTitle);
        topInfo.addView(infoMeta);
        topInfo.addView(infoSource);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        infoParams.setMargins(dp(22), dp(22), 0, 0);
        root.addView(topInfo, infoParams);

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundResource(R.drawable.overlay_bg);
        toolbar.setPadding(dp(8), dp(7), dp(8), dp(5));
        // Off touch mode the framework would focus the first button at start; Left/Right unblock it.
        toolbar.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Each button first calls `pulse()` and then its action; Scan and Mute are kept so their
        // labels and icons can change later.
        addToolButton(R.drawable.ic_list, "List", this::toggleList);
        scanButton = addToolButton(R.drawable.ic_scan, "Scan", this::scanChannels);
        addToolButton(R.drawable.ic_web, "Web", this::openWeb);
        muteButton = addToolButton(R.drawable.ic_sound, "Mute", this::toggleMute);
        addToolButton(R.drawable.ic_quit, "Quit", this::finish);
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bar.bottomMargin = dp(22);
        root.addView(toolbar, bar);

        listPanel = new FrameLayout(this);
        // The list backdrop is the `BG` colour with an alpha byte of 0xE6 (about 90% opaque), so
        // the video stays faintly visible behind the grid.
        listPanel.setBackgroundColor(0xE60B1220);
        listPanel.setVisibility(View.GONE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(28), dp(22), dp(28), dp(16));
        listTitle = new TextView(this);
        listTitle.setTextColor(Color.WHITE);
        listTitle.setTextSize(22);
        listTitle.setTypeface(null, Typeface.BOLD);
        listTitle.setText("Channels (" + channels.size() + ")");
        TextView hint = new TextView(this);
        hint.setText("D-pad / touch: pick a channel    \u00b7    Back: close");
        hint.setTextColor(MUTED);
        hint.setTextSize(12);
        hint.setPadding(0, dp(2), 0, dp(12));
        grid = new GridView(this);
        // One column per 170dp of screen width, clamped to 3..6. For example, 960dp gives 960/170
        // = 5 columns, and 1280dp gives 7, which is clamped to 6.
        int columns = Math.max(3, Math.min(6, getResources().getConfiguration().screenWidthDp / 170));
        grid.setNumColumns(columns);
        grid.setHorizontalSpacing(dp(10));
        grid.setVerticalSpacing(dp(10));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        grid.setSelector(R.drawable.list_focus);
        grid.setDrawSelectorOnTop(true);
        // Grid positions map straight to `channels` indices because the adapter uses the position
        // as both item and id.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            userChoseChannel = true;
            play(position);
        });
        adapter = new ChannelAdapter();
        grid.setAdapter(adapter);
        column.addView(listTitle);
        column.addView(hint);
        // Zero height with weight 1 makes the grid take all the height that the title and hint
        // leave.
        column.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        listPanel.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(listPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Returning true consumes every touch on the background. Only `ACTION_DOWN` re-shows the
        // overlay, so one tap equals one `pulse()`.
        root.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) pulse();
            return true;
        });
        setContentView(root);
    }

    /**
     * Every button gets the same 62x56dp box with 2dp side margins, in the order the calls are
     * made; Left/Right focus the first one added.
     */
    private ToolButton addToolButton(int icon, String text, Runnable action) {
        ToolButton button = new ToolButton(icon, text, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(62), dp(56));
        params.setMargins(dp(2), 0, dp(2), 0);
        toolbar.addView(button, params);
        return button;
    }

    /**
     * The listener below keeps the connecting panel and radio card in step with the player; all
     * its callbacks arrive on the main thread, as the view calls require.
     */
    private void setupPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            // Clears the spinner, names the failed channel, and opens the picker so another
            // channel can be chosen with one press.
            @Override public void onPlayerError(PlaybackException error) {
                setConnecting(false, null);
                String name = (current >= 0 && current < channels.size()) ? channels.get(current).name : "channel";
                toast("Cannot play " + name);
                if (!listOpen) openList();
            }
            // `STATE_IDLE` is left alone, so after an error the panel stays as `onPlayerError`
            // left it.
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY || state == Player.STATE_ENDED) setConnecting(false, null);
                else if (state == Player.STATE_BUFFERING) setConnecting(true, currentName());
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing) setConnecting(false, null);
            }
            // Audio-only streams get the animated radio card instead of a black video surface.
            @Override public void onTracksChanged(Tracks tracks) {
                // Checked on each track change; a stream with video, or with no audio yet, hides
                // the card again.
                boolean hasVideo = tracks.containsType(C.TRACK_TYPE_VIDEO);
                boolean hasAudio = tracks.containsType(C.TRACK_TYPE_AUDIO);
                if (radioCard == null) return;
                if (!hasVideo && hasAudio) {
                    radioCard.setTitle(currentName());
                    radioCard.setVisibility(View.VISIBLE);
                } else {
                    radioCard.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The user-driven form, which always records the channel as `last_url`.
     */
    private void play(int requestedIndex) {
        play(requestedIndex, true);
    }

    /**
     * Any out-of-range index wraps rather than failing. For example, with 12 channels, -1 (Up from
     * channel 0) becomes 11, and 12 (Down from the last) becomes 0. Even -2, from Up while
     * `current` is -1, wraps to 11.
     */
    private void play(int requestedIndex, boolean persist) {
        if (channels.isEmpty()) return;
        int index = requestedIndex;
        if (index < 0) index = channels.size() - 1;
        if (index >= channels.size()) index = 0;
        current = index;
        Channel channel = channels.get(index);
        infoTitle.setText(channel.name);
        // Numbers are shown 1-based, so index 4 of 12 reads "CH 5/12".
        infoMeta.setText((channel.radio ? "RADIO" : "IPTV") + "   CH " + (index + 1) + "/" + channels.size());
        playerView.setKeepScreenOn(true);
        // Hides any previous radio card until `onTracksChanged` reports the new stream's tracks,
        // so it does not cover a video channel.
        if (radioCard != null) radioCard.setVisibility(View.GONE);
        setConnecting(true, channel.name);
        player.setMediaItem(MediaItem.fromUri(channel.url));
        player.prepare();
        player.play();
        // `apply()` writes asynchronously, so zapping quickly through channels does not block the
        // UI thread.
        if (persist) prefs.edit().putString("last_url", channel.url).apply();
        if (adapter != null) adapter.notifyDataSetChanged();
        // Picking a channel from the grid closes it; `pulse()` then restarts the idle timer so the
        // new channel's info stays visible.
        if (listOpen) closeList();
        pulse();
    }

    /**
     * Empty rather than null when no channel is current, so the radio card and connecting label
     * can use it directly.
     */
    private String currentName() {
        return (current >= 0 && current < channels.size()) ? channels.get(current).name : "";
    }

    /**
     * A null name keeps whatever label is already shown. Both directions fade over 150ms, and only
     * the fade-out sets the panel to `GONE`, at the end of its animation.
     */
    private void setConnecting(boolean connectingNow, String name) {
        if (connectingPanel == null) return;
        if (connectingNow) {
            if (name != null) connectingText.setText(name);
            connectingPanel.setVisibility(View.VISIBLE);
            connectingPanel.animate().alpha(1f).setDuration(150).start();
        } else {
            connectingPanel.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> connectingPanel.setVisibility(View.GONE)).start();
        }
    }

    /**
     * Mute is a player volume of 0, not a pause, so the stream keeps buffering. The button then
     * offers the opposite action ("Sound" while muted).
     */
    private void toggleMute() {
        muted = !muted;
        player.setVolume(muted ? 0f : 1f);
        muteButton.setIcon(muted ? R.drawable.ic_mute : R.drawable.ic_sound);
        muteButton.setLabel(muted ? "Sound" : "Mute");
        toast(muted ? "Muted" : "Sound on");
        pulse();
    }

    /**
     * Opens the playlist site in an external browser; devices without one raise an exception,
     * which becomes a toast.
     */
    private void openWeb() {
        pulse();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://streams.example/play/")));
        } catch (Exception e) {
            toast("No browser found");
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lets them come back only
     * briefly on a swipe. The window flag keeps the screen on even when the player view is not on
     * screen.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void toggleList() {
        if (listOpen) closeList();
        else openList();
    }

    /**
     * The panel starts fully transparent and fades in. The title count is refreshed because a scan
     * may have changed the list while it was closed.
     */
    private void openList() {
        listOpen = true;
        listPanel.setVisibility(View.VISIBLE);
        listPanel.setAlpha(0f);
        listPanel.animate().alpha(1f).setDuration(160).start();
        listTitle.setText("Channels (" + channels.size() + ")");
        grid.requestFocus();
        // Moves the grid to the playing channel; when none is playing (-1), it falls back to the
        // first tile.
        grid.setSelection(Math.max(0, current));
        pulse();
    }

    /**
     * Closing is instant, with no fade, unlike opening.
     */
    private void closeList() {
        listOpen = false;
        listPanel.setVisibility(View.GONE);
        pulse();
    }

    /**
     * The single entry point for any user activity: show the overlay and restart the idle
     * countdown.
     */
    private void pulse() {
        setUiVisible(true);
        scheduleHide();
    }

    /**
     * Removing first keeps at most one hide pending, so the overlay hides only after a full
     * `IDLE_HIDE_MS` with no activity.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, IDLE_HIDE_MS);
    }

    /**
     * Shows or fades out the info box, toolbar and (if open) the channel list together. Hiding
     * fades over 180ms and then sets `GONE`, so hidden views take no focus or touches.
     */
    private void setUiVisible(boolean visible) {
        // While a scan runs the overlay never hides; instead the hide is pushed back another full
        // idle period.
        if (!visible && scanning) {
            scheduleHide();
            return;
        }
        // Calling this with the current state does no animation; a repeated show only restarts the
        // timer.
        if (visible == uiVisible) {
            if (visible) scheduleHide();
            return;
        }
        uiVisible = visible;
        if (visible) {
            topInfo.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            if (listOpen) { listPanel.setVisibility(View.VISIBLE); grid.requestFocus(); }
        }
        topInfo.animate().alpha(visible ? 1f : 0f).setDuration(180).start();
        // Slides the toolbar 90dp down as it fades, and back up to its place when shown.
        toolbar.animate().alpha(visible ? 1f : 0f).translationY(visible ? 0f : dp(90)).setDuration(180).start();
        listPanel.animate().alpha(visible ? 1f : 0f).setDuration(180).start();
        if (!visible) {
            // Waits 200ms, just past the 180ms fade, before setting views `GONE`. The `uiVisible`
            // check skips this if the overlay was shown again during the fade.
            handler.postDelayed(() -> {
                if (!uiVisible) {
                    topInfo.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    listPanel.setVisibility(View.GONE);
                }
            }, 200);
        }
    }

    /**
     * Handles every key press here, before any view sees it. Only `ACTION_DOWN` is handled;
     * key-ups go to the framework unchanged.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // Captured before `pulse()` sets `uiVisible` to true, so Back can tell whether the overlay
        // was showing when pressed.
        boolean overlayWasVisible = uiVisible;
        pulse();
        int digit = digitIndex(event.getKeyCode());
        if (digit >= 0) {
            userChoseChannel = true;
            // Keys 1..9 pick channels 1..9 (indices 0..8), and 0 picks channel 10 (index 9). With
            // fewer than 10 channels, index 9 wraps to the first channel in `play`.
            play(digit == 0 ? 9 : digit - 1);
            return true;
        }
        // With the list open, only Back is taken here; all other keys (D-pad, Enter) go to the
        // grid for moving around and picking. Digits were already handled above, so they work in
        // the list too.
        if (listOpen) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { closeList(); return true; }
            return super.dispatchKeyEvent(event);
        }
        if (getCurrentFocus() instanceof ToolButton) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Off touch mode a view that clears focus hands it to the first focusable
                    // view, the List button again, unless the toolbar is blocked.
                    toolbar.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    getCurrentFocus().clearFocus(); return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                userChoseChannel = true;
                // Up and Down change channels only when the list is closed and no toolbar button
                // has focus; Up goes to the previous index and wraps.
                play(current - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                userChoseChannel = true;
                play(current + 1);
                return true;
            // Left/Right lift the focus block set in `buildUi` and put focus on the first toolbar
            // button; from there the framework moves focus between buttons.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                toolbar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                if (toolbar.getChildCount() > 0) toolbar.getChildAt(0).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                toggleList();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The first Back on a hidden overlay only shows it again; Back while the overlay
                // is visible quits.
                if (!overlayWasVisible) { setUiVisible(true); scheduleHide(); }
                else finish();
                return true;
            case KeyEvent.KEYCODE_M:
                toggleMute();
                return true;
            case KeyEvent.KEYCODE_W:
                openWeb();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Toggles between play and pause without re-preparing, so a paused live stream
                // resumes from the player's current position.
                if (player.isPlaying()) player.pause(); else player.play();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns the first channel with that exact URL, or -1 for null, empty or unknown URLs;
     * callers use -1 as "not in the list".
     */
    private int indexOfUrl(String url) {
        if (url == null || url.isEmpty()) return -1;
        for (int i = 0; i < channels.size(); i++) {
            if (url.equals(channels.get(i).url)) return i;
        }
        return -1;
    }

    /**
     * Maps the top-row and numeric-keypad digit keys to 0..9, relying on each range having
     * consecutive key codes, and returns -1 for anything else.
     */
    private int digitIndex(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return keyCode - KeyEvent.KEYCODE_0;
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        return -1;
    }

    /**
     * `resumeOnReturn` is set only when the stream was playing at pause time, so a stream the user
     * had paused stays paused on return.
     */
    @Override protected void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) { player.pause(); resumeOnReturn = true; }
    }

    @Override protected void onResume() {
        super.onResume();
        if (resumeOnReturn && player != null) { player.play(); resumeOnReturn = false; }
        pulse();
    }

    /**
     * Drops the pending hide and any delayed `GONE` tasks before releasing the player, so none
     * runs against a destroyed activity.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        if (images != null) images.shutdown();
        super.onDestroy();
    }

    /**
     * Fields default to empty strings so callers can use `isEmpty()` without null checks; `radio`
     * is set only for entries from the radio playlists or saved with that flag.
     */
    private static class Channel {
        String name = "", url = "", group = "", logo = "";
        boolean radio = false;
    }

    // Fetches the online playlists in the background and swaps them in when any
    // channels arrive; otherwise tells the user the bundled list is in use.
    private void fetchRemoteChannels() {
        // A plain thread, not the logo pool; `fetchChannels` blocks on the network, and its result
        // is handed back only through `runOnUiThread`.
        new Thread(() -> {
            List<Channel> remote = fetchChannels();
            if (remote.isEmpty()) {
                // Silent when the saved online list is in use, because that list came from an
                // earlier successful fetch.
                if (usedBundledChannels) runOnUiThread(() -> toast("Offline - using bundled channels"));
                return;
            }
            runOnUiThread(() -> applyRemoteChannels(remote));
        }).start();
    }

    // Merges the TV list and then the radio list, skipping any URL already seen
    // so a channel listed in both won't appear twice. Blocking network call.
    private List<Channel> fetchChannels() {
        List<Channel> all = new ArrayList<>();
        for (Channel channel : fetchFirstPlaylist(TV_PLAYLISTS)) {
            if (!containsUrl(all, channel.url)) all.add(channel);
        }
        for (Channel channel : fetchFirstPlaylist(RADIO_PLAYLISTS)) {
            if (containsUrl(all, channel.url)) continue;
            // Only radio-list entries are marked radio, and those with no group-title get "Radio".
            // A URL already in the TV list keeps its TV entry.
            channel.radio = true;
            if (channel.group.isEmpty()) channel.group = "Radio";
            all.add(channel);
        }
        return all;
    }

    // Tries each candidate path for one playlist and returns the first that yields channels.
    private List<Channel> fetchFirstPlaylist(String[] urls) {
        for (String url : urls) {
            List<Channel> list = fetchPlaylist(url);
            if (!list.isEmpty()) return list;
        }
        return new ArrayList<>();
    }

    /**
     * Exact, case-sensitive string match over the whole list.
     */
    private boolean containsUrl(List<Channel> list, String url) {
        for (Channel existing : list) if (existing.url.equals(url)) return true;
        return false;
    }

    /**
     * Returns false, leaving `channels` untouched, when nothing was saved, the JSON is malformed
     * or no entry has a URL; `onCreate` then falls back to the bundled asset.
     */
    private boolean loadSavedOnlineChannels() {
        String json = prefs.getString(PREF_ONLINE, "");
        if (json == null || json.isEmpty()) return false;
        try {
            JSONArray array = new JSONArray(json);
            List<Channel> saved = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Channel channel = new Channel();
                channel.name = object.optString("name", "Channel");
                channel.url = object.optString("url", "");
                channel.group = object.optString("group", "");
                channel.logo = object.optString("logo", "");
                channel.radio = object.optBoolean("radio", false);
                if (!channel.url.isEmpty()) saved.add(channel);
            }
            // The shared list is cleared only after a non-empty result is built, so a bad save
            // never empties it.
            if (saved.isEmpty()) return false;
            channels.clear();
            channels.addAll(saved);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the list in the shape that `loadSavedOnlineChannels` reads, including the `radio`
     * flag that the bundled asset lacks.
     */
    private void saveOnlineChannels(List<Channel> list) {
        JSONArray array = new JSONArray();
        for (Channel channel : list) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", channel.name);
                object.put("url", channel.url);
                object.put("group", channel.group);
                object.put("logo", channel.logo);
                object.put("radio", channel.radio);
            } catch (Exception ignored) {
            }
            // An object is appended even if a `put` threw partway. On load, objects without a URL
            // are dropped.
            array.put(object);
        }
        prefs.edit().putString(PREF_ONLINE, array.toString()).apply();
    }

    /**
     * The `scanning` flag is set and cleared only on the UI thread, so repeated presses during a
     * scan are ignored instead of starting parallel fetches.
     */
    private void scanChannels() {
        if (scanning) return;
        scanning = true;
        // Half alpha and the "Scanning" label mark the button as busy until the UI-thread callback
        // below restores it.
        if (scanButton != null) { scanButton.setLabel("Scanning"); scanButton.setAlpha(0.5f); }
        toast("Scanning online channels...");
        new Thread(() -> {
            List<Channel> remote = fetchChannels();
            // Everything after the fetch runs on the UI thread, because it touches `channels`, the
            // adapter and views.
            runOnUiThread(() -> {
                scanning = false;
                if (scanButton != null) { scanButton.setLabel("Scan"); scanButton.setAlpha(1f); }
                if (remote.isEmpty()) {
                    toast("No channels found - check the connection");
                    return;
                }
                applyRemoteChannels(remote);
                int radio = 0;
                for (Channel channel : remote) if (channel.radio) radio++;
                // The count comes from the fetched list; for example, 120 channels with 35 radio
                // reads "120 channels (85 TV + 35 radio)".
                toast("Scan complete: " + remote.size() + " channels (" + (remote.size() - radio) + " TV + " + radio + " radio)");
                pulse();
            });
        }).start();
    }

    /**
     * Must run on the UI thread. It captures the playing URL before the list is replaced, so the
     * same stream can be found at its new index afterwards.
     */
    private void applyRemoteChannels(List<Channel> remote) {
        String playingUrl = (current >= 0 && current < channels.size()) ? channels.get(current).url : null;
        channels.clear();
        channels.addAll(remote);
        saveOnlineChannels(remote);
        if (adapter != null) adapter.notifyDataSetChanged();
        if (listTitle != null) listTitle.setText("Channels (" + channels.size() + ")");
        int playingIndex = indexOfUrl(playingUrl);
        int savedIndex = indexOfUrl(prefs.getString("last_url", ""));
        // A saved channel that differs from the playing one wins only if the user has not chosen
        // one yet. This covers a startup that fell back to channel 0 because the saved URL was
        // missing from the older list.
        if (!userChoseChannel && savedIndex >= 0 && savedIndex != playingIndex) {
            play(savedIndex);
            return;
        }
        // If the playing channel survives the refresh, only its index is updated, so playback is
        // not restarted. If neither it nor the saved one is listed, it plays on with no index.
        if (playingIndex >= 0) current = playingIndex;
        else if (savedIndex >= 0) { play(savedIndex); return; }
        else current = -1;
        // The header shows TV and radio counts taken from the `radio` flag; for example, 50
        // entries with 12 radio read "38 TV + 12 radio".
        int radio = 0;
        for (Channel channel : channels) if (channel.radio) radio++;
        if (infoSource != null) infoSource.setText("streams.example  \u00b7  " + (channels.size() - radio) + " TV + " + radio + " radio");
        if (current >= 0 && current < channels.size()) {
            Channel channel = channels.get(current);
            infoTitle.setText(channel.name);
            infoMeta.setText((channel.radio ? "RADIO" : "IPTV") + "   CH " + (current + 1) + "/" + channels.size());
        }
    }

    /**
     * Downloads one M3U playlist and parses it. On any failure it returns what was collected so
     * far, which is empty when the request or read fails, because parsing starts only after the
     * whole body is read.
     */
    private List<Channel> fetchPlaylist(String urlText) {
        List<Channel> result = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            // An 8s connect timeout and a 10s read timeout bound each candidate URL, so a scan
            // tries both paths of a list within a limited time.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) CydaTix");
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
            }
            // M3U: an #EXTINF line carries the title and attributes, the next non-comment line the stream URL.
            String pending = null, group = "", logo = "";
            // Attributes are reset after each entry, so a URL line never inherits the group or
            // logo of the entry before it.
            for (String raw : text.toString().split("\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = titleStart(line);
                    // For `#EXTINF:-1 group-title="News, Local",Channel One`, the quoted comma is
                    // skipped, so the title is "Channel One" and the group is "News, Local". With
                    // no comma, the title is "Channel".
                    pending = comma >= 0 ? line.substring(comma + 1).trim() : "Channel";
                    group = attribute(line, "group-title");
                    logo = attribute(line, "tvg-logo");
                } else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
                    Channel channel = new Channel();
                    channel.name = pending;
                    channel.url = line;
                    channel.group = group;
                    channel.logo = logo;
                    result.add(channel);
                    // A URL line without a pending `#EXTINF` is ignored. A second `#EXTINF` before
                    // any URL replaces the first one's title and attributes.
                    pending = null; group = ""; logo = "";
                }
            }
        } catch (Exception ignored) {
            return result;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    // Index of the first comma outside double quotes, which separates attributes from the title.
    private static int titleStart(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Each double quote flips the quoted state, so a comma counts only when an even number
            // of quotes comes before it.
            if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) return i;
        }
        return -1;
    }

    /**
     * Returns the text between `key="` and the next quote, or an empty string when the key is
     * absent, the quote is never closed, or the value is empty. The first match wins, even inside
     * another attribute's value.
     */
    private static String attribute(String line, String key) {
        String needle = key + "=\"";
        int start = line.indexOf(needle);
        if (start < 0) return "";
        start += needle.length();
        int end = line.indexOf('"', start);
        return end > start ? line.substring(start, end) : "";
    }

    private class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); }
        @Override public Object getItem(int position) { return channels.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled tile when one is passed in. The tile for `current` is bound as
            // selected, which is why `play` calls `notifyDataSetChanged`.
            ChannelTile tile = convertView instanceof ChannelTile ? (ChannelTile) convertView : new ChannelTile(MainActivity.this);
            tile.bind(channels.get(position), position == current);
            return tile;
        }
    }

    private class ChannelTile extends LinearLayout {
        final ImageView image;
        final TypeBadge badge;
        final TextView label;
        ChannelTile(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundResource(R.drawable.tile_bg);
            setPadding(dp(8), dp(8), dp(8), dp(6));
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(dp(6), dp(6), dp(6), dp(6));
            image.setBackgroundColor(0xFF0F172A);
            // Logo with the type badge in its top-left corner.
            FrameLayout thumb = new FrameLayout(context);
            thumb.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, dp(78)));
            badge = new TypeBadge(context);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP | Gravity.START);
            badgeParams.setMargins(dp(4), dp(4), 0, 0);
            thumb.addView(badge, badgeParams);
            addView(thumb, new LinearLayout.LayoutParams(MATCH_PARENT, dp(78)));
            label = new TextView(context);
            label.setTextSize(12);
            label.setTextColor(FG);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(5), 0, 0);
            addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        /**
         * Resets every part of a possibly recycled tile. The logo URL becomes the image tag before
         * any load, so a late download for an earlier channel can tell that the tile has moved on.
         */
        void bind(Channel channel, boolean selected) {
            setSelected(selected);
            label.setText(channel.name);
            badge.setKind(channel.radio ? TypeBadge.RADIO : TypeBadge.ONLINE);
            // Clearing the image first keeps the previous channel's logo from showing while the
            // new one loads. A cache hit paints it right away, within this call.
            image.setTag(channel.logo);
            image.setImageDrawable(null);
            if (!channel.logo.isEmpty()) images.load(channel.logo, image);
        }
    }

    // Small mark on each tile: a globe for online TV, level bars for radio.
    private class TypeBadge extends View {
        /**
         * Two kinds only; `setKind` redraws only when the kind actually changes, which avoids
         * redrawing recycled tiles that keep the same kind.
         */
        static final int ONLINE = 0, RADIO = 1;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int kind = ONLINE;
        TypeBadge(Context context) { super(context); }
        void setKind(int value) { if (kind != value) { kind = value; invalidate(); } }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), radius = Math.min(width, height) * .5f;
            float cx = width * .5f, cy = height * .5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x990B1220);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(radius * .16f);
            paint.setColor(kind == RADIO ? 0xFFF2C66D : 0xFF8CCCF2);
            float r = radius * .62f;
            if (kind == RADIO) {
                for (int i = 0; i < 4; i++) {
                    // The four radio bars sit at cx−0.78r, cx−0.26r, cx+0.26r and cx+0.78r, so
                    // they are symmetric around the centre. Their half-heights are 0.45, 0.9, 0.6
                    // and 1.0 of r, drawn both above and below the middle.
                    float x = cx - r * .78f + i * (r * .52f), base = (i == 0 ? .45f : i == 1 ? .9f : i == 2 ? .6f : 1f) * r;
                    canvas.drawLine(x, cy - base, x, cy + base, paint);
                }
            } else {
                canvas.drawCircle(cx, cy, r, paint);
                // A circle plus a flattened and a narrowed ellipse (0.44 of r on one axis) draws a
                // globe's outline, equator band and meridian.
                canvas.drawOval(new RectF(cx - r, cy - r * .44f, cx + r, cy + r * .44f), paint);
                canvas.drawOval(new RectF(cx - r * .44f, cy - r, cx + r * .44f, cy + r), paint);
            }
        }
    }

    private class ToolButton extends LinearLayout {
        final ImageView icon;
        final TextView label;
        ToolButton(int iconRes, String text, Runnable action) {
            super(MainActivity.this);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setBackgroundResource(R.drawable.tool_bg);
            setFocusable(true);
            setClickable(true);
            setPadding(dp(6), dp(6), dp(6), dp(4));
            icon = new ImageView(MainActivity.this);
            icon.setImageResource(iconRes);
            addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            label = new TextView(MainActivity.this);
            label.setText(text);
            label.setTextSize(10);
            label.setTextColor(FG);
            label.setGravity(Gravity.CENTER);
            addView(label);
            // Runs `pulse()` first so any toolbar action also keeps the overlay visible; for Quit,
            // `finish()` follows.
            setOnClickListener(view -> { pulse(); action.run(); });
        }
        void setIcon(int resource) { icon.setImageResource(resource); }
        void setLabel(String value) { label.setText(value); }
    }

    /**
     * Animated "now playing" screen for audio-only streams. The bars are a
     * synthetic multi-frequency animation, not a spectrum of the stream.
     */
    private class RadioCardView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The animation time is measured from the view's creation, so the bars move at the same
         * speed whatever the frame rate.
         */
        private final long startNanos = System.nanoTime();
        private String title = "";

        RadioCardView(Context context) {
            super(context);
            setBackgroundColor(BG);
        }

        void setTitle(String value) {
            title = (value == null) ? "" : value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Skips drawing until layout has given the view a size.
            if (w <= 0 || h <= 0) return;

            paint.setStyle(Paint.Style.FILL);
            // The gradient shader is cleared right after the background so later fills use plain
            // colours.
            paint.setShader(new LinearGradient(0, 0, 0, h,
                    0xFF0A0F1A, 0xFF111B2D, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            float cx = w * 0.5f;
            paint.setColor(0x147CB8E8);
            canvas.drawCircle(cx, h * 0.55f, w * 0.34f, paint);
            paint.setColor(0x14F2C66D);
            canvas.drawCircle(cx, h * 0.55f, w * 0.22f, paint);

            // The icon scale is 5.5% of the shorter side; for example, a 1920x1080 view gives s =
            // 59.4px.
            drawRadioIcon(canvas, cx, h * 0.20f, Math.min(w, h) * 0.055f);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setColor(FG);
            // The title size is 5.5% of the shorter side but never below 20dp; on a 1080px-high
            // view at density 2 that is max(40, 59.4) = 59.4px.
            paint.setTextSize(Math.max(dp(20), Math.min(w, h) * 0.055f));
            canvas.drawText(title, cx, h * 0.34f, paint);
            paint.setTypeface(null);
            paint.setColor(0xFFF2C66D);
            paint.setTextSize(Math.max(dp(11), Math.min(w, h) * 0.024f));
            canvas.drawText("RADIO \u00b7 AUDIO ONLY", cx, h * 0.40f, paint);

            // Forty-eight bars span 72% of the width, centred; at 1920px wide each slot is
            // 1382.4/48 = 28.8px, so each bar is about 13.2px wide.
            int bars = 48;
            float barAreaW = w * 0.72f;
            float slotW = barAreaW / bars;
            // Each bar is 46% of its slot wide, centred in it, with the rest left as spacing.
            float barW = slotW * 0.46f;
            float startX = cx - barAreaW * 0.5f;
            float baseY = h * 0.62f;
            float maxBar = h * 0.13f;
            // Seconds since the view was created, as a double, so the sine phases keep advancing
            // smoothly.
            double t = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            for (int i = 0; i < bars; i++) {
                float p = i / (float) (bars - 1);
                float a = (float) Math.sin(t * 3.1 + i * 0.42);
                float b = (float) Math.sin(t * 3.1 * 0.63 + i * 1.13 + 1.7);
                float d = (float) Math.sin(t * 3.1 * 1.9 + i * 0.21 + 4.2);
                // Three sines at different speeds and phase steps per bar, each mapped to 0..1 and
                // weighted 0.40, 0.28 and 0.16 over a 0.16 floor. The level therefore always stays
                // in 0.16..1.0.
                float level = 0.16f + 0.40f * (a * 0.5f + 0.5f)
                        + 0.28f * (b * 0.5f + 0.5f) + 0.16f * (d * 0.5f + 0.5f);
                // Tapers the level from ×1.0 at the middle bar (p = 0.5) to ×0.55 at both ends,
                // giving a rounded outline.
                float window = 0.55f + 0.45f * (float) Math.sin(p * Math.PI);
                level *= window;
                // Bars grow both up and down from `baseY` by `barH`, so each one is mirrored and
                // at least 2×`dp(6)` tall.
                float barH = dp(6) + level * maxBar;
                paint.setColor(blend(0xFFF2C66D, 0xFF7CB8E8, p));
                float x = startX + i * slotW + (slotW - barW) * 0.5f;
                RectF r = new RectF(
                        x, baseY - barH, x + barW, baseY + barH);
                // A corner radius of half the bar width makes fully rounded bar ends.
                canvas.drawRoundRect(r, barW * 0.5f, barW * 0.5f, paint);
            }

            // Asks for another frame after every draw, which keeps the bars moving while the card
            // is drawn; a `GONE` card is not drawn, so the loop then stops.
            postInvalidateOnAnimation();
        }

        /**
         * Linear RGB blend with t in 0..1 and alpha forced opaque; t = 0.5 between the gold and
         * the blue gives (183, 191, 174), shading the bars from gold on the left to blue on the
         * right.
         */
        private int blend(int c1, int c2, float t) {
            int r = (int) (Color.red(c1) * (1 - t) + Color.red(c2) * t);
            int g = (int) (Color.green(c1) * (1 - t) + Color.green(c2) * t);
            int b = (int) (Color.blue(c1) * (1 - t) + Color.blue(c2) * t);
            return Color.rgb(r, g, b);
        }

        /**
         * Draws a small radio: a 2.2s × 1.35s rounded body, a dial on the left, three grille lines
         * on the right and an antenna tilted right with a ball and a short arc. It leaves the
         * paint in stroke style, which `onDraw` resets to fill after the call.
         */
        private void drawRadioIcon(Canvas c, float cx, float cy, float s) {
            float bodyW = s * 2.2f, bodyH = s * 1.35f;
            RectF body = new RectF(cx - bodyW / 2, cy - bodyH / 2,
                    cx + bodyW / 2, cy + bodyH / 2);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF101828);
            c.drawRoundRect(body, s * 0.28f, s * 0.28f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(dp(2), s * 0.14f));
            paint.setColor(0xFFF2C66D);
            c.drawRoundRect(body, s * 0.28f, s * 0.28f, paint);
            paint.setStyle(Paint.Style.FILL);
            float dialX = body.left + bodyW * 0.26f;
            float dialY = body.centerY() + bodyH * 0.08f;
            c.drawCircle(dialX, dialY, bodyH * 0.22f, paint);
            paint.setColor(0xFF101828);
            c.drawCircle(dialX, dialY, bodyH * 0.09f, paint);
            paint.setColor(0xFFF2C66D);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < 3; i++) {
                float y = body.centerY() - bodyH * 0.18f + i * bodyH * 0.18f;
                c.drawLine(body.right - bodyW * 0.32f, y, body.right - bodyW * 0.10f, y, paint);
            }
            // The antenna starts 62% across the body's top edge and rises 0.75 of the body height
            // while leaning 16% of the body width to the right.
            float ax = body.left + bodyW * 0.62f, ay = body.top;
            float ax2 = ax + bodyW * 0.16f, ay2 = ay - bodyH * 0.75f;
            c.drawLine(ax, ay, ax2, ay2, paint);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(ax2, ay2, s * 0.12f, paint);
            paint.setStyle(Paint.Style.STROKE);
            float arcR = s * 0.55f;
            c.drawArc(new RectF(ax2 - arcR, ay2 - arcR, ax2 + arcR, ay2 + arcR),
                    -70, 70, false, paint);
        }
    }

    // Loads channel logos from the playlist's tvg-logo URLs on a small worker pool,
    // with an LRU cache and bitmap sub-sampling to keep memory low.
    private static class ImageLoader {
        /**
         * Four worker threads download logos at once; `shutdown` stops them when the activity is
         * destroyed.
         */
        private final ExecutorService pool = Executors.newFixedThreadPool(4);
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * With the default `sizeOf`, this cache counts entries rather than bytes, so it holds up
         * to 48 decoded logos and evicts the least recently used.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<>(48);

        void load(final String url, final ImageView view) {
            Bitmap cached = cache.get(url);
            // A cache hit is set straight away on the calling thread, with no tag check needed
            // because the tile was just bound.
            if (cached != null) { view.setImageBitmap(cached); return; }
            pool.execute(() -> {
                Bitmap bitmap = download(url);
                // Failed downloads are not cached, so the same logo is requested again the next
                // time a tile with it is bound.
                if (bitmap == null) return;
                cache.put(url, bitmap);
                // Only paint if the view has not been recycled to a different channel.
                main.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
            });
        }

        /**
         * Reads the whole response into memory and decodes it twice: first only its size, then the
         * pixels at a reduced scale. Any network or decode failure returns null.
         */
        private Bitmap download(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) CydaTix");
                connection.setInstanceFollowRedirects(true);
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    byte[] data = out.toByteArray();
                    // With `inJustDecodeBounds`, `decodeByteArray` fills in only the width and
                    // height, without allocating pixels.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // A width of zero or less means the bytes are not an image the platform can
                    // decode.
                    if (bounds.outWidth <= 0) return null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Scales by width / 480, at least 1; for example, a 1200px-wide logo gives 2,
                    // decoding at half size. `BitmapFactory` rounds non-power-of-two values down,
                    // so 1500px (3) also decodes at half size.
                    options.inSampleSize = Math.max(1, bounds.outWidth / 480);
                    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * `shutdownNow` drops queued downloads and interrupts the running ones; a bitmap that
         * finishes anyway is still posted to the main thread.
         */
        void shutdown() {
            pool.shutdownNow();
        }
    }
}
