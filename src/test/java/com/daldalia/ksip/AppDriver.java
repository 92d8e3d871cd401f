/*
 * Test helper that plays the OS for the app under Robolectric: launches activities, runs the
 * main looper in step with real time while background threads talk to the backend stand-in,
 * starts the activities the app asks for, and reads or draws what a screen shows.
 */
package com.daldalia.ksip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.util.SettingsPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppDriver {

    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** Every intent the app started, those with no component (choosers, views) included. */
    public final List<Intent> intents = new ArrayList<>();
    /** What reached the top of a background thread: on a device each of these ends the app. */
    public final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    /**
     * Binding the VPN service hands out the service's own binder, as the OS does. Each test has a
     * new application, with new folders, so the preferences SettingsPrefs keeps and the folders
     * FileProvider keeps from an earlier test are dropped; so is Robolectric's leave to install
     * packages, which a new install does not have.
     */
    public AppDriver() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Field cached = SettingsPrefs.class.getDeclaredField("preferences");
            cached.setAccessible(true);
            cached.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        started.add(controller);
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Logs in on a new login screen as a user would: consents, ticks the agreement, clicks login. */
    public LoginActivity logIn(String user, String password) {
        LoginActivity login = launch(LoginActivity.class);
        if (dialog() != null) {
            dialog().findViewById(R.id.agreeButton).performClick();
        }
        ((TextView) login.findViewById(R.id.uname)).setText(user);
        ((TextView) login.findViewById(R.id.upass)).setText(password);
        ((CheckBox) login.findViewById(R.id.lagreementcheck)).setChecked(true);
        login.findViewById(R.id.btnlogin).performClick();
        return login;
    }

    /** Logs in as the stand-in's user test and follows the app to the main screen. */
    public MainActivity logInToMain() {
        logIn("test", "test123");
        if (!runUntil(() -> top() instanceof MainActivity, 30000)) {
            throw new AssertionError("no main screen after login");
        }
        run(300);
        return (MainActivity) top();
    }

    /** Runs the main looper for the given real time, starting the activities the app asks for. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the main looper in step with real time until the condition holds; false on timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followStarts();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void followStarts() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intents.add(next);
            if (next.getComponent() == null) {
                continue;
            }
            try {
                launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get() == activity) {
                return started.get(i);
            }
        }
        throw new AssertionError("not started");
    }

    /** Closes every screen still open, as the OS does when the app ends. */
    public void closeAll() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The most recently started activity that is still open. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown by the activity and, on top of it, by its open dialog. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity at phone size, with its open dialog centred on top, into a PNG file. */
    public static void picture(Activity activity, String path) throws IOException {
        int width = 1080;
        int height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(activity.getWindow().getDecorView(), canvas, width, height);
        Dialog dialog = dialog();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            View view = dialog.getWindow().getDecorView();
            view.measure(spec(dialog.getWindow().getAttributes().width, width),
                    spec(dialog.getWindow().getAttributes().height, height));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int spec(int size, int screen) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(Math.min(size, screen), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screen * 9 / 10, View.MeasureSpec.AT_MOST);
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
