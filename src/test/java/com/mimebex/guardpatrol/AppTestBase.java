/*
 * Before each test this nulls the static instance fields of the app and Firebase singletons and
 * rebuilds the default FirebaseApp; after each test it closes any database the test opened.
 * Helpers create users with one fixed password, sign them in and start activities while recording
 * their controllers. leave uses those controllers to tear screens down and count listeners still
 * registered by a screen's nested classes, so leave only works for screens started here.
 */
package com.mimebex.guardpatrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each test on a fresh process state: the app's singletons and the Firebase stand-ins start
 * empty, as after a cold start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Keyed by the activity object so that leave(Activity...) can find the controller driving its
     * lifecycle; it is static, hence emptied before every test.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void freshProcess() throws Exception {
        controllers.clear();
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and every test fails in setup. Nulling it makes the next getInstance build a new object.
        for (Class<?> c : new Class<?>[]{SessionManager.class, ContactIdReporter.class, AppDatabase.class,
                FirebaseDatabase.class, FirebaseAuth.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() throws Exception {
        // freshProcess only drops the reference, so the database a test opened is closed here. If
        // the test never touched AppDatabase the field is null and nothing is closed.
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        AppDatabase db = (AppDatabase) f.get(null);
        if (db != null) db.close();
    }

    static void idle() {
        // Runs every task already queued on the main looper, so posted work and listener callbacks
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static DatabaseReference company(String custID) {
        return FirebasePathHelper.getCompanyRef(custID);
    }

    /** Creates an account, maps it to the company and stores its profile; leaves nobody signed in. */
    static String addUser(String custID, String name, String email, String role) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The uid is read right after this call, so account creation must sign the new user in
        // before returning. signOut then clears it, so each test chooses who is signed in.
        auth.createUserWithEmailAndPassword(email, "secret123");
        String uid = auth.getUid();
        auth.signOut();
        FirebasePathHelper.getUserMappingRef().child(uid).child("custID").setValue(custID);
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("email", email);
        user.put("role", role);
        // updateChildren merges these three fields instead of replacing the profile, so fields
        // that tests set before or after are kept.
        FirebasePathHelper.getUsersRef(custID).child(uid).updateChildren(user);
        return uid;
    }

    /** Signs the user in and stores the session, as LoginActivity does. */
    static void signIn(String email, String custID, String role) {
        // Uses the same fixed password that addUser gave the account, so only users made by
        // addUser can sign in here.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123");
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setSession(custID, role);
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Leaves screens started by start() for good, as Back does; see leave(controllers). */
    static void leave(Activity... screens) {
        ActivityController<?>[] started = new ActivityController<?>[screens.length];
        // An activity not started by start() maps to null, and the loop below then throws a
        // NullPointerException on pause().
        for (int i = 0; i < screens.length; i++) started[i] = controllers.remove(screens[i]);
        leave(started);
    }

    /** Destroys the screens, then checks that none of their database listeners stays attached. */
    static void leave(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        idle();
        for (ActivityController<?> screen : screens) assertEquals(0, listenersOf(screen.get().getClass()));
    }

    /** How many listeners declared in owner are still attached to the database stand-in. */
    static int listenersOf(Class<?> owner) {
        try {
            Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            int count = 0;
            for (Object r : (List<?>) registrations.get(FirebaseDatabase.getInstance())) {
                Field listener = r.getClass().getDeclaredField("listener");
                listener.setAccessible(true);
                // Counts listeners whose class name begins with the owner's name plus $, such as
                // its anonymous and inner classes. A listener that is the owner class itself is
                // not counted.
                if (listener.get(r).getClass().getName().startsWith(owner.getName() + "$")) count++;
            }
            return count;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need no checked exception
            // and the test fails.
            throw new AssertionError(e);
        }
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
