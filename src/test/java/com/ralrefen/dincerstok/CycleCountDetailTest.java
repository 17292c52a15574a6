/*
 * Counts the items of a cycle-count session and completes it, reusing CycleCountTest's helpers.
 * newSession selects every stock row of the given SKUs and starts a session; count taps a row,
 * fills the quantity and a fixed note in the sheet, saves, and waits for the save and the work it
 * posted. The tests check the error for an empty quantity and the difference shown as counted
 * minus system quantity. They also check that counts persist on a new screen, that a recount
 * reuses the stored values without counting twice, and that a completed session opens read-only.
 * One test binds the adapter directly for an item with no system quantity.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.CycleCountTest.list;
import static com.ralrefen.dincerstok.CycleCountTest.newSession;
import static com.ralrefen.dincerstok.CycleCountTest.root;
import static com.ralrefen.dincerstok.CycleCountTest.settle;
import static com.ralrefen.dincerstok.CycleCountTest.settleNetwork;
import static com.ralrefen.dincerstok.CycleCountTest.text;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Counting a session's items and completing it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CycleCountDetailTest {

    /** Taps item row position, types the count in the sheet and saves; returns the sheet. */
    private static Dialog count(CycleCountDetailActivity d, int position, String quantity) {
        // The position is an adapter position; the row must already be laid out, otherwise
        // findViewHolderForAdapterPosition returns null.
        list(d).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The note is always "raf arkası", so a later recount can check that it comes back.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.et_sayim_miktari)).setText(quantity);
        ((TextView) sheet.findViewById(R.id.et_note)).setText("raf arkası");
        sheet.findViewById(R.id.btn_save).performClick();
        // Waits until the save is no longer in progress; settle then runs what the save posted,
        // such as closing the sheet.
        await(() -> d.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        settle();
        return sheet;
    }

    private static MenuItem completeItem(CycleCountDetailActivity d) {
        // Reads the complete action from the toolbar menu, so its visibility can be checked after
        // completion.
        return ((Toolbar) d.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_complete_report);
    }

    @Test
    public void countingAnItemStoresItAndUpdatesTheRow() {
        // SKU0005: 186 ADET at K3-06-2; SKU0006: 23 ADET
        CycleCountDetailActivity d = newSession("SKU0005 SKU0006", "Sayım girişi");
        // The session name entered at start becomes the action bar title.
        assertEquals("Sayım girişi", d.getSupportActionBar().getTitle().toString());
        assertEquals("0/2 ürün sayıldı", text(d, R.id.tv_progress));

        // An empty quantity only sets an error on the field; the progress stays at 0/2.
        Dialog sheet = count(d, 0, "");
        assertEquals("Sayım miktarı girin", ((TextView) sheet.findViewById(R.id.et_sayim_miktari)).getError());
        assertEquals("0/2 ürün sayıldı", text(d, R.id.tv_progress));

        sheet = count(d, 0, "180");
        assertFalse(sheet.isShowing());
        assertEquals("1/2 ürün sayıldı", text(d, R.id.tv_progress));
        View row = list(d).findViewHolderForAdapterPosition(0).itemView;
        assertNotNull(findText(row, "180 ADET"));
        TextView fark = row.findViewById(R.id.tv_fark);
        // 180 counted minus 186 in the system gives -6, shown in #F44336.
        assertEquals("-6", fark.getText().toString());
        assertEquals(Color.parseColor("#F44336"), fark.getCurrentTextColor());

        // the count is in the store: a new screen for the session shows it
        CycleCountDetailActivity again = Robolectric.buildActivity(CycleCountDetailActivity.class, d.getIntent())
                .setup().get();
        // The same intent opens the same session, and its progress 1/2 comes from the store, not
        // from the earlier screen.
        await(() -> text(again, R.id.tv_progress).equals("1/2 ürün sayıldı"));
        assertNotNull(findText(list(again), "180 ADET"));
    }

    @Test
    public void anItemWithoutASystemQuantityShowsADash() {
        // Only the SKU and unit are set, so the system quantity is left unset.
        CycleCountItem item = new CycleCountItem();
        item.setSkuKodu("SKU0001");
        item.setBirim("ADET");
        // The click listener does nothing, because only binding is tested here.
        CountItemsAdapter adapter = new CountItemsAdapter(Collections.singletonList(item), (i, p) -> { });
        // The row is inflated into a FrameLayout with a context that carries the app theme.
        CountItemsAdapter.ViewHolder row = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        adapter.onBindViewHolder(row, 0);
        // An unset system quantity shows "-" instead of a number.
        assertEquals("-", ((TextView) row.itemView.findViewById(R.id.tv_sistem_miktari)).getText().toString());
    }

    @Test
    public void countingTheLastItemAndCompletingShowInTheSessionsList() {
        CycleCountDetailActivity d = newSession("SKU0006 SKU0007", "Tamamlanan sayım");
        count(d, 0, "25");
        // The second row is counted, so both items are counted before the recount below.
        count(d, 1, "3");
        list(d).findViewHolderForAdapterPosition(0).itemView.performClick(); // a recount starts from the stored count and note
        Dialog recount = ShadowDialog.getLatestDialog();
        assertEquals("25", ((TextView) recount.findViewById(R.id.et_sayim_miktari)).getText().toString());
        assertEquals("raf arkası", ((TextView) recount.findViewById(R.id.et_note)).getText().toString());
        recount.dismiss();
        count(d, 0, "24"); // a recount does not count the item twice
        assertEquals("2/2 ürün sayıldı", text(d, R.id.tv_progress));
        // 24 counted against SKU0006's 23 gives +1; the difference is written with a sign.
        assertEquals("+1", ((TextView) list(d).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_fark)).getText().toString());

        // Completion needs the menu action and then the positive button of the confirmation; the
        // toast marks the end.
        shadowOf(d).clickMenuItem(R.id.action_complete_report);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Sayım tamamlandı".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // After completion, the complete action is hidden.
        assertFalse(completeItem(d).isVisible());

        CycleCountSessionsActivity s = Robolectric.buildActivity(CycleCountSessionsActivity.class).setup().get();
        await(() -> findText(root(s), "Tamamlanan sayım") != null);
        // Lets a further load still on its way arrive before the status chip is tapped.
        settleNetwork();
        s.findViewById(R.id.chip_tamamlandi).performClick();
        await(() -> s.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        View card = clickable(list(s), "Tamamlanan sayım");
        assertNotNull(findText(card, "2/2 ürün sayıldı"));
        // 2 of 2 items counted gives "100%".
        assertNotNull(findText(card, "100%"));

        // a completed session opens read-only
        card.performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        // A completed session's card passes status "tamamlandi" to the detail screen.
        assertEquals("tamamlandi", next.getStringExtra("status"));
        CycleCountDetailActivity done = Robolectric.buildActivity(CycleCountDetailActivity.class, next).setup().get();
        await(() -> text(done, R.id.tv_progress).equals("2/2 ürün sayıldı"));
        // Keeps the latest dialog; tapping a row of a read-only session must open no new one, so
        // it stays the same object.
        Dialog last = ShadowDialog.getLatestDialog();
        list(done).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(completeItem(done).isVisible());
    }
}
