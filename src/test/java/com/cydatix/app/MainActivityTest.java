/*
 * Tests MainActivity end to end on a Robolectric TV setup. Each test gets a fresh HTTPS site from
 * StreamsSite, started before the test and stopped after it. A test may first seed the "cydatix"
 * SharedPreferences, then builds the activity and drives it with key events, clicks, touches and
 * main-looper time. It checks the results in the view tree, in toasts, in the saved preferences
 * and in the Media3 player behind the PlayerView. Views are found by the text they show and
 * reached by parent and child index, so these helpers depend on the order of the layout's
 * children.
 */
package com.cydatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import streams.StreamsSite;
import tv.TvHost;

/** Drives MainActivity as a TV would, against the stubs/ stand-in for streams.example. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every media URL the tests expect; playingUrl is compared against MEDIA plus a file
     * name, so the host and path must match the playlists exactly.
     */
    private static final String MEDIA = "https://streams.example/media/";

    private StreamsSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before public void startSite() throws Exception {
        // A TV has no touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Started before any activity, so a test that wants the app offline must call stopSite
        // before start().
        site = StreamsSite.start();
    }

    @After public void stopSite() {
        // A test may stop the site itself to run offline, so the site may already be stopped when
        // this runs.
        if (site != null) site.stop();
        // Clearing the field makes a second stopSite call, here or in a test, do nothing.
        site = null;
    }

    // --- start, refresh, scan --------------------------------------------------------------

    @Test public void startPlaysTheRememberedChannelOfTheCachedList() throws Exception {
        // Seeds a cached two-entry list whose second entry is a radio channel, and remembers that
        // entry's URL as the last one played.
        prefs().edit()
                .putString("online_channels", "[{\"name\":\"Ocean TV\",\"url\":\"" + MEDIA + "ocean.mp4\"},"
                        + "{\"name\":\"Jazz FM\",\"url\":\"" + MEDIA + "jazz.wav\",\"radio\":true}]")
                .putString("last_url", MEDIA + "jazz.wav").commit();
        // With the site gone no refresh can replace the cache, so what plays comes only from the
        // cached list and last_url.
        stopSite();
        start();
        assertEquals("Jazz FM", info(0));
        // The meta line is the kind, then "CH", the 1-based index and the list size: Jazz FM is
        // entry 2 of 2.
        assertEquals("RADIO   CH 2/2", info(1));
        assertEquals(MEDIA + "jazz.wav", playingUrl());
    }

    @Test public void offlineStartFallsBackFromABrokenCacheToTheBundledList() {
        stopSite();
        prefs().edit().putString("online_channels", "{not json").commit();
        start();
        // The toast may come after setup() returns, so the test polls rather than asserting at
        // once.
        waitFor("offline toast", () -> ShadowToast.showedToast("Offline - using bundled channels"));
        assertEquals("City Live", info(0));
        // The bundled entry without a URL is skipped.
        assertEquals("IPTV   CH 1/3", info(1));
        assertEquals(MEDIA + "city.mp4", playingUrl());
    }

    @Test public void refreshOnStartSwapsInTheMergedListAndKeepsThePlayingChannel() throws Exception {
        startRefreshed();
        assertEquals(MEDIA + "city.mp4", playingUrl());
        assertEquals("IPTV   CH 1/7", info(1));
        // The source line counts the merged list: 5 TV entries plus 2 radio entries give the 7 of
        // the meta line.
        assertEquals("streams.example  \u00b7  5 TV + 2 radio", info(2));
        JSONArray saved = new JSONArray(prefs().getString("online_channels", ""));
        assertEquals(7, saved.length());
        // TV first; the radio entry that repeats a TV URL is dropped, the ungrouped one is "Radio".
        assertFalse(saved.getJSONObject(4).getBoolean("radio"));
        // Index 5 is the first entry after the five TV ones, which shows that radio entries are
        // saved after all TV entries.
        assertEquals("Jazz FM", saved.getJSONObject(5).getString("name"));
        assertTrue(saved.getJSONObject(5).getBoolean("radio"));
        assertEquals("Radio", saved.getJSONObject(6).getString("group"));
    }

    @Test public void refreshOnStartPlaysTheRememberedChannelOnceTheListHasIt() {
        prefs().edit().putString("last_url", MEDIA + "talk.mp3").commit();
        start();
        // The bundled list lacks the remembered channel, so only the refresh can start it.
        waitFor("remembered channel", () -> "Talk Radio".equals(info(0)));
        // Talk Radio is the last of the 7 merged entries.
        assertEquals("RADIO   CH 7/7", info(1));
        assertEquals(MEDIA + "talk.mp3", playingUrl());
    }

    @Test public void refreshThatDropsThePlayingChannelNamesNoOtherOne() {
        // A cached channel that the fetched list lacks, and nothing remembered.
        prefs().edit().putString("online_channels", "[{\"name\":\"Harbour Cam\",\"url\":\"" + MEDIA + "ocean.mp4?cam\"}]").commit();
        startRefreshed();
        // After the refresh the player keeps the cached URL, and the info still names the cached
        // channel instead of whatever channel the new list holds at the same index.
        assertEquals(MEDIA + "ocean.mp4?cam", playingUrl());
        assertEquals("Harbour Cam", info(0));
        // The next zap lands on the first channel of the fetched list.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("City Live", info(0));
    }

    @Test public void playlistLinesAreReadByTheM3uRules() throws Exception {
        startRefreshed();
        JSONArray saved = new JSONArray(prefs().getString("online_channels", ""));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < saved.length(); i++) names.append(saved.getJSONObject(i).getString("name")).append('|');
        // A comma inside a quoted attribute is not the title's; a bare URL line is skipped; an
        // #EXTINF without a title is "Channel".
        assertEquals("City Live|Ocean TV|Retro Channel|Gone Channel|Channel|Jazz FM|Talk Radio|", names.toString());
        // Entry 1 is Ocean TV.
        assertEquals("Nature", saved.getJSONObject(1).getString("group"));
        // Entry 3, Gone Channel, is saved with an empty logo.
        assertEquals("", saved.getJSONObject(3).getString("logo"));
        // An unclosed attribute reads as empty; the others on the line still count.
        assertEquals("", saved.getJSONObject(4).getString("group"));
        assertEquals("https://streams.example/logos/none.png", saved.getJSONObject(4).getString("logo"));
    }

    @Test public void scanFetchesOnDemandAndIgnoresASecondPress() {
        startRefreshed();
        // Baseline, so that only the toasts shown by the two presses are counted.
        int toasts = ShadowToast.shownToastCount();
        button("Scan").performClick();
        // After the first press the button's label reads "Scanning", so the second press is found
        // by that text; exactly one more toast shows that the second press started nothing.
        button("Scanning").performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        waitFor("scan result", () -> ShadowToast.showedToast("Scan complete: 7 channels (5 TV + 2 radio)"));
        // Finding "Scan" again shows the label was restored once the result arrived.
        assertNotNull(label("Scan"));
    }

    @Test public void scanWithoutTheSiteSaysNoChannelsFound() {
        stopSite();
        start();
        button("Scan").performClick();
        waitFor("scan result", () -> ShadowToast.showedToast("No channels found - check the connection"));
        assertNotNull(label("Scan"));
    }

    // --- playing and zapping ---------------------------------------------------------------

    @Test public void playingAChannelShowsConnectingAndRemembersIt() {
        startRefreshed();
        // Dispatched without key(), so the looper is not idled and the connecting overlay can be
        // seen before the stream gets going.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ViewGroup connecting = (ViewGroup) label("Connecting...").getParent();
        assertEquals(View.VISIBLE, connecting.getVisibility());
        // Child 2 of the connecting overlay holds the channel name.
        assertEquals("Ocean TV", ((TextView) connecting.getChildAt(2)).getText().toString());
        assertEquals("Ocean TV", info(0));
        assertEquals("IPTV   CH 2/7", info(1));
        assertEquals(MEDIA + "ocean.mp4", playingUrl());
        // The channel just chosen is saved as last_url, which is what start uses to pick a channel
        // on the next launch.
        assertEquals(MEDIA + "ocean.mp4", prefs().getString("last_url", ""));
    }

    @Test public void zapWrapsAroundAndDigitsPickChannels() {
        startRefreshed();
        // Up from the first of 7 wraps to the last.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Talk Radio", info(0));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("City Live", info(0));
        key(KeyEvent.KEYCODE_3);
        assertEquals("Retro Channel", info(0));
        // A numpad digit picks a channel the same way as a top-row digit: 6 gives Jazz FM.
        key(KeyEvent.KEYCODE_NUMPAD_6);
        assertEquals("Jazz FM", info(0));
        // 0 asks for channel 10, past the end of 7, and wraps to the first.
        key(KeyEvent.KEYCODE_0);
        assertEquals("City Live", info(0));
    }

    @Test public void channelListOpensPicksAndCloses() {
        startRefreshed();
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(listOpen());
        assertEquals("Channels (7)", ((TextView) find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Channels ("))).getText().toString());
        GridView grid = grid();
        // The GridView adds its tile views on a later layout pass, so the test waits for them.
        waitFor("tiles", () -> grid.getChildCount() >= 3);
        assertEquals("Retro Channel", tileLabel(2));
        // Position 2 and id 2 name the third tile, Retro Channel.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Runs the work the click posted before checking that the list closed.
        idle(0);
        assertFalse(listOpen());
        assertEquals("Retro Channel", info(0));
        button("List").performClick();
        assertTrue(listOpen());
        // Back while the list is open only closes the list; the activity keeps running.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(listOpen());
        assertFalse(app.isFinishing());
    }

    @Test public void tilesShowTheirDownloadedLogosSubSampled() {
        startRefreshed();
        key(KeyEvent.KEYCODE_ENTER);
        GridView grid = grid();
        waitFor("tiles", () -> grid.getChildCount() > 0);
        // Tile, then its first child group, then that group's first child, which is the logo
        // ImageView.
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0);
        waitFor("logo", () -> logo.getDrawable() != null);
        // city.png is 1200 px wide and is decoded at half that.
        assertEquals(600, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test public void audioOnlyStreamsShowTheRadioCard() {
        startRefreshed();
        // Found by simple class name, so the test needs no import of the card's class.
        View card = find(v -> v.getClass().getSimpleName().equals("RadioCardView"));
        // Channel 6 is Jazz FM, a WAV stream with no video track.
        key(KeyEvent.KEYCODE_6);
        waitFor("radio card", () -> card.getVisibility() == View.VISIBLE);
        key(KeyEvent.KEYCODE_1);
        assertEquals(View.GONE, card.getVisibility());
        // The card must stay hidden not only right after the switch but also once City Live's
        // video track is known and 100 ms more have passed.
        waitFor("video tracks", () -> player().getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO));
        idle(100);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test public void aStreamThatFailsToPlayOpensTheList() {
        startRefreshed();
        // Channel 4 is Gone Channel; when it fails, the error toast names it and the channel list
        // opens.
        key(KeyEvent.KEYCODE_4);
        assertEquals("Gone Channel", info(0));
        waitFor("error", () -> ShadowToast.showedToast("Cannot play Gone Channel"));
        assertTrue(listOpen());
    }

    // --- controls --------------------------------------------------------------------------

    @Test public void muteByButtonAndKey() {
        startRefreshed();
        button("Mute").performClick();
        assertEquals("Muted", ShadowToast.getTextOfLatestToast());
        // Muting sets the player volume to 0, and the button's label becomes "Sound"; M toggles
        // back to volume 1 and the label "Mute".
        assertEquals(0f, player().getVolume(), 0f);
        assertNotNull(label("Sound"));
        key(KeyEvent.KEYCODE_M);
        assertEquals("Sound on", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, player().getVolume(), 0f);
        assertNotNull(label("Mute"));
    }

    @Test public void webOpensTheSiteOrSaysNoBrowser() {
        startRefreshed();
        key(KeyEvent.KEYCODE_W);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://streams.example/play/", web.getDataString());
        // From here Robolectric's startActivity throws ActivityNotFoundException for an intent
        // that no activity resolves, as happens with no browser installed, so the second attempt
        // gets the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button("Web").performClick();
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());
    }

    @Test public void quitButtonLeaves() {
        start();
        button("Quit").performClick();
        assertTrue(app.isFinishing());
    }

    @Test public void backShowsAHiddenOverlayAndLeavesFromAShownOne() {
        startRefreshed();
        // 11 s of main-looper time pass with no input, after which the overlay is expected to be
        // gone.
        idle(11_000);
        assertEquals(View.GONE, toolbar().getVisibility());
        // The first Back only brings the hidden overlay back; the second, with the overlay shown,
        // finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(app.isFinishing());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
    }

    @Test public void playPauseKeys() {
        startRefreshed();
        // The test waits until the player is actually playing before each toggle, so each key is
        // checked against a known state.
        waitFor("playing", () -> player().isPlaying());
        key(KeyEvent.KEYCODE_SPACE);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().getPlayWhenReady());
        waitFor("playing", () -> player().isPlaying());
        // HEADSETHOOK toggles like Space and MEDIA_PLAY_PAUSE, so here it pauses again.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player().getPlayWhenReady());
    }

    @Test public void overlayHidesWhenIdleAndComesBackOnKeyOrTouch() {
        startRefreshed();
        idle(11_000);
        assertEquals(View.GONE, toolbar().getVisibility());
        key(KeyEvent.KEYCODE_A);
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        idle(11_000);
        long now = SystemClock.uptimeMillis();
        // The touch goes to the content view rather than through the activity, and idle(0) then
        // runs whatever the touch posted.
        app.findViewById(android.R.id.content).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(0);
        assertEquals(View.VISIBLE, toolbar().getVisibility());
    }

    @Test public void aScanKeepsTheOverlayUp() {
        startRefreshed();
        button("Scan").performClick();
        idle(11_000);
        // Even after 11 idle seconds, the overlay is still up while the scan runs.
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        // The scan's result must not land in the next test.
        waitFor("scan result", () -> label("Scan") != null);
    }

    @Test public void leftAndRightFocusTheToolbarAndUpGivesFocusBack() {
        startRefreshed();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves focus into the toolbar, onto its first button, List.
        assertSame(button("List"), app.getWindow().getCurrentFocus());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(button("List").isFocused());
        // The first Up only takes focus back from the toolbar and does not zap; the second Up
        // zaps, wrapping to the last channel.
        assertEquals("City Live", info(0));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Talk Radio", info(0));
    }

    @Test public void playbackPausesWhenLeavingAndResumesOnReturn() {
        startRefreshed();
        waitFor("playing", () -> player().isPlaying());
        // The player is kept before destroy, since the view tree may no longer be usable
        // afterwards.
        Player player = player();
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        // After destroy the kept player reports STATE_IDLE, so playback was stopped and not just
        // paused.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    // --- helpers ---------------------------------------------------------------------------

    private SharedPreferences prefs() {
        // The name must match the preferences file MainActivity reads, or the seeded values have
        // no effect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cydatix", Context.MODE_PRIVATE);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and making it visible in one
        // call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
    }

    private void startRefreshed() {
        start();
        // Returns once the source line mentions "radio", which in these tests means the fetched
        // 7-entry list has been swapped in.
        waitFor("online list", () -> info(2).contains("radio"));
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Network work runs on other threads and needs real time, while its results reach the UI
        // through the main looper, so each round gives 10 ms of both: at most 1000 rounds, about
        // 10 s of each.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Checked once more after the loop, so a timeout fails with the name of what was awaited.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    private void key(int code) {
        // Robolectric's Activity reports focus only as the test sets it: pass on the window's.
        shadowOf(app).setCurrentFocus(app.getWindow().getCurrentFocus());
        // Only ACTION_DOWN is sent; idle(0) then runs what the key posted, so the next assertion
        // sees it.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(0);
    }

    private View find(Predicate<View> match) {
        // Depth-first from the decor view, returning the first match or null; label("...") giving
        // null is what assertNotNull checks.
        return TvHost.find(app.getWindow().getDecorView(), match);
    }

    private TextView label(String text) {
        return (TextView) find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private View button(String text) {
        // A button's label TextView sits directly inside the clickable view, so the parent is what
        // gets clicked.
        return (View) label(text).getParent();
    }

    private View toolbar() {
        return (View) button("List").getParent();
    }

    /** Line 0, 1 or 2 of the info overlay: title, meta, source. */
    private String info(int line) {
        View source = find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("streams.example"));
        // Finds the source line by its "streams.example" prefix and reads its sibling at the given
        // index, so the title, meta and source lines must be children 0 to 2 of one parent.
        return ((TextView) ((ViewGroup) source.getParent()).getChildAt(line)).getText().toString();
    }

    private GridView grid() {
        return (GridView) find(v -> v instanceof GridView);
    }

    private boolean listOpen() {
        // The list panel is the grid's grandparent; its visibility tells whether the list is open.
        return ((View) grid().getParent().getParent()).getVisibility() == View.VISIBLE;
    }

    private String tileLabel(int position) {
        // Child 1 of a tile is its name; the index is among the grid's child views, which matches
        // the adapter position only while the grid shows its first rows.
        return ((TextView) ((ViewGroup) grid().getChildAt(position)).getChildAt(1)).getText().toString();
    }

    private Player player() {
        return ((PlayerView) find(v -> v instanceof PlayerView)).getPlayer();
    }

    private String playingUrl() {
        // Throws if the player has no current item, so call it only after a channel has been
        // chosen.
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
