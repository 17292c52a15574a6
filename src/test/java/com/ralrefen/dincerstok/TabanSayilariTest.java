/*
 * Tests the base-count screen. It looks a product up by text search, by a picked suggestion or by
 * a camera scan, shows the product's base count, and lets the user send a first value or a
 * suggested change. Each product is placed in the local cache with cache before the screen opens,
 * so the search can find it; the count and its update info are not among the cached fields. The
 * helpers share the screen field set by open or by the module test. report, confirmSuccess and
 * assertNoSuggestionsFollow run the main looper so that dialogs and delayed suggestion queries
 * settle before anything is checked.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/** Base counts: look-up by search, suggestion and scan, first report, change suggestion, dialog checks. */
@RunWith(RobolectricTestRunner.class)
public class TabanSayilariTest {
    /**
     * Set by open or by the module test; every helper below reads it, so one of those must run
     * first.
     */
    private TabanSayilariActivity screen;

    @Before
    public void setUp() {
        // Every test starts with user 1 signed in.
        signIn(1);
    }

    /** Puts a product into the local cache, as the data sync does. */
    private static void cache(String barkod, String sku, String tanim) throws Exception {
        // Writes one product as a single-item batch, then closes the database again so the
        // screen's own access is not held open by the test.
        BarcodeDatabase db = new BarcodeDatabase(RuntimeEnvironment.getApplication());
        db.cacheItemsBatch(Collections.singletonList(new BarcodeItem(new JSONObject()
                .put("barkod", barkod).put("sku_kodu", sku).put("sku_tanimi", tanim))));
        db.close();
    }

    private void open() {
        screen = Robolectric.buildActivity(TabanSayilariActivity.class).setup().get();
    }

    private String text(int id) {
        // Reads through the decor view, so an id anywhere in the activity's window is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void search(String query) {
        ((TextView) screen.findViewById(R.id.et_search)).setText(query);
        screen.findViewById(R.id.btn_search).performClick();
    }

    private void awaitResult() {
        // The result container becomes visible once a look-up has finished, whether or not the
        // product has a base count.
        await(() -> screen.findViewById(R.id.result_container).getVisibility() == View.VISIBLE);
    }

    private void awaitSnackbar(String message) {
        // A snackbar is found by its text anywhere in the window, and the wait lasts until it is
        // shown.
        await(() -> findText(screen.getWindow().getDecorView(), message) != null);
    }

    /** Lets the debounce time pass and any suggestion query finish; the list must stay hidden. */
    private void assertNoSuggestionsFollow() throws InterruptedException {
        // 600 ms of looper time lets the debounce delay pass. After that, 25 rounds of a 20 ms
        // real sleep followed by an idle give a background query about half a second to post its
        // result before the list's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, screen.findViewById(R.id.rv_search_suggestions).getVisibility());
    }

