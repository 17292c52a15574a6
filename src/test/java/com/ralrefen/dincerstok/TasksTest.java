/*
 * Exercises the task screens. These are the task list with its counters and filter chips, the task
 * detail with row statistics and sorting, and the bottom sheet that shows one row's cells, moves
 * between rows, and saves edits or status changes. A test reaches the detail either through the
 * welcome menu and a task card or directly from an intent carrying task_id. openRow finds the
 * sheet by its "RowDetailSheet" fragment tag. rows turns the list into one title=status string, so
 * order and status changes are compared in a single assert.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

/**
 * My tasks, task detail and the row sheet against the stand-in. User 3's tasks (301-304) are only
 * read; user 1's tasks 101-103 each belong to one test that changes or tries to change them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every card and row
public class TasksTest {

    /**
     * Signs in, opens the welcome menu and follows the tasks entry. It returns as soon as the list
     * has at least one card, so a caller that needs an exact count must wait again.
     */
    private static MyTasksActivity openMyTasks(int userId) {
        signIn(userId);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        await(() -> findText(menu, "Görevlerim") != null);
        clickable(menu, "Görevlerim").performClick();
        MyTasksActivity tasks = Robolectric.buildActivity(MyTasksActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        RecyclerView list = tasks.findViewById(R.id.recycler_tasks);
        await(() -> list.getChildCount() > 0);
        return tasks;
    }

    /**
     * Opens the detail directly without the list; the caller must already have signed in the right
     * user.
     */
    private static TaskDetailActivity openTask(int taskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
        return showDetail(intent.putExtra("task_id", taskId));
    }

    private static TaskDetailActivity showDetail(Intent intent) {
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // The stats card turns visible once the task itself is loaded. Rows can arrive later,
        // which is why the tests wait on rows separately.
        await(() -> detail.findViewById(R.id.stats_card).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(AppCompatActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Each row preview as "title=status;", in list order. */
    private static String rows(AppCompatActivity detail) {
        RecyclerView list = detail.findViewById(R.id.recycler_rows);
        StringBuilder out = new StringBuilder();
        // Only children that are attached are read, in list order, so a row that is not laid out
        // would be missing from the string.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(text(list.getChildAt(i), R.id.tv_preview_title)).append('=')
                    .append(text(list.getChildAt(i), R.id.tv_status)).append(';');
        }
        return out.toString();
    }

    private static View snack(AppCompatActivity activity, String message) {
        return findText(activity.getWindow().getDecorView(), message);
    }

    private static View openRow(TaskDetailActivity detail, int position) {
        RecyclerView list = detail.findViewById(R.id.recycler_rows);
        // Clicking a row opens the sheet as a fragment. Its view is taken from the fragment
        // manager only once the tag is registered.
        list.getChildAt(position).performClick();
        await(() -> detail.getSupportFragmentManager().findFragmentByTag("RowDetailSheet") != null);
        return ((RowDetailBottomSheet) detail.getSupportFragmentManager()
                .findFragmentByTag("RowDetailSheet")).getView();
    }

    /** The cell view of the sheet whose label is label. */
    private static View cell(View sheet, String label) {
        // The parent of the label is treated as the cell, so the value field and QR container are
        // looked up inside it.
        return (View) findText(sheet.findViewById(R.id.cells_container), label).getParent();
    }

    private static String subtitle(AppCompatActivity detail, int position) {
        return text(((RecyclerView) detail.findViewById(R.id.recycler_rows)).getChildAt(position),
                R.id.tv_preview_subtitle);
    }

    /** What a pull on the list ends in (Robolectric never ends the spinner animation that calls it). */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reflection reads SwipeRefreshLayout's private mListener field, so onRefresh can be
        // called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String qrText(View cell) throws Exception {
        ImageView image = cell.findViewById(R.id.iv_qr_code);
        // The QR image may be set after the sheet appears, so the test waits for the drawable.
        await(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // ZXing's QR reader decodes the bitmap's pixels, so the test checks the encoded text
        // rather than comparing images.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void myTasksListsTheUsersTasksWithCounters() {
        // In the default warehouse user 3 has three tasks, one completed and two active.
        MyTasksActivity tasks = openMyTasks(3);
        RecyclerView list = tasks.findViewById(R.id.recycler_tasks);
        await(() -> list.getChildCount() == 3);
        assertEquals("3", text(tasks, R.id.tv_total_tasks));
        assertEquals("1", text(tasks, R.id.tv_completed_tasks));
        assertEquals("2", text(tasks, R.id.tv_active_tasks));

        View card = clickable(list, "Raf düzenleme - A koridoru");
        assertEquals("Ahmet Yılmaz", text(card, R.id.tv_created_by));
        assertEquals("01.03.2024 09:30", text(card, R.id.tv_created_date));
        assertEquals("A koridorundaki rafları kontrol et", text(card, R.id.tv_description));
        assertEquals("Devam Ediyor", text(card, R.id.tv_status));
        // Four rows with one done and one skipped give 50%: done and skipped rows both count
        // toward progress, (1 + 1) / 4.
        assertEquals("4 1 1 50%", text(card, R.id.tv_row_count) + " " + text(card, R.id.tv_completed_count)
                + " " + text(card, R.id.tv_skipped_count) + " " + text(card, R.id.tv_progress));
        TextView due = card.findViewById(R.id.tv_due_date);
        assertEquals("Bitiş: 15.01.2020", due.getText().toString());
        // An overdue date is drawn in #ef4444. The future due date checked below is drawn in
        // #64748b.
        assertEquals(Color.parseColor("#ef4444"), due.getCurrentTextColor());

        card = clickable(list, "Sayım kontrolü");
        assertEquals("Tamamlandı", text(card, R.id.tv_status));
        assertEquals("100%", text(card, R.id.tv_progress));
        // This completed task has neither a description nor a due date, so both lines are hidden.
        assertEquals(View.GONE, card.findViewById(R.id.tv_description).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tv_due_date).getVisibility());

        due = clickable(list, "Etiket yenileme").findViewById(R.id.tv_due_date);
        assertEquals("Bitiş: 31.12.2099", due.getText().toString());
        assertEquals(Color.parseColor("#64748b"), due.getCurrentTextColor());
    }

    @Test
    public void chipsFilterActiveAndCompletedTasks() {
        MyTasksActivity tasks = openMyTasks(3);
        RecyclerView list = tasks.findViewById(R.id.recycler_tasks);
        await(() -> list.getChildCount() == 3);
        // The chips filter the loaded list: active leaves two cards and completed leaves one.
        tasks.findViewById(R.id.chip_active).performClick();
        await(() -> list.getChildCount() == 2);
        assertNull(findText(list, "Sayım kontrolü"));
        tasks.findViewById(R.id.chip_completed).performClick();
        await(() -> list.getChildCount() == 1);
        assertNotNull(findText(list, "Sayım kontrolü"));

        // In Anadolu Depo user 3 has one active task only.
        signIn(3).edit().putInt("warehouse_id", 2).commit();
        // Warehouse 2 is written to the session before the activity is built, so the list loads
        // that warehouse's tasks.
        MyTasksActivity other = Robolectric.buildActivity(MyTasksActivity.class).setup().get();
        await(() -> "1".equals(text(other, R.id.tv_total_tasks)));
        other.findViewById(R.id.chip_completed).performClick();
        // With no completed task in that warehouse, the empty state and its message are shown.
        assertEquals(View.VISIBLE, other.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Tamamlanmış görev yok", text(other, R.id.tv_empty_message));
    }

    @Test
    public void aTaskCardOpensTheTaskWithItsRowsInOrder() {
        MyTasksActivity tasks = openMyTasks(3);
        clickable(tasks.findViewById(R.id.recycler_tasks), "Raf düzenleme - A koridoru").performClick();
        // The card click started the detail intent, and the detail is built from it as the app
        // would build it.
        TaskDetailActivity detail = showDetail(shadowOf(tasks).getNextStartedActivity());
        assertEquals("Raf düzenleme - A koridoru", text(detail, R.id.tv_task_name));
        assertEquals("A koridorundaki rafları kontrol et", text(detail, R.id.tv_task_description));
        assertEquals("Ahmet Yılmaz 01.03.2024 09:30", text(detail, R.id.tv_created_by) + " "
                + text(detail, R.id.tv_created_date));
        // Pending is total minus done and skipped: 4 − 1 − 1 = 2.
        assertEquals("4 1 1 2 50%", text(detail, R.id.tv_stat_total) + " " + text(detail, R.id.tv_stat_completed)
                + " " + text(detail, R.id.tv_stat_skipped) + " " + text(detail, R.id.tv_stat_pending)
                + " " + text(detail, R.id.tv_stat_progress));
        await(() -> !rows(detail).isEmpty());
        // Rows appear in their stored order, not grouped by status.
        assertEquals("Süt 1L=Tamamlandı;Ekmek=Atlandı;Yoğurt 500g=Bekliyor;Çay 1kg=Bekliyor;", rows(detail));
        RecyclerView list = detail.findViewById(R.id.recycler_rows);
        assertEquals("SKU Kodu: SKU-100  •  Adres: A12-03-B  •  Sayılan: 12",
                text(list.getChildAt(0), R.id.tv_preview_subtitle));
    }

    @Test
    public void sortingByAColumnIsKeptForTheTask() {
        signIn(3);
        TaskDetailActivity detail = openTask(301);
        await(() -> !rows(detail).isEmpty());
        // The sort dialog lists the task's four columns. Choosing the address column, descending
        // order, and applying reorders the rows.
        detail.findViewById(R.id.btn_sort).performClick();
        View dialog = latestDialog().findViewById(R.id.recycler_columns).getRootView();
        RecyclerView columns = dialog.findViewById(R.id.recycler_columns);
        await(() -> columns.getChildCount() == 4);
        clickable(columns, "Adres").performClick();
        dialog.findViewById(R.id.btn_sort_desc).performClick();
        dialog.findViewById(R.id.btn_apply_sort).performClick();
        await(() -> snack(detail, "Sıralama uygulandı") != null);
        String sorted = "Ekmek=Atlandı;Yoğurt 500g=Bekliyor;Süt 1L=Tamamlandı;Çay 1kg=Bekliyor;";
        await(() -> sorted.equals(rows(detail)));

        // A new detail screen for the same task opens already sorted, which shows the sort is
        // stored per task and not just kept inside the first activity.
        TaskDetailActivity again = openTask(301);
        await(() -> sorted.equals(rows(again)));
    }

    @Test
    public void theRowSheetShowsCellsWithQrCodesAndMovesBetweenRows() throws Exception {
        signIn(3);
        BarcodeDatabase products = new BarcodeDatabase(RuntimeEnvironment.getApplication());
        // With the row's SKU in the product cache, its SKU-cell QR carries the product barcode.
        // The second row's SKU is not cached, and its QR encodes the SKU itself.
        products.cacheItemsBatch(Collections.singletonList(new BarcodeItem("8690000000017", "SKU-100", "Süt 1L")));
        products.close();
        TaskDetailActivity detail = openTask(301);
        await(() -> !rows(detail).isEmpty());
        View sheet = openRow(detail, 0);
        assertEquals("1 / 4", text(sheet, R.id.tv_row_position));
        // The first row has no previous row, so that button is disabled.
        assertFalse(sheet.findViewById(R.id.btn_previous).isEnabled());
        assertEquals("Süt 1L", text(cell(sheet, "ÜRÜN ADI"), R.id.et_value));
        // The name and address cells are read-only, while the counted-value cell is editable.
        assertFalse(cell(sheet, "ÜRÜN ADI").findViewById(R.id.et_value).isEnabled());
        assertFalse(cell(sheet, "ADRES").findViewById(R.id.et_value).isEnabled());
        assertTrue(cell(sheet, "SAYILAN").findViewById(R.id.et_value).isEnabled());
        // The product-name cell shows no QR code.
        assertEquals(View.GONE, cell(sheet, "ÜRÜN ADI").findViewById(R.id.qr_container).getVisibility());
        assertEquals("8690000000017", qrText(cell(sheet, "SKU KODU")));
        // The row's address is "A12-03-B", but here the QR encodes only its leading segment.
        assertEquals("A12", qrText(cell(sheet, "ADRES")));

        sheet.findViewById(R.id.btn_next).performClick();
        assertEquals("2 / 4", text(sheet, R.id.tv_row_position));
        assertEquals("Ekmek", text(cell(sheet, "ÜRÜN ADI"), R.id.et_value));
        assertFalse(cell(sheet, "SAYILAN").findViewById(R.id.et_value).isEnabled()); // the row has no such cell to save to
        assertEquals("SKU-200", qrText(cell(sheet, "SKU KODU")));
        assertTrue(sheet.findViewById(R.id.btn_previous).isEnabled());
    }

    @Test
    public void markingRowsDoneOrSkippedRecountsTheTaskAndTheListCatchesUp() {
        MyTasksActivity tasks = openMyTasks(1);
        RecyclerView list = tasks.findViewById(R.id.recycler_tasks);
        clickable(list, "Sevkiyat hazırlığı").performClick();
        TaskDetailActivity detail = showDetail(shadowOf(tasks).getNextStartedActivity());
        await(() -> !rows(detail).isEmpty());
        View sheet = openRow(detail, 0);
        // Completing the first of the two rows gives 1 / 2 = 50%.
        sheet.findViewById(R.id.btn_complete).performClick();
        await(() -> "50%".equals(text(detail, R.id.tv_stat_progress)));
        assertNotNull(snack(detail, "Durum güncellendi"));
        assertEquals("1", text(detail, R.id.tv_stat_completed));
        assertEquals("Makarna=Tamamlandı;Zeytinyağı=Bekliyor;", rows(detail));

        sheet.findViewById(R.id.btn_next).performClick();
        // The second row is skipped. Since skipped rows count toward progress, this gives 2 / 2 =
        // 100% with nothing pending.
        sheet.findViewById(R.id.btn_skip).performClick();
        await(() -> "100%".equals(text(detail, R.id.tv_stat_progress)));
        assertEquals("1 0", text(detail, R.id.tv_stat_skipped) + " " + text(detail, R.id.tv_stat_pending));
        assertEquals("Makarna=Tamamlandı;Zeytinyağı=Atlandı;", rows(detail));

        // Every row is done or skipped: at its 30 s reload the list shows the task as completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 s of looper time the list has reloaded, so its counters reflect the change made
        // in the detail.
        await(() -> "1".equals(text(tasks, R.id.tv_completed_tasks)));
        // After the change user 1 has one completed and two active tasks.
        assertEquals("2", text(tasks, R.id.tv_active_tasks));
        View card = clickable(list, "Sevkiyat hazırlığı");
        assertEquals("Tamamlandı 100%", text(card, R.id.tv_status) + " " + text(card, R.id.tv_progress));

        sheet.findViewById(R.id.btn_skip).performClick(); // and back to waiting
        // Skipping a row that is already skipped sets it back to waiting, so progress falls back
        // to 1 / 2.
        await(() -> "50%".equals(text(detail, R.id.tv_stat_progress)));
        assertEquals("Makarna=Tamamlandı;Zeytinyağı=Bekliyor;", rows(detail));
    }

    @Test
    public void editedCellsAreSavedAndAPullToRefreshBringsThem() throws Exception {
        signIn(1);
        // Two detail screens on the same task: the second saves an edit, and the first keeps its
        // old value until it is refreshed.
        TaskDetailActivity first = openTask(102);
        TaskDetailActivity second = openTask(102);
        await(() -> !rows(second).isEmpty());
        View sheet = openRow(second, 0);
        ((TextView) cell(sheet, "RAF FIYATI").findViewById(R.id.et_value)).setText("94,50");
        // One edited cell makes the save button show a pending count of 1.
        assertEquals("Kaydet (1)", text(sheet, R.id.btn_save));
        sheet.findViewById(R.id.btn_save).performClick();
        await(() -> snack(second, "Değişiklikler kaydedildi") != null);
        assertEquals("Raf Fiyatı: 94,50", subtitle(second, 0));

        // The first screen still shows the value it loaded; only a refresh replaces it.
        assertEquals("Raf Fiyatı: 89,90", subtitle(first, 0));
        pullToRefresh(first.findViewById(R.id.swipe_refresh));
        await(() -> "Raf Fiyatı: 94,50".equals(subtitle(first, 0)));
    }

    @Test
    public void anotherUsersTaskRefusesStatusAndCellChanges() {
        signIn(3); // task 103 is user 1's
        TaskDetailActivity detail = openTask(103);
        await(() -> !rows(detail).isEmpty());
        View sheet = openRow(detail, 0);
        // The server answers 403 for a task assigned to another user, and the snackbar shows the
        // status code and the raw body.
        sheet.findViewById(R.id.btn_complete).performClick();
        await(() -> snack(detail, "Bağlantı hatası: HTTP 403 - "
                + "{\"success\": false, \"message\": \"Bu görev size atanmamış\"}") != null);
        // The refusal leaves the row waiting and the completed count at zero.
        assertEquals("Koli A=Bekliyor;", rows(detail));
        assertEquals("0", text(detail, R.id.tv_stat_completed));

        ((TextView) cell(sheet, "SAYILAN").findViewById(R.id.et_value)).setText("7");
        // Saving a cell fails as well. After a further second of looper time no success snackbar
        // has appeared, and the subtitle still shows the loaded count.
        sheet.findViewById(R.id.btn_save).performClick();
        await(() -> snack(detail, "Kayıt hatası oluştu") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(snack(detail, "Değişiklikler kaydedildi"));
        assertEquals("Sayılan: 5", subtitle(detail, 0));
    }
}
