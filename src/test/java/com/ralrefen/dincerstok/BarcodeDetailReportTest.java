/*
 * Checks that the product detail screen shows the report difference for a barcode entered in a
 * report. The test creates a report with one row through ReportDetailTest's helpers, opens the
 * detail for that barcode and waits for the signed difference. It then edits the row twice: a
 * non-numeric stock value is refused with no change, and a valid actual count updates the
 * difference. Finally it reopens the report and finds the edit in the row's history.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.ReportDetailTest.addItem;
import static com.ralrefen.dincerstok.ReportDetailTest.latestDialog;
import static com.ralrefen.dincerstok.ReportDetailTest.openNewReport;
import static com.ralrefen.dincerstok.ReportDetailTest.press;
import static com.ralrefen.dincerstok.ReportDetailTest.row;
import static com.ralrefen.dincerstok.ReportDetailTest.type;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** BarcodeDetailActivity's report difference for the product's barcode, and editing that row with history. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDetailReportTest {

    @Test
    public void theProductShowsItsReportDifferenceAndEditingItWritesHistory() {
        // nanoTime in the report name and barcode keeps each run's data distinct from earlier
        // runs.
        ReportDetailActivity report = openNewReport("Rapor_B" + System.nanoTime());
        // "866" plus nanoTime mod 10^10 gives a barcode of at most 13 digits.
        String barkod = "866" + System.nanoTime() % 10000000000L;
        // Stock 10 and actual 7 give the expected difference 7 − 10 = −3.
        addItem(report, barkod, 10, 7);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeDetailActivity.class)
                .putExtra("barcode_item", new BarcodeItem(barkod, "SKU-B1", "Test Bulgur 1 kg"));
        BarcodeDetailActivity detail = Robolectric.buildActivity(BarcodeDetailActivity.class, intent).setup().get();
        TextView rapor = detail.findViewById(R.id.detail_rapor);
        // The difference loads asynchronously, so the test waits for it instead of reading it at
        // once.
        await(() -> "-3".equals(rapor.getText().toString()));

        View icon = detail.findViewById(R.id.til_detail_rapor)
                .findViewById(com.google.android.material.R.id.text_input_end_icon);
        icon.performClick();
        AlertDialog edit = latestDialog();
        assertEquals("Mevcut: Stok=10, Fiili=7, Fark=-3",
                ((TextView) edit.findViewById(R.id.tv_current_values)).getText().toString());
        type(edit, R.id.et_stok, "-"); // not a number: refused, nothing sent
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stok ve Fiili alanları zorunludur", ShadowToast.getTextOfLatestToast());
        // After the refused edit the shown difference is still unchanged.
        assertEquals("-3", rapor.getText().toString());
        icon.performClick();
        edit = latestDialog();
        // Setting et_kalan to 12 with stock still 10 gives 12 − 10 = 2, shown on the detail screen
        // with an explicit plus sign.
        type(edit, R.id.et_kalan, 12);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        await(() -> "+2".equals(rapor.getText().toString()));
        assertEquals("✅ Rapor güncellendi", ShadowToast.getTextOfLatestToast());

        // Rebuilding the report from its original intent reloads its rows, so the history checked
        // next is what was saved.
        ReportDetailActivity reopened = Robolectric.buildActivity(ReportDetailActivity.class, report.getIntent())
                .setup().get();
        await(() -> row(reopened, barkod) != null);
        // Tapping the row opens its dialog, whose neutral button leads to the history.
        row(reopened, barkod).performClick();
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL); // "Geçmiş"
        // The history entry lists before and after values for all three fields; the difference
        // appears unsigned ("2") here, unlike the detail screen's "+2".
        await(() -> latestDialog().findViewById(R.id.recycler_history) != null && findText(latestDialog()
                .findViewById(R.id.recycler_history), "Stok: 10 → 10, Fiili: 7 → 12, Fark: -3 → 2") != null);
        // The entry also names the user who made the change.
        assertNotNull(findText(latestDialog().findViewById(R.id.recycler_history), "👤 Ahmet Yılmaz"));
    }
}
