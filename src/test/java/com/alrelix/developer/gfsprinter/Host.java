package com.alrelix.developer.gfsprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alrelix.developer.gfsprinter.util.DbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run, as Android and its user do it: a tap on the launcher icon, Allow on
 * the permission prompt, the clock running, and each activity the app starts being brought up.
 */
public class Host {

    /** Starts the app from its launcher icon and returns the screen it opens after the splash. */
    public static Activity launch() {
        // The splash's database copy runs in an AsyncTask; here it runs to its end at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Splash_Activity.class.getName());
        Activity splash = Robolectric.buildActivity(Splash_Activity.class, intent).setup().get();
        allowPermissions(splash);
        wait(Duration.ofSeconds(3));
        return next(splash);
    }

    /** From a fresh install to the main screen, unregistered: the launch, then Skip. */
    public static MainActivity openMain() {
        Activity register = launch();
        tap(register.findViewById(R.id.btn_skip));
        return (MainActivity) next(register);
    }

    /** The main screen after a fresh install, with the help screen its first start opens closed. */
    public static MainActivity openMainPastHelp() {
        MainActivity main = openMain();
        Activity help = next(main);
        if (help != null) {
            help.finish();
        }
        return main;
    }

    /** The user taps the main screen's menu button, then the entry; returns the screen it opens. */
    public static Activity menu(Activity main, int itemId) {
        tap(main.findViewById(R.id.imgbtn_more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return next(main);
    }

    /** The activity comes back to the front. */
    public static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the service that MainActivity keeps in a static field, which outlives a test. */
    public static void stopService() {
        if (MainActivity.printerService != null) {
            MainActivity.printerService.stop();
            MainActivity.printerService = null;
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row of the query's result on the app's database, its columns joined with '|'. */
    public static List<String> query(String sql) {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The user taps the view; what the tap posts runs. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps Allow on the permissions the activity asked for last. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Lets the main thread's clock run on. */
    public static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Brings up the activity that the given one started last, or returns null if it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen's name and each text that is shown on it, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                out.append("  ").append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
