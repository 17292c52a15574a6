/*
 * Provides the shared helpers for the cycle-count screens and tests stock selection and the
 * sessions list against seeded data. settle moves the main looper clock 500 ms forward, and
 * settleNetwork first sleeps so that answers from background threads arrive. openMain signs in
 * user 1 and waits for the category counts. choose taps a card, types the pick or checks its chip
 * in the sheet, and waits for the list. startCount names a session in the FAB dialog and builds
 * the detail screen from the started intent. newSession chains these, and CycleCountDetailTest
 * builds on it. The tests check totals per filter, paging and sorting, dropped stale loads, the
 * scope of select-all, pasting and session status filters.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.assertQueuesStopped;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static com.ralrefen.dincerstok.TestUtil.volleyThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Choosing stock, starting a count and the sessions list, against the stand-in (seed 40_cycle_count.sql). */
@RunWith(RobolectricTestRunner.class)
public class CycleCountTest {

    /** Runs posted work, animations and short delays. */
    static void settle() {
        // Runs tasks posted to the main looper, including those delayed by up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets answers still on their way arrive. */
    static void settleNetwork() {
        try {
            // A real sleep, because background network threads do not follow the looper clock;
            // settle then delivers the results they posted.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Wraps the interruption, so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
        settle();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static CycleCountMainActivity openMain() {
        signIn(1);
        CycleCountMainActivity a = Robolectric.buildActivity(CycleCountMainActivity.class).setup().get();
        // "3 farklı sokak" appears only after the category counts have loaded.
        await(() -> findText(root(a), "3 farklı sokak") != null);
        return a;
    }

    /** Taps a category card and waits for the stock list; for the chip sheets, checks the chip named pick. */
    static void choose(CycleCountMainActivity a, String card, String pick) {
        // Scrolls only when the card is not among the views laid out so far.
        if (findText(list(a), card) == null) {
            list(a).scrollToPosition(4); // the last cards are below the screen
            settle();
        }
        clickable(root(a), card).performClick();
        if (pick != null) {
            Dialog sheet = ShadowDialog.getLatestDialog();
            View input = sheet.findViewById(R.id.et_sku_input);
            // The SKU sheet has a text input and the other sheets have chips, so the pick is
            // either typed or its chip is checked.
            if (input != null) ((TextView) input).setText(pick);
            else ((Chip) findText(sheet.findViewById(R.id.chip_group), pick)).setChecked(true);
            sheet.findViewById(R.id.btn_apply).performClick();
        }
        // Every choice ends by waiting until the progress bar is hidden and posted work has run.
        awaitList(a);
    }

    static void awaitList(CycleCountMainActivity a) {
        await(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        settle();
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    static void home(Activity a) {
        // android.R.id.home is the up button; from the stock list it returns to the category
        // cards.
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle();
    }

    /** Start-count FAB, session name, "Başlat"; returns the detail screen the app opens. */
    static CycleCountDetailActivity startCount(CycleCountMainActivity a, String name) {
        a.findViewById(R.id.fab_start_count).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_session_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting a session is asynchronous, so this waits until an activity has been started
        // before taking its intent.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The started intent carries the session name and status "aktif".
        assertEquals(name, next.getStringExtra("session_name"));
        assertEquals("aktif", next.getStringExtra("status"));
        CycleCountDetailActivity detail = Robolectric.buildActivity(CycleCountDetailActivity.class, next).setup().get();
        // The detail screen is ready once its progress text is no longer empty.
        await(() -> text(detail, R.id.tv_progress).length() > 0);
        return detail;
    }

    /** A new active session of every stock row of the given SKUs (SKU card, then select all). */
    static CycleCountDetailActivity newSession(String skus, String name) {
        CycleCountMainActivity a = openMain();
        // The SKUs are separated by spaces here; another test uses ", " and both work.
        choose(a, "SKU Koduna Göre", skus);
        // Selects every row of the filtered list and waits for the selection to finish loading.
        a.findViewById(R.id.btn_quick_select_all).performClick();
        awaitList(a);
        return startCount(a, name);
    }

    @Test
    public void categoryCardsShowTheCountsAlsoAfterGoingBack() {
        CycleCountMainActivity a = openMain();
        assertNotNull(findText(root(a), "4 farklı sınıflandırma"));
        assertNotNull(findText(root(a), "6 farklı grup"));

        choose(a, "Tüm Ürünleri Görüntüle", null);
        // Without a filter the list shows 120 stock rows.
        assertEquals("120", text(a, R.id.tv_total_count));
        home(a);
        // Going back resets the total to "Filtre Seçin" and keeps the category counts shown.
        assertEquals("Filtre Seçin", text(a, R.id.tv_total_count));
        assertNotNull(findText(root(a), "3 farklı sokak"));
        assertNotNull(findText(root(a), "6 farklı grup"));
    }

    @Test
    public void eachFilterKindNarrowsTheStockList() {
        CycleCountMainActivity a = openMain();
        choose(a, "Sınıflandırma Koduna Göre", "A");
        assertEquals("30", text(a, R.id.tv_total_count));
        assertNotNull(findText(root(a), "Sınıf: A"));
        home(a);
        choose(a, "Grup Koduna Göre", "G01");
        assertEquals("20", text(a, R.id.tv_total_count));
        home(a);
        choose(a, "Adres Sokağına Göre", "K1");
        assertEquals("40", text(a, R.id.tv_total_count));
        home(a);
        choose(a, "SKU Koduna Göre", "SKU0004, SKU0005");
        assertEquals("3", text(a, R.id.tv_total_count)); // SKU0004 also on a stock location (tip P)
        assertNotNull(findText(list(a), "K2-05-5"));
        RecyclerView.Adapter<?> rows = list(a).getAdapter(); // each row its own id, SKU0004's two as well
        // Three ids give a set of size 3 only if all differ, including SKU0004's two rows.
        assertEquals(3, new HashSet<>(Arrays.asList(rows.getItemId(0), rows.getItemId(1), rows.getItemId(2))).size());
    }

    @Test
    public void pasteTakesAClipThatIsNotText() {
        CycleCountMainActivity a = openMain();
        // The clip holds an intent, not text; paste must still fill the input with the intent's
        // URI form and confirm it with a toast.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://depo.example/sku/SKU0004"));
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newIntent("SKU", link));
        // The SKU card is below the screen, so the list is scrolled first.
        list(a).scrollToPosition(4);
        settle();
        clickable(root(a), "SKU Koduna Göre").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_paste).performClick();
        assertEquals(link.toUri(Intent.URI_INTENT_SCHEME),
                ((TextView) sheet.findViewById(R.id.et_sku_input)).getText().toString());
        assertEquals("Yapıştırıldı", ShadowToast.getTextOfLatestToast());
    }

    /** Applies the detailed filter sheet with the given quantity bounds, without waiting for the list. */
    private static void filterQuantity(CycleCountMainActivity a, String min, String max) {
        shadowOf(a).clickMenuItem(R.id.action_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.et_miktar_min)).setText(min);
        ((TextView) sheet.findViewById(R.id.et_miktar_max)).setText(max);
        // Does not wait for the list, so two calls in a row overlap.
        sheet.findViewById(R.id.btn_apply_filter).performClick();
    }

    @Test
    public void aNewFilterDropsTheLoadAndSelectAllStillOnTheirWay() {
        CycleCountMainActivity a = openMain();
        choose(a, "Tüm Ürünleri Görüntüle", null);
        a.findViewById(R.id.btn_quick_select_all).performClick();
        filterQuantity(a, "600", "");
        filterQuantity(a, "", "100"); // before any answer is in
        awaitList(a);
        settleNetwork();
        // Only the last filter counts: 59 rows with quantity ≤ 100. The earlier select-all is
        // dropped, so the button reads "Tümünü Seç" again and the start FAB is hidden.
        assertEquals("59", text(a, R.id.tv_total_count));
        assertNotNull(findText(root(a), "Miktar ≤ 100"));
        assertEquals("Tümünü Seç", ((TextView) a.findViewById(R.id.btn_quick_select_all)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.fab_start_count).getVisibility());
    }

    @Test
    public void theListLoadsTheNextPageOnScrollAndSorts() {
        CycleCountMainActivity a = openMain();
        choose(a, "Tüm Ürünleri Görüntüle", null);
        RecyclerView rv = list(a);
        // One page is 50 rows; scrolling far enough loads the second page, for 100 in all.
        assertEquals(50, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 100000);
        await(() -> rv.getAdapter().getItemCount() == 100);

        shadowOf(a).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // Choosing option index 4 does not close the dialog; the negative button then applies the
        // choice.
        options.performItemClick(options.getChildAt(4), 4, 4); // Miktar
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Azalan
        awaitList(a);
        rv.scrollToPosition(0);
        settle();
        // Sorting reloads from the first page of 50, and SKU0027 comes first in descending
        // quantity.
        assertEquals(50, rv.getAdapter().getItemCount());
        assertEquals("SKU0027", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_sku_kodu)).getText().toString());
    }

