package com.ralrefen.dincerstok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Test helpers: the session a sign-in leaves, waiting for the stand-in's answers, finding views. */
final class TestUtil {
    private TestUtil() {
    }

    /** Stores the session of seeded user 1 (Merkez Depo), as LoginActivity does after signing in. */
    static SharedPreferences signIn(int userId) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DepoYonetimPrefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("user_id", userId).putString("user_name", "Ahmet Yılmaz")
                .putString("user_sicil", "1001").putString("sicil_no", "1001")
                .putString("user_role", "Depo Sorumlusu").putInt("warehouse_id", 1)
                .putString("warehouse_name", "Merkez Depo").commit();
        return prefs;
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 15 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Like await, but moves the looper's clock too: Snackbars animate, lists lay out in frames. */
    static void awaitUi(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * NetworkManager is a singleton holding the application context it was first made with; in a real
     * process there is one application, but Robolectric makes a new one (with new prefs and databases)
     * for every test, so a test that syncs starts with a fresh instance.
     */
    static void resetNetworkManager() throws Exception {
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The newest dialog other than WelcomeActivity's update offer: the menu's update check shows
     * "Güncelleme Mevcut" once the looper's clock is 5 s past the menu, over whatever screen a test has
     * opened from it since, so the latest dialog is not always the one the test opened.
     */
    static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView title = shown.get(i).findViewById(androidx.appcompat.R.id.alertTitle);
            if (title == null || !"Güncelleme Mevcut".contentEquals(title.getText())) return shown.get(i);
        }
        return null;
    }

    /** The Volley dispatcher threads alive now (each request queue runs one cache and four network ones). */
    static Set<Thread> volleyThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CacheDispatcher || thread instanceof NetworkDispatcher) threads.add(thread);
        }
        return threads;
    }

    /** Fails unless every dispatcher thread started since before ends within 5 s: its queue was stopped. */
    static void assertQueuesStopped(Set<Thread> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Set<Thread> started = volleyThreads();
        started.removeAll(before);
        for (Thread thread : started) thread.join(Math.max(1, end - System.currentTimeMillis()));
        started.removeIf(thread -> !thread.isAlive());
        assertEquals("request queue threads still running", 0, started.size());
    }

    /** The first visible view under root whose text is exactly text (null if none). */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable ancestor (or the view itself) of the view showing text. */
    static View clickable(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }
}
