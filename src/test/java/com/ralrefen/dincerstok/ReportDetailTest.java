/*
 * Drives the report detail screen through its dialogs and row views against the test server. Each
 * test first creates a fresh report through ReportsActivity and opens the detail screen from the
 * intent that creation starts. Items are added through the add dialog, and the test waits until
 * their row appears. Edits, history, single and multi-select deletes, and menu refresh are then
 * checked on the visible rows. One test skips the server and binds the adapter directly.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The report detail screen: add, edit with history, delete and multi-select delete, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailTest {

    /** Creates a report as a user does and opens the detail screen with the intent ReportsActivity starts. */
    static ReportDetailActivity openNewReport(String name) {
        // Every test here runs as signed-in user 1.
        signIn(1);
        Intent intent = ReportsTest.createReport(name);
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class, intent).setup().get();
        // The action bar title comes from the report name carried in the intent.
        assertEquals(name, detail.getSupportActionBar().getTitle());
        ((RecyclerView) detail.findViewById(R.id.recycler_report_items)).setItemAnimator(null);
        // A new report has no items, so the empty state becoming visible marks the end of its
        // first load.
        await(() -> detail.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        return detail;
    }

    static AlertDialog latestDialog() {
        // Each dialog the screen opens is fetched as the latest one shown, so a helper call must
        // come right after the click that opens it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(AlertDialog dialog, int id, Object text) {
        ((TextView) dialog.findViewById(id)).setText(String.valueOf(text));
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted before the caller goes on
        // to wait or assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds an item through the add dialog and waits for its row. */
    static void addItem(ReportDetailActivity detail, String barkod, int stok, int kalan) {
        detail.findViewById(R.id.fab_add_item).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.et_input, barkod);
        type(dialog, R.id.et_stok, stok);
        type(dialog, R.id.et_kalan, kalan);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The barcode is used as the row's title here because no cached name exists for it.
        await(() -> row(detail, barkod) != null);
    }

    static View row(ReportDetailActivity detail, String title) {
        // Returns null while no clickable view with that text is in the list; the awaits and
        // assertNull checks depend on that.
        return clickable(detail.findViewById(R.id.recycler_report_items), title);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedBarcodeIsAddedWithItsCachedNameAndQuantities() {
        ReportDetailActivity detail = openNewReport("Rapor_E" + System.nanoTime());
        // Taking nanoTime modulo 10^10 leaves at most 10 digits, giving barcodes of at most 13
        // characters that no earlier run has used.
        String barkod = "869" + System.nanoTime() % 10000000000L;
        BarcodeDatabase cache = new BarcodeDatabase(detail);
        // The barcode is put in the local cache first, so the added row is titled with the cached
        // name rather than the barcode.
        cache.cacheItemsBatch(Collections.singletonList(new BarcodeItem(barkod, "SKU-T1", "Test Zeytin 500 g")));
        cache.close();

        detail.findViewById(R.id.fab_add_item).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.btn_scan_barcode).performClick();
        // The scan button starts the zxing SCAN action for a result. Feeding a result back with
        // SCAN_RESULT fills the barcode field.
        Intent scan = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", barkod).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals(barkod, ((TextView) dialog.findViewById(R.id.et_input)).getText().toString());
        type(dialog, R.id.et_adres, "A-01-05");
        type(dialog, R.id.et_sayi, 2);
        type(dialog, R.id.et_stok, 10);
        type(dialog, R.id.et_kalan, 7);
        // Pressing Add with address A-01-05, count 2, stok 10 and kalan 7 should produce the row
        // below.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        await(() -> row(detail, "Test Zeytin 500 g") != null);
        View row = row(detail, "Test Zeytin 500 g");
        assertEquals(barkod, text(row, R.id.tv_barcode));
        // The location joins address and count with a dash: A-01-05 and 2 give A-01-05-2.
        assertEquals("A-01-05-2", text(row, R.id.tv_location));
        assertEquals("10", text(row, R.id.tv_stok_value));
        // The difference is kalan minus stok: 7 - 10 = -3, shown as "3 eksik".
        assertEquals("3 eksik", text(row, R.id.tv_fark));
        assertEquals(View.GONE, detail.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void editingAnItemUpdatesItsRowAndItsHistoryShowsTheChange() {
        ReportDetailActivity detail = openNewReport("Rapor_G" + System.nanoTime());
        String barkod = "868" + System.nanoTime() % 10000000000L;
        detail.findViewById(R.id.fab_add_item).performClick(); // an empty Stok is refused: nothing is sent
        type(latestDialog(), R.id.et_input, barkod);
        type(latestDialog(), R.id.et_kalan, 7);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // This toast is the only result; no row is added, and the real add follows.
        assertEquals("Stok ve Fiili alanları zorunludur", ShadowToast.getTextOfLatestToast());
        addItem(detail, barkod, 10, 7);

        row(detail, barkod).performClick();
        AlertDialog edit = latestDialog();
        // The edit dialog opens with the saved values; Fark = 7 - 10 = -3.
        assertEquals("Mevcut: Stok=10, Fiili=7, Fark=-3",
                ((TextView) edit.findViewById(R.id.tv_current_values)).getText().toString());
        type(edit, R.id.et_kalan, "x7"); // so is a Fiili that is not a number
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stok ve Fiili alanları zorunludur", ShadowToast.getTextOfLatestToast());

        row(detail, barkod).performClick();
        edit = latestDialog();
        type(edit, R.id.et_kalan, 12);
        // The difference field updates as kalan is typed, before saving: 12 - 10 = 2.
        assertEquals("2", ((TextView) edit.findViewById(R.id.et_fark)).getText().toString());
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // The row is re-read on every poll because a rebind may replace its view.
        await(() -> "12".equals(text(row(detail, barkod), R.id.tv_kalan_value)));
        // A positive difference of 2 is shown as "2 fazla".
        assertEquals("2 fazla", text(row(detail, barkod), R.id.tv_fark));

        row(detail, barkod).performClick();
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL); // "Geçmiş"
        // The history opens in a new dialog whose list loads from the server, so the wait covers
        // both the list and its first entry.
        await(() -> latestDialog().findViewById(R.id.recycler_history) != null
                && findText(latestDialog().findViewById(R.id.recycler_history), "Güncelleme") != null);
        View history = latestDialog().findViewById(R.id.recycler_history);
        // The update entry shows each field's value before and after the edit; the add shows as a
        // separate entry.
        assertNotNull(findText(history, "Stok: 10 → 10, Fiili: 7 → 12, Fark: -3 → 2"));
        assertNotNull(findText(history, "Ekleme"));
    }

    @Test
    public void rowsFarDownTheListSlideInWithoutAWait() throws Exception {
        // Forty items are built straight from JSON, so no server or activity is involved.
        List<ReportItem> items = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            items.add(ReportItem.fromJson(new JSONObject().put("id", i).put("rapor_id", 1).put("barkod", "869" + i)
                    .put("created_by_user_id", 1).put("created_by_name", "Ahmet Yılmaz").put("created_by_sicil", "1001")
                    .put("created_at", "2026-12-18 10:00:00").put("updated_at", "2026-12-18 10:00:00")));
        }
        // The third constructor argument is null here, and only creating and binding a row is
        // exercised.
        ReportItemAdapter adapter = new ReportItemAdapter(items, RuntimeEnvironment.getApplication(), null);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        adapter.onBindViewHolder((ReportItemAdapter.ItemViewHolder) row, 39);
        // The row bound at position 39 of 40 has an animation whose start offset is 300 ms.
        assertEquals(300, row.itemView.getAnimation().getStartOffset());
    }

    @Test
    public void deleteByRowButtonAndByMultiSelectThenRefresh() {
        ReportDetailActivity detail = openNewReport("Rapor_S" + System.nanoTime());
        // Three items share this base and differ in their last digit, so each can be found by its
        // own barcode.
        String base = "867" + System.nanoTime() % 1000000000L;
        addItem(detail, base + "3", 1, 1);
        addItem(detail, base + "2", 1, 1);
        addItem(detail, base + "1", 1, 1);

        row(detail, base + "1").findViewById(R.id.btn_delete).performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The row disappears from the list once the server confirms the delete.
        await(() -> row(detail, base + "1") == null);

        row(detail, base + "2").performLongClick(); // multi-select on, this row selected
        row(detail, base + "3").performClick(); // taps now toggle selection: on ...
        row(detail, base + "3").performClick(); // ... and off again
        // At this point only the base+2 row is selected, so the menu delete removes that row
        // alone.
        shadowOf(detail).clickMenuItem(R.id.action_delete_selected);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> row(detail, base + "2") == null);

        // A second screen for the same intent reloads from the server, showing the deletes were
        // stored there and not only removed from the list.
        ReportDetailActivity reopened = Robolectric.buildActivity(ReportDetailActivity.class, detail.getIntent())
                .setup().get(); // the stand-in agrees
        await(() -> row(reopened, base + "3") != null);
        assertNull(row(reopened, base + "2"));
        assertNull(row(reopened, base + "1"));

        addItem(reopened, base + "4", 1, 1); // another screen adds one: the menu's refresh shows it
        // The first screen has not seen the new item until its menu refresh reloads the list.
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        await(() -> row(detail, base + "4") != null);
    }
}