    @Test
    public void detailedFilterAppliesAndAClosedChipStaysOff() {
        CycleCountMainActivity a = openMain();
        choose(a, "Grup Koduna Göre", "G01");
        Chip chip = (Chip) findText(a.findViewById(R.id.chip_group_filters), "Grup: G01");
        // Closing the chip removes the group filter, so all 120 rows come back.
        chip.performCloseIconClick();
        settle();
        awaitList(a);
        assertEquals("120", text(a, R.id.tv_total_count));

        shadowOf(a).clickMenuItem(R.id.action_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ChipGroup groups = sheet.findViewById(R.id.chip_group_grup_kodu);
        // The detailed filter sheet no longer has G01 checked after the chip was closed.
        assertFalse(((Chip) findText(groups, "G01")).isChecked());
        ((CheckBox) sheet.findViewById(R.id.cb_toplama_gozleri)).setChecked(false);
        ((CheckBox) sheet.findViewById(R.id.cb_stok_gozleri)).setChecked(true);
        ((TextView) sheet.findViewById(R.id.et_miktar_min)).setText("600");
        ((TextView) sheet.findViewById(R.id.et_adres_min)).setText("K1-05");
        ((TextView) sheet.findViewById(R.id.et_adres_max)).setText("K2");
        sheet.findViewById(R.id.btn_apply_filter).performClick();
        awaitList(a);
        // stock locations holding 600 or more: K1-01-5, K1-09-5, K2-01-5, K2-13-5, K3-05-5, K3-17-5
        assertEquals("3", text(a, R.id.tv_total_count));
        assertNotNull(findText(root(a), "Miktar ≥ 600"));
        assertNotNull(findText(root(a), "Adres ≤ K2"));
    }

    @Test
    public void selectAllThenStartLeavesOutTheRowsUntickedAfterwards() {
        CycleCountMainActivity a = openMain();
        choose(a, "Sınıflandırma Koduna Göre", "A");
        a.findViewById(R.id.btn_quick_select_all).performClick();
        awaitList(a);
        // All 30 class-A rows are selected.
        assertNotNull(findText(root(a), "30 ürün seçildi"));
        RecyclerView rv = list(a);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick(); // SKU0004 off again

        // The session is built from the select-all minus the row unticked afterwards.
        CycleCountDetailActivity detail = startCount(a, "Tümü eksi bir");
        // 29 class-A SKUs, each on a picking and a stock location: the list's filter keeps the picking ones
        assertEquals("0/29 ürün sayıldı", text(detail, R.id.tv_progress));
    }

    @Test
    public void aSelectAllIsNotCarriedIntoAnotherFilter() {
        CycleCountMainActivity a = openMain();
        choose(a, "Sınıflandırma Koduna Göre", "A");
        a.findViewById(R.id.btn_quick_select_all).performClick();
        awaitList(a);
        // Going back and choosing another filter must drop the earlier select-all.
        home(a);
        choose(a, "Grup Koduna Göre", "G01");
        list(a).findViewHolderForAdapterPosition(0).itemView.performClick(); // SKU0006

        CycleCountDetailActivity detail = startCount(a, "Tek ürün");
        // Only the one tapped row is in the session.
        assertEquals("0/1 ürün sayıldı", text(detail, R.id.tv_progress));
        assertNotNull(findText(root(detail), "SKU0006"));
    }

    @Test
    public void aStartedCountIsListedByStatusAndOpens() throws Exception {
        // Creates an active session named "Oturum listesi" for the list to show.
        newSession("SKU0010", "Oturum listesi");
        signIn(1);
        // Records the Volley threads that exist before the screen opens; assertQueuesStopped
        // compares against them after the screen is destroyed.
        Set<Thread> threads = volleyThreads();
        ActivityController<CycleCountSessionsActivity> screen = Robolectric.buildActivity(CycleCountSessionsActivity.class).setup();
        CycleCountSessionsActivity s = screen.get();
        await(() -> findText(root(s), "Oturum listesi") != null);
        settleNetwork(); // the screen loads twice when it opens
        // The active chip lists the new session and the completed chip does not.
        s.findViewById(R.id.chip_aktif).performClick();
        await(() -> s.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertNotNull(findText(root(s), "Oturum listesi"));
        s.findViewById(R.id.chip_tamamlandi).performClick();
        await(() -> s.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertNull(findText(root(s), "Oturum listesi"));

        // The "all" chip shows it again; tapping it opens the detail screen with status "aktif".
        s.findViewById(R.id.chip_all).performClick();
        await(() -> findText(root(s), "Oturum listesi") != null);
        clickable(list(s), "Oturum listesi").performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(CycleCountDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aktif", next.getStringExtra("status"));
        // Runs the lifecycle down to destroy before checking that the screen's request threads
        // have stopped.
        screen.pause().stop().destroy();
        assertQueuesStopped(threads);
    }
}
