/*
 * Runs the app inside Robolectric the way a device would. configure() points the app's settings at
 * a server started once per JVM and drops the previous test's services when Robolectric's
 * Application changes. launch, follow and next turn the intents the app records into started
 * activities and services. until pumps the main looper, destroys finished activities and polls a
 * condition. Static collections keep running services by class name and the activity controllers
 * started here. Tests call configure, directly or through signIn, before anything else.
 */
package com.belretro.yjxchuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belretro.stubserver.StubServer;
import com.belretro.yjxchuan.activity.LoginActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The host's part for the start and the tests: the replacement server, the settings that point at it, and Android's starting of what the app asks for. */
public final class AppHost {
    /**
     * Shared by every test in the JVM. Callers lock server.model while they read or change it.
     */
    public static StubServer server;
    /**
     * Keyed by class name, so a second start of a service reaches the same instance.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * The Application whose services are held in the map. A different app() means a new test has
     * begun.
     */
    private static Application servicesApp;

    private AppHost() {
    }

    /** Starts the replacement server once per JVM and points the app's "baseUrl" and "pcsUrl" settings at it. */
    public static void configure() {
        if (servicesApp != app()) {
            for (ServiceController<?> running : services.values()) {
                running.destroy(); // the last test's process ends, and its services stop their timers
            }
            services.clear();
            activities.clear();
            servicesApp = app();
        }
        // Storage is reported mounted so the app's file paths are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // one Application a process on a device; Robolectric makes one a test, so AppContext's must follow
            Field instance = AppContext.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, app());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The property is set only if absent, so a pcs.root given to the JVM takes precedence. The
        // directory is created either way.
        if (server == null) {
            server = StubServer.start(0);
            // the cloud disk starts empty with the server's model: ids repeat from run to run
            System.getProperties().putIfAbsent("pcs.root", System.getProperty("java.io.tmpdir") + "/pcs-root-" + UUID.randomUUID());
            new File(System.getProperty("pcs.root")).mkdirs();
        }
        // commit() writes synchronously, so the app sees the server's addresses as soon as this
        // returns.
        AppConfig.getPreferences(app()).edit().putString("baseUrl", server.url()).putString("pcsUrl", server.pcsUrl()).commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs a user in as a person would: the launcher, the login screen, account and password, the main screen
     * (the first-run guide already seen). The account is made on the server when it isn't there.
     */
    public static MainActivity signIn(String account, String password) {
        configure();
        // The model is locked while it is checked and changed. If the account already exists, it
        // keeps its old password.
        synchronized (server.model) {
            if (server.model.user(account) == null) {
                server.model.addUser(account, password, account, 0);
            }
        }
        // Marks the first-run guide as seen, so StartActivity goes on toward login.
        AppConfig.getPreferences(app()).edit().putInt("guideTime", 1).commit();
        launch(StartActivity.class);
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_belretro_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.activity_login_belretro_login_password)).setText(password);
        // The login screen has two sign-in buttons, and the visible one is tapped.
        View button = login.findViewById(R.id.activity_login_belretro_login_btn);
        if (!button.isShown()) {
            button = login.findViewById(R.id.activity_login_belretro_login_btn2);
        }
        button.performClick();
        return next(MainActivity.class);
    }

    /** Creates, starts and resumes an activity as Android would for this intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name its component. Its class name picks the activity class.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts and resumes the activity and makes it visible.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            // Recorded so destroyFinished can end it after finish().
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    /** Creates each service the app asked Android to start; returns the next activity it asked for, started, or null. */
    public static Activity follow() {
        Intent service;
        // Every pending start is delivered in order. Then every pending stop destroys the matching
        // service, and stops for services never started are ignored.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
        }
        while ((service = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<?> running = services.remove(service.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        // At most one activity is started per call, so callers loop until null.
        Intent next = shadowOf(app()).getNextStartedActivity();
        // An intent without a component also gives null, which ends a caller's loop just as an
        // empty queue does.
        return next == null || next.getComponent() == null ? null : launch(next);
    }

    /** A service is created once and then handed each start, as Android does. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<?> running = services.get(name);
            if (running == null) {
                // The first intent creates the service. Later intents only start it again.
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, running);
            }
            // Flags are 0, and the start id is the number of services held at that moment.
            running.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work; false after the time is up. */
    public static boolean until(BooleanSupplier condition, long millis) {
        // The condition is tested before the deadline, so even a zero wait checks it once.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            destroyFinished();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause lets background threads finish work and post to the main looper before
                // the next idle().
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt gives up and returns false.
                return false;
            }
        }
    }

    /** Android destroys an activity after finish(): the host does so for those it started. */
    private static void destroyFinished() {
        // Iterates over a copy because finished controllers are removed inside the loop.
        for (ActivityController<?> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                // The activity is paused, stopped and destroyed, in the order Android uses.
                controller.pause().stop().destroy();
            }
        }
    }

    public static boolean until(BooleanSupplier condition) {
        return until(condition, 10000);
    }

    /** Waits until the app shows this toast text. */
    public static boolean toast(String text) {
        // Only the latest toast is compared, so a matching toast that has already been replaced is
        // missed.
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app asks for an activity of this class, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> cls) {
        // A one-element array, because the lambda cannot assign a local variable.
        Activity[] found = new Activity[1];
        until(() -> {
            Activity a;
            // Each follow() starts one requested activity. Activities of other classes are started
            // and passed over. On timeout found[0] stays null, so null is returned.
            while ((a = follow()) != null) {
                if (cls.isInstance(a)) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return (T) found[0];
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts the screen shows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view is skipped together with its whole subtree. Texts are
        // collected depth-first, so the first entry is the earliest text in tree order.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
