/*
 * Stand-in for the TV that hosts the app: it starts the streams.example stand-in, launches
 * MainActivity in Robolectric on a 1080p television screen, plays the remote from commands typed
 * one a line on standard input, and prints what the screen shows after each. No app logic: the
 * app runs as written. Started by ./tv (see README.md); it is no test.
 *
 * Commands: a KeyEvent name without KEYCODE_ (DPAD_UP, ENTER, BACK, M, 7, ...), `tap N` for tile
 * N (from 1) of the open channel list, `click LABEL` for a toolbar button, `wait S` to let S
 * seconds pass, `shot FILE` for a PNG of the screen.
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cydatix.app.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import streams.StreamsSite;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    private MainActivity app;
    private String lastToast;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(TvHost.class, "watch"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void watch() throws Exception {
        StreamsSite site = StreamsSite.start();
        try {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            app = controller.get();
            pass(1000);
            show("start");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; !app.isFinishing() && (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    run(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("  ! " + e.getMessage());
                }
                pass(300);
                show(line.trim());
            }
            if (!app.isFinishing()) controller.pause().stop().destroy();
        } finally {
            site.stop();
        }
    }

    private void run(String command) throws Exception {
        String[] words = command.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase()) {
            case "wait":
                pass((long) (Double.parseDouble(argument) * 1000));
                return;
            case "tap":
                GridView grid = (GridView) find(app.getWindow().getDecorView(), v -> v instanceof GridView);
                if (grid == null || !grid.isShown()) throw new IllegalStateException("the channel list is not open");
                int position = Integer.parseInt(argument) - 1;
                View tile = grid.getChildAt(position - grid.getFirstVisiblePosition());
                if (tile == null) throw new IllegalArgumentException("no tile " + argument + " on screen");
                grid.performItemClick(tile, position, position);
                return;
            case "click":
                View label = find(app.getWindow().getDecorView(),
                        v -> v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(argument));
                if (label == null) throw new IllegalArgumentException("no button " + argument);
                ((View) label.getParent()).performClick();
                return;
            case "shot":
                View screen = app.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            default:
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + command.toUpperCase());
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + command);
                // Robolectric's Activity reports focus only as it is told: pass on the window's.
                shadowOf(app).setCurrentFocus(app.getWindow().getCurrentFocus());
                // These KeyEvents carry zero down and event times and no repeat count, unlike the
                // key events a TV's input system delivers, which are stamped with the uptime
                // clock.
                app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Lets time pass for the app's threads and its main looper alike. */
    private void pass(long millis) throws InterruptedException {
        // Time on the main looper moves only here, 10 ms at a time alongside 10 ms of sleep,
        // whereas on a device the looper and the clock run on their own.
        for (long done = 0; done < millis; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Prints the texts of each part of the screen that shows, one line a part. */
    private void show(String command) {
        System.out.println("> " + command);
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View part = root.getChildAt(i);
            if (!part.isShown()) continue;
            if (part.getClass().getSimpleName().equals("RadioCardView")) {
                System.out.println("  [radio card] RADIO \u00b7 AUDIO ONLY");
                continue;
            }
            List<String> texts = new ArrayList<>();
            collect(part, texts);
            if (!texts.isEmpty()) System.out.println("  " + String.join(" | ", texts));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) System.out.println("  started: " + started.getAction() + " " + started.getDataString());
        if (app.isFinishing()) System.out.println("  the app has finished");
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first view, depth first, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
