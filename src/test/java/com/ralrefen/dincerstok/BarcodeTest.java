/*
 * Drives the barcode screen end to end under Robolectric. openFromMenu signs in, taps the menu
 * entry on the welcome screen and passes the started intent to open. open returns only after the
 * first sync has finished, so every test starts with a filled cache. type sets the search field
 * and moves the main looper clock forward so delayed search work runs. openedItem checks that the
 * detail screen was started and returns the item it was given. The tests cover search by words,
 * case matching in any locale, highlighting, scanning, recents and favourites, and a forced full
 * sync that must rebuild the local cache.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.awaitUi;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** "Barkod Tara": the cache sync on opening, search as you type, recent searches, favourites, scan, full sync. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * Runs before every test, so each test starts with a freshly reset network manager.
     */
    @Before
    public void freshNetworkManager() throws Exception {
        TestUtil.resetNetworkManager();
    }

    /** Opens the module from the menu, as a user does, and waits for its first sync. */
    static BarcodeActivity openFromMenu() {
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        // Waits until all nine menu entries are built, because clicking sooner might not find
        // "Barkod Tara" yet.
        await(() -> menu.getChildCount() == 9);
        clickable(menu, "Barkod Tara").performClick();
        // Under Robolectric a started activity is only recorded as an intent, so the barcode
        // activity is built from that intent here.
        return open(shadowOf(welcome).getNextStartedActivity());
    }

    static BarcodeActivity open(Intent intent) {
        BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class, intent).setup().get();
        View progress = activity.findViewById(R.id.progress_section);
        TextView lastUpdate = activity.findViewById(R.id.tv_last_update);
        // Returns only when the progress section is gone and the last-update label starts with
        // "Son senkronizasyon", which means the opening sync has finished.
        await(() -> progress.getVisibility() == View.GONE && lastUpdate.getText().toString().startsWith("Son senkronizasyon"));
        return activity;
    }

    /** Taps the camera button and hands back what the zxing scanner would read. */
    static void scan(BarcodeActivity activity, String code) {
        // Grants CAMERA before the click, so the click is not held up by a permission request and
        // the next started activity is the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_scan_barcode).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        // Returns the extras a zxing scan result carries; receiveResult passes them to the
        // activity's result handling as if the scanner had finished.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    private static void type(BarcodeActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.et_search)).setText(text);
        // Moves the looper clock 400 ms forward, so work posted with a delay of up to that long
        // after typing, such as the search, runs before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static BarcodeItem openedItem(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails unless the detail screen was started; the item travels in the "barcode_item"
        // parcelable extra.
        assertEquals(BarcodeDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("barcode_item");
    }

    @Test
    public void searchAsYouTypeOpensTheDetailAndKeepsRecentsAndFavourites() {
        BarcodeActivity activity = openFromMenu();
        TextView title = activity.findViewById(R.id.tv_results_title);
        View results = activity.findViewById(R.id.recycler_search_results);
        View list = activity.findViewById(R.id.recycler_view);
        // With an empty search field, the title first shows the recent searches.
        await(() -> "Son Aramalar".contentEquals(title.getText()));

        type(activity, "yağlı süt"); // every word must match
        // Both words must appear in a name, so the title counts 2 matches and the whole-milk item
        // must be among the rows.
        awaitUi(() -> "Arama Sonuçları (2)".contentEquals(title.getText()) && findText(results, "TAM YAĞLI SÜT 1L") != null);
        clickable(results, "TAM YAĞLI SÜT 1L").performClick();
        assertEquals("8690000000011", openedItem(activity).getBarkod());

        type(activity, "");
        // Clearing the search brings back the recents list, which now holds the item that was just
        // opened.
        awaitUi(() -> "Son Aramalar".contentEquals(title.getText()) && findText(list, "TAM YAĞLI SÜT 1L") != null);
        // findViewById returns the first favourite button in the list; the toast confirms the
        // addition and the favourites menu must then list the item.
        list.findViewById(R.id.btn_favorite).performClick();
        assertEquals("✅ Favoriye eklendi", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        awaitUi(() -> "Favoriler".contentEquals(title.getText()) && findText(list, "TAM YAĞLI SÜT 1L") != null);
    }

    @Test
    public void searchFindsIAndİInAnyLocaleAndHighlightsAfterAnİ() {
        BarcodeActivity activity = openFromMenu();
        // Writes an item straight into the cache, so search can find it without a sync; the handle
        // is closed at once.
        BarcodeDatabase db = new BarcodeDatabase(activity);
        db.cacheItemsBatch(Collections.singletonList(new BarcodeItem("8690000000998", "999998", "LIPTON SARI ETİKET")));
        db.close();
        TextView title = activity.findViewById(R.id.tv_results_title);
        View results = activity.findViewById(R.id.recycler_search_results);
        Locale locale = Locale.getDefault();
        try {
            // Under a Turkish default, a locale-sensitive case change of "lipton" would not equal
            // "LIPTON", yet the search must still match.
            Locale.setDefault(new Locale("tr", "TR")); // where i upper-cases to İ
            type(activity, "lipton");
            awaitUi(() -> "Arama Sonuçları (1)".contentEquals(title.getText()) && findText(results, "LIPTON SARI ETİKET") != null);
            type(activity, "beyaz peynir");
            // This is the reverse case: the query has a plain i and the stored name has İ, and
            // there must still be exactly one result.
            awaitUi(() -> "Arama Sonuçları (1)".contentEquals(title.getText()) && findText(results, "BEYAZ PEYNİR 500G") != null);
        } finally {
            // Restores the previous default locale, so later code and tests do not run in Turkish.
            Locale.setDefault(locale);
        }
        type(activity, "peynir 500g"); // outside Turkish İ lower-cases to two characters
        // Java lower-cases "İ" outside Turkish to "i" plus a combining dot. Positions in a
        // lower-cased copy would then drift by one after the İ, but the highlight must still cover
        // exactly "PEYNİR 500G".
        awaitUi(() -> "PEYNİR 500G".equals(marked(findText(results, "BEYAZ PEYNİR 500G"))));
    }

    /** The text under the first highlight of a search result's text view (null if none). */
    private static String marked(View view) {
        // Returns null while the result row is not shown yet, so awaitUi keeps polling instead of
        // failing.
        if (view == null) return null;
        Spanned text = (Spanned) ((TextView) view).getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Only the first BackgroundColorSpan is read; its start and end bound the returned text.
        return marks.length == 0 ? null : text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString();
    }

    @Test
    public void aScannedCodeOpensItsProductAndAnUnknownCodeSaysSo() {
        BarcodeActivity activity = openFromMenu();
        // A code that is in the cache opens the detail screen with the matching item.
        scan(activity, "8690000000066");
        assertEquals("BEYAZ PEYNİR 500G", openedItem(activity).getSkuTanimi());

        // This code is not among the synced items, so the screen shows a toast with the code and
        // starts no activity.
        scan(activity, "8690000000998");
        assertEquals("Ürün bulunamadı: 8690000000998", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fullSyncFromTheMenuWipesTheCacheAndDownloadsEverythingAgain() {
        BarcodeActivity first = openFromMenu(); // a normal sync first: the next one would bring changes only
        BarcodeDatabase db = new BarcodeDatabase(first);
        // Adds a row that the full sync must remove and deletes one it must bring back. Only a
        // wipe followed by a full download satisfies both checks at the end.
        db.cacheItemsBatch(Collections.singletonList(new BarcodeItem("0000000000017", "999999", "SUNUCUDA YOK")));
        db.deleteItemsBatch(Collections.singletonList("8690000000011"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome).clickMenuItem(R.id.action_force_sync);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the dialog that follows the neutral choice appear before latestDialog is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        // The welcome screen passes force_sync=true, and open then starts the barcode screen with
        // that intent.
        assertTrue(intent.getBooleanExtra("force_sync", false));

        open(intent);
        // The handle opened before the sync reads the rebuilt cache: the added row is gone and the
        // deleted one is back.
        assertNull(db.getExactMatch("0000000000017"));
        assertNotNull(db.getExactMatch("8690000000011"));
        db.close();
    }
}
