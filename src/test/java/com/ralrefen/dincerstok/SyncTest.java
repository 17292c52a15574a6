/*
 * Checks the quick sync of the local product cache that is started from the welcome screen's menu.
 * The first sync fills the cache. Two server-side edits made through backOffice must then come
 * down as exactly two changes. A third sync must report nothing new. Progress is read from text
 * anywhere in the window through find's regex walk, and the cache is read through a
 * BarcodeDatabase opened on the same activity.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.awaitUi;
import static com.ralrefen.dincerstok.TestUtil.resetNetworkManager;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Welcome's quick sync of the product cache: everything the first time, then changes and deletions. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    // this test's own products in the stand-in's seed: it deletes one and renames the other
    private static final String DELETED = "8690000000233";
    /**
     * DELETED and CHANGED are each touched by only one edit in this test, so the expected count of
     * 2 stays exact.
     */
    private static final String CHANGED = "8690000000240";

    @Before
    public void freshNetworkManager() throws Exception {
        resetNetworkManager();
    }

    @Test
    public void quickSyncBringsAllProductsThenOnlyChangesAndDeletions() throws Exception {
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View root = welcome.getWindow().getDecorView();
        BarcodeDatabase db = new BarcodeDatabase(welcome);

        shadowOf(welcome).clickMenuItem(R.id.action_sync);
        // The count is matched with \d+ because a first sync brings every product, and that number
        // depends on the whole seed.
        awaitText(root, "✅ \\d+ değişiklik güncellendi!");
        assertNotNull(db.getExactMatch(DELETED));
        // A product already deleted on the server before the first sync must never reach the
        // cache.
        assertNull(db.getExactMatch("8690000000257")); // deleted on the server before any sync

        // Between two syncs, one product is flagged deleted and another is renamed; the next sync
        // must report exactly these two.
        backOffice("{\"barkod\":\"" + DELETED + "\",\"is_deleted\":1}");
        backOffice("{\"barkod\":\"" + CHANGED + "\",\"sku_tanimi\":\"SENKRON DEĞİŞTİ ÜRÜN\"}");
        // The force-sync item asks for confirmation, so its dialog's positive button is pressed
        // before the wait.
        shadowOf(welcome).clickMenuItem(R.id.action_force_sync);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(root, "✅ 2 değişiklik güncellendi!");
        assertNull(db.getExactMatch(DELETED));
        assertEquals("SENKRON DEĞİŞTİ ÜRÜN", db.getExactMatch(CHANGED).getSkuTanimi());

        // With no server edits since the last sync, a plain sync reports that all data is current,
        // and the profile dialog then shows zero changes fetched.
        shadowOf(welcome).clickMenuItem(R.id.action_sync);
        awaitText(root, "✅ Tüm veriler güncel!");
        shadowOf(welcome).clickMenuItem(R.id.action_profile);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Getirilen değişiklik: 0"));
        db.close();
    }

    /** The stand-in's back office changes a product, as an office user would between two syncs. */
    private static void backOffice(String json) throws Exception {
        // Posts the JSON body to the sync API's product endpoint. Any status other than 200 fails
        // the test immediately.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://warehouse.example/api/sync_api.php?endpoint=product").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the output stream, so the whole body is written before
        // getResponseCode reads the reply.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    static void awaitText(View root, String regex) {
        // awaitUi repeats the test, and each try walks the whole view tree again, so text that
        // appears later is still found.
        awaitUi(() -> find(root, regex) != null);
    }

    static TextView find(View view, String regex) {
        // String.matches needs the whole text to match, so a pattern such as "✅ 2 değişiklik
        // güncellendi!" will not match a longer message that contains it.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches(regex)) return (TextView) view;
        // Depth-first search: the view itself is tested first, then each child in index order, and
        // the first match found is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), regex);
                if (found != null) return found;
            }
        }
        // Returned when nothing matches, and directly for a view that is neither a matching
        // TextView nor a ViewGroup.
        return null;
    }
}
