/*
 * Signs in, opens the price statistics screen from the Welcome menu, waits for its load and checks
 * each figure the server computes from its price records. It then checks the rows of the
 * dynamically built cards, presses refresh and checks that the reload gives the same result.
 * Finally it checks that the Volley queues started for each load have stopped.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.assertQueuesStopped;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static com.ralrefen.dincerstok.TestUtil.volleyThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/** Market price statistics computed by the stand-in from its price records (stubs/seed/60_getir.sql). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GetirStatsTest {

    /**
     * Reads a TextView by id from the stats activity. The overload below reads a row's child by
     * index instead.
     */
    private static String text(GetirStatsActivity gs, int id) {
        return ((TextView) gs.findViewById(id)).getText().toString();
    }

    /** label's row shows value (rows are label/value pairs in the dynamic cards). */
    private static void row(View root, String label, String value) {
        // The search covers the whole card container, so a label may sit in any card. The label's
        // parent LinearLayout is taken as its row.
        View labelView = findText(root, label);
        assertNotNull(label, labelView);
        // Child 0 of a row is the label and child 1 its value; the label doubles as the assertion
        // message.
        assertEquals(label, value, text((LinearLayout) labelView.getParent(), 1));
    }

    private static String text(LinearLayout row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    @Test
    public void theMenuOpensStatisticsComputedFromThePricesAndRefreshReloadsThem() throws Exception {
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        await(() -> findText(menu, "Getir İstatistik") != null);
        clickable(menu, "Getir İstatistik").performClick();
        // The thread snapshot is taken after the Welcome screen has loaded but before the stats
        // screen is built. It is kept for assertQueuesStopped at the end.
        Set<Thread> threads = volleyThreads();
        // The stats screen is built from the intent the menu click started, so it opens with
        // whatever extras the menu puts there.
        GetirStatsActivity gs = Robolectric.buildActivity(GetirStatsActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        View loading = gs.findViewById(R.id.loadingView);
        // The loading view going to GONE marks the end of the load; every figure below is read
        // only after it.
        await(() -> loading.getVisibility() == View.GONE);

        assertEquals("10", text(gs, R.id.tvTotalProducts));
        // The average is the total divided by the product count: 968.00 / 10 = 96.80.
        assertEquals("₺96.80", text(gs, R.id.tvAvgPrice));
        assertEquals("5", text(gs, R.id.tvTotalCategories));
        assertEquals("7", text(gs, R.id.tvTotalBrands));
        assertEquals("Toplam: ₺968.00", text(gs, R.id.tvTotalSum));
        assertEquals("10 alt kategori", text(gs, R.id.tvSubcatCount));
        assertEquals("+11.73%", text(gs, R.id.tvMonthlyInflation));
        // The monthly and daily figures are each checked for a different text colour as well as
        // their text.
        assertEquals(Color.parseColor("#EF4444"), ((TextView) gs.findViewById(R.id.tvMonthlyInflation)).getCurrentTextColor());
        assertEquals("+4.21%", text(gs, R.id.tvDailyInflation));
        assertEquals(Color.parseColor("#F59E0B"), ((TextView) gs.findViewById(R.id.tvDailyInflation)).getCurrentTextColor());
        assertEquals("+12.48%", text(gs, R.id.tvCoreInflation));
        assertEquals("+13.6%", text(gs, R.id.tvWeightedInflation));
        assertEquals("4", text(gs, R.id.tvDiscountedCount));
        assertEquals("%30", text(gs, R.id.tvAvgDiscount));
        assertEquals("%50", text(gs, R.id.tvMaxDiscount));
        assertEquals("2 şok indirim", text(gs, R.id.tvShockCount));
        assertEquals("Son Güncelleme: 31.05.2025 - Cumartesi", text(gs, R.id.lastUpdate));

        LinearLayout cards = gs.findViewById(R.id.dynamicStatsContainer);
        // The container holds exactly five cards. The rows below are found by label text anywhere
        // inside them.
        assertEquals(5, cards.getChildCount());
        row(cards, "Ayçiçek Yağı 5 L", "%30 indirim");
        row(cards, "En Ucuz: Bisküvi", "₺9.00");
        row(cards, "En Pahalı: Çamaşır Deterjanı 4 kg", "₺260.00");
        row(cards, "En Çok Zamlanan: Domates 1 kg", "+10%");
        row(cards, "En Çok İndirilen: Bisküvi", "-40%");
        // Brand rows are numbered and show each brand's product count and average price.
        row(cards, "1. Pınar", "2 ürün - Ort: ₺99.00");
        row(cards, "2. Getir", "2 ürün - Ort: ₺52.50");
        row(cards, "Çikolatalı Gofret", "3 gün - %20");

        gs.findViewById(R.id.refreshButton).performClick();
        // The loading view is visible straight after the click, before any response arrives.
        assertEquals(View.VISIBLE, loading.getVisibility());
        await(() -> loading.getVisibility() == View.GONE);
        // There are still five cards after the second load; a refresh that appended cards would
        // give ten.
        assertEquals(5, cards.getChildCount());
        assertEquals("10", text(gs, R.id.tvTotalProducts));
        assertQueuesStopped(threads); // each load's queue ends with its load
    }
}