    /** Opens the report dialog, types a value and presses "Gönder"; returns the dialog. */
    private AlertDialog report(String value) {
        screen.findViewById(R.id.btn_report_base_sayisi).performClick();
        // Idling lets the dialog opened by the click exist before latestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.et_taban_sayisi)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the send lets validation errors or the request start before the caller
        // inspects the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Waits for the success dialog, checks its message and confirms it. */
    private void confirmSuccess(AlertDialog reportDialog, String message) {
        // Success is a new dialog. Waiting until the latest dialog is no longer the report dialog
        // keeps the message from being read off the wrong one.
        await(() -> latestDialog() != reportDialog);
        AlertDialog done = (AlertDialog) latestDialog();
        assertEquals(message, text(done.getWindow().getDecorView(), android.R.id.message));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once success is confirmed, the screen returns to its empty state, so the next search
        // starts from scratch.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void theModuleLooksUpABarcodeWithAValue() throws Exception {
        cache("8690000000011", "TS-0011", "Makarna 500 g");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        // Nine entries mean the module list has loaded, and with it the base-count entry.
        await(() -> menu.getChildCount() == 9);
        clickable(menu, "Taban Sayıları").performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The screen is built from the menu's intent, so it opens exactly as the menu starts it.
        screen = Robolectric.buildActivity(TabanSayilariActivity.class, next).setup().get();

        search("8690000000011");
        awaitResult();
        assertEquals("TS-0011", text(R.id.tv_sku_kodu));
        // The cached product has no count field, so the value 24 and the update line must come
        // from the look-up.
        assertEquals("24", text(R.id.tv_taban_sayisi));
        assertEquals("Son güncelleme: 05.01.2026 14:30", text(R.id.tv_update_info));
        // For a product that already has a value, the report button offers a change suggestion.
        assertEquals("Taban Sayısı Öner", text(R.id.btn_report_base_sayisi));
    }

    @Test
    public void theSearchButtonNeedsTextAKnownProductAndFindsTheBestHit() throws Exception {
        cache("8690000000028", "TS-0028", "Bulgur Pilavlik 1 kg");
        open();
        // An empty query is refused before any look-up. An unknown word then gives the not-found
        // snackbar.
        search("");
        awaitSnackbar("Lütfen arama terimi giriniz");
        search("mercimek");
        awaitSnackbar("Ürün bulunamadı");

        // Part of the description is enough to find the product. Because it has no base count, the
        // count card is hidden and the no-data message shows instead.
        search("pilavlik");
        awaitResult();
        assertEquals("8690000000028", text(R.id.tv_barkod));
        assertEquals(View.GONE, screen.findViewById(R.id.taban_sayisi_card).getVisibility());
        assertTrue(text(R.id.tv_no_data_message).startsWith("Bu ürün için taban sayısı bilgisi henüz girilmemiş."));
    }

    @Test
    public void typingSuggestsProductsAndAPickLooksItUp() throws Exception {
        cache("8690000000066", "TS-0066", "Nohut 1 kg");
        open();
        ((TextView) screen.findViewById(R.id.et_search)).setText("T");
        // A single character must not start a suggestion query.
        assertNoSuggestionsFollow();
        ((TextView) screen.findViewById(R.id.et_search)).setText("TS-00");
        // After "TS-00" the 500 ms debounce passes, and the query matches the cached SKU
        // "TS-0066".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View list = screen.findViewById(R.id.rv_search_suggestions);
        await(() -> clickable(list, "Barkod: 8690000000066") != null);

        // Picking a suggestion runs the same look-up as a search, and the list must close
        // afterwards.
        clickable(list, "Barkod: 8690000000066").performClick();
        awaitResult();
        assertEquals("6", text(R.id.tv_taban_sayisi));
        assertNoSuggestionsFollow();
    }

    @Test
    public void aScannedBarcodeWithoutAValueIsLookedUp() throws Exception {
        cache("8690000000073", "TS-0073", "Kuru Fasulye 1 kg");
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btn_camera).performClick();
        // The button starts the scanner's SCAN action for a result. The test then hands back a
        // result whose extras carry the barcode and its format.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent(scan.getAction())
                .putExtra("SCAN_RESULT", "8690000000073").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        awaitResult();
        // The scanned code is copied into the search field. Filling the field this way must not
        // open the suggestion list.
        assertEquals("8690000000073", text(R.id.et_search));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_container).getVisibility());
        assertNoSuggestionsFollow();
    }

    @Test
    public void aFirstReportBecomesTheValue() throws Exception {
        cache("8690000000035", "TS-0035", "Pirinç 2 kg");
        open();
        search("8690000000035");
        awaitResult();
        // The product has no value yet, so the dialog is titled as a first report, and sending 30
        // stores it.
        AlertDialog dialog = report("30");
        assertEquals("Taban Sayısı Bildirimi", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_title));
        confirmSuccess(dialog, "8690000000035 barkodu için taban sayısı 30 olarak kaydedildi");

        // A second search shows the stored value, proving the report took effect.
        search("8690000000035");
        awaitResult();
        assertEquals("30", text(R.id.tv_taban_sayisi));
    }

    @Test
    public void aSuggestedChangeReplacesTheValue() throws Exception {
        cache("8690000000042", "TS-0042", "Un 5 kg");
        open();
        search("8690000000042");
        awaitResult();
        // The dialog shows the current value 48. The success message then gives the old and the
        // new value.
        AlertDialog dialog = report("60");
        View view = dialog.getWindow().getDecorView();
        assertEquals("Taban Sayısı Değişiklik Önerisi", text(view, R.id.tv_dialog_title));
        assertEquals("48", text(view, R.id.tv_current_value));
        confirmSuccess(dialog, "8690000000042 barkodunun taban sayısı 48 → 60 olarak güncellendi");

        search("8690000000042");
        awaitResult();
        assertEquals("60", text(R.id.tv_taban_sayisi));
    }

    @Test
    public void theDialogWantsAWholeNumberAboveZeroThatDiffersFromTheCurrentOne() throws Exception {
        cache("8690000000059", "TS-0059", "Şeker 1 kg");
        open();
        search("8690000000059");
        awaitResult();
        // Each case goes through the dialog: zero is below the minimum, the eleven-digit entry
        // gets the invalid-number error, and 12 is refused because it equals the current value.
        String[][] cases = {{"0", "Taban sayısı 0'dan büyük olmalı"},
                {"99999999999", "Geçerli bir sayı girin"},
                {"12", "Yeni değer mevcut değerden farklı olmalı (12)"}};
        for (String[] c : cases) {
            AlertDialog dialog = report(c[0]);
            // A refused value keeps the dialog open and puts the error on the input field.
            assertTrue(dialog.isShowing());
            assertEquals(c[1], ((TextView) dialog.findViewById(R.id.et_taban_sayisi)).getError().toString());
            // Dismissed here so the next case opens a fresh dialog.
            dialog.dismiss();
        }
    }
}
