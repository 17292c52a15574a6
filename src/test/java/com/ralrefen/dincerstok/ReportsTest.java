/*
 * Drives the report list screen against the test server: creating, opening, completing, deleting
 * and reloading reports. Reports are created through the FAB dialog, and creation opens the detail
 * screen with an intent the tests inspect. Each screen opened with open() is kept and torn down
 * after the test so its periodic check stops. The last test opens two screens in one warehouse to
 * check that pull-to-refresh and the ten-second check reload only after a change.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The picking-eye report list: create, open, complete, delete, refresh, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Holds the controllers of screens built by open(); stopTimers pauses, stops and destroys each
     * after every test.
     */
    private final List<ActivityController<ReportsActivity>> started = new ArrayList<>();

    @After
    public void stopTimers() {
        for (ActivityController<ReportsActivity> c : started) c.pause().stop().destroy();
    }

    private ReportsActivity open() {
        ActivityController<ReportsActivity> c = Robolectric.buildActivity(ReportsActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /** Types a name into the create dialog (opened from the FAB) and presses "Oluştur". */
    static void typeNewReport(ReportsActivity reports, String name) {
        reports.findViewById(R.id.fab_create_report).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_report_name)).setText(name);
        dialog.findViewById(R.id.btn_create).performClick();
    }

    /** Creates a report through ReportsActivity and returns the intent it starts for the detail screen. */
    static Intent createReport(String name) {
        ActivityController<ReportsActivity> c = Robolectric.buildActivity(ReportsActivity.class).setup();
        typeNewReport(c.get(), name);
        // A report counts as created once the screen starts its detail activity; this wait stands
        // in for the server round trip.
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        // This screen is torn down at once because only the intent is needed, so its periodic
        // check does not keep running.
        c.pause().stop().destroy();
        return detail;
    }

    private static String text(ReportsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View card(ReportsActivity a, String name) {
        // Finds a report card by name among the list's clickable views, or null while it is
        // absent.
        return clickable(a.findViewById(R.id.recycler_reports), name);
    }

    @Test
    public void creatingTheFirstReportShowsItsCardAndOpensItButADuplicateNameIsRefused() {
        // The warehouse id stored after sign-in is 9, and the created report's intent carries that
        // id.
        signIn(1).edit().putInt("warehouse_id", 9).commit(); // a warehouse with no reports yet
        ReportsActivity reports = open();
        await(() -> reports.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);

        typeNewReport(reports, "Rapor İlk");
        await(() -> shadowOf(reports).peekNextStartedActivity() != null);
        Intent detail = shadowOf(reports).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Rapor İlk", detail.getStringExtra("report_name"));
        assertEquals(9, detail.getIntExtra("warehouse_id", 0));
        assertEquals(View.GONE, reports.findViewById(R.id.empty_state).getVisibility());
        // The active count becomes 1 as the first report is created.
        assertEquals("1", text(reports, R.id.tv_active_count));
        await(() -> card(reports, "Rapor İlk") != null);

        typeNewReport(reports, "Rapor İlk");
        View content = reports.findViewById(android.R.id.content);
        await(() -> findText(content, "Bu adla aktif bir rapor zaten var: Rapor İlk") != null);
        // The refused duplicate starts no detail screen and leaves the active count at 1.
        assertNull(shadowOf(reports).getNextStartedActivity());
        assertEquals("1", text(reports, R.id.tv_active_count));
    }

    @Test
    public void aReportOpensOnTapAndIsCompletedAndDeletedFromItsLongPressMenu() {
        signIn(1);
        String name = "Rapor_T" + System.nanoTime();
        // The report is created from another screen, so the screen opened next shows it on its
        // first load.
        createReport(name);
        ReportsActivity reports = open();
        await(() -> card(reports, name) != null);

        card(reports, name).performClick();
        Intent detail = shadowOf(reports).getNextStartedActivity();
        assertEquals(name, detail.getStringExtra("report_name"));

        // The completed count is read before the change, because earlier reports may already be
        // counted.
        int completed = Integer.parseInt(text(reports, R.id.tv_completed_count));
        card(reports, name).performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1); // "Tamamlandı İşaretle"
        await(() -> card(reports, name) != null && findText(card(reports, name), "Tamamlandı") != null);
        // Marking the report complete raises the completed count by one.
        assertEquals(completed + 1, Integer.parseInt(text(reports, R.id.tv_completed_count)));

        card(reports, name).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // "Sil"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the delete confirmation click before the wait for the card to
        // vanish.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> card(reports, name) == null);
        // Deleting the completed report brings the count back to its starting value.
        assertEquals(completed, Integer.parseInt(text(reports, R.id.tv_completed_count)));
    }

    @Test
    public void pullToRefreshAndTheTenSecondCheckReloadOnlyWhenTheWarehouseChanged() throws Exception {
        signIn(1);
        // The open time is recorded right after opening so the test can wait past the first
        // ten-second check.
        ReportsActivity reports = open(); // its first check runs 10 s after opening, then every 10 s
        long opened = System.currentTimeMillis();
        ReportsActivity other = open(); // a second device in the same warehouse
        String first = "Rapor_P" + System.nanoTime();
        typeNewReport(other, first);
        await(() -> shadowOf(other).peekNextStartedActivity() != null); // created: its detail opens

        SwipeRefreshLayout swipe = reports.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from the layout's private field and called directly, the
        // same call a pull gesture ends in.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> card(reports, first) != null);

        // lastUpdateTime records when the screen last reloaded; it is read by reflection to tell
        // whether a check reloaded.
        Field lastUpdate = ReportsActivity.class.getDeclaredField("lastUpdateTime");
        lastUpdate.setAccessible(true);
        long loadedAt = lastUpdate.getLong(reports);
        // Waiting until 11.5 s after opening gives the first check at 10 s a margin to finish.
        await(() -> System.currentTimeMillis() > opened + 11500); // the first check: nothing changed
        // An unchanged lastUpdateTime shows the first check did not reload, since the second
        // screen had made no change since the pull-to-refresh.
        assertEquals(loadedAt, lastUpdate.getLong(reports));

        String second = "Rapor_P" + System.nanoTime();
        typeNewReport(other, second);
        // The card appears without any pull, so the reload came from a later ten-second check that
        // saw the new report.
        await(() -> card(reports, second) != null); // the second check finds the change and reloads
    }
}
