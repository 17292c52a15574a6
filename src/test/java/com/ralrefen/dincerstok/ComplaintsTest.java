/*
 * Exercises the complaint and suggestion form and the list of one's own records. fill types the
 * subject and description and taps submit, confirm presses the latest dialog's positive button and
 * idles the looper, and message reads a dialog's text. The first test goes from the welcome menu
 * through picking an image from a registered content URI, confirming, checking the uploaded file
 * under stubs/.run/uploads/complaints, and finding the record in the list. The others check
 * validation order, a denied storage permission and a refused user, then the states and answers of
 * user 3's records and user 2's empty state. The h1200dp qualifier gives a tall screen.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** Sending a complaint/suggestion (with a picked image), its checks, and the list of my records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ComplaintsTest {

    /**
     * Returns the same activity, so calls can be chained; each click runs the form's checks again.
     */
    private static SikayetOneriActivity fill(SikayetOneriActivity so, String subject, String description) {
        ((EditText) so.findViewById(R.id.et_subject)).setText(subject);
        ((EditText) so.findViewById(R.id.et_description)).setText(description);
        so.findViewById(R.id.btn_submit).performClick();
        return so;
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted, before the caller reads
        // the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSuggestionWithAnImageReachesTheStandInAndShowsInMyRecords() throws Exception {
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        await(() -> findText(menu, "İstek & Şikayet") != null);
        clickable(menu, "İstek & Şikayet").performClick();
        SikayetOneriActivity so = Robolectric.buildActivity(SikayetOneriActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        // Arbitrary bytes registered as the picked image's content; the uploaded file must match
        // them byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // Robolectric's content resolver shadow hands this stream to the app when it opens the
        // URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(image));
        // With storage permission already granted, the attachment button opens the picker
        // directly; its ACTION_PICK intent is asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        so.findViewById(R.id.btn_add_attachment).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(so).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the URI as the picker's result, which makes the attachment card visible.
        shadowOf(so).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, so.findViewById(R.id.card_attachment).getVisibility());
        String fileName = ((TextView) so.findViewById(R.id.tv_attachment_name)).getText().toString();
        // The shown name has the pattern temp_attachment_<digits>.jpg; it is reused below to find
        // the uploaded file.
        assertTrue(fileName, fileName.matches("temp_attachment_\\d+\\.jpg"));

        ((Spinner) so.findViewById(R.id.spinner_type)).setSelection(1);
        ((Spinner) so.findViewById(R.id.spinner_priority)).setSelection(2);
        // The description has leading and trailing spaces; the record card later shows it without
        // them.
        fill(so, "Rampa kapısı arızalı", "  3 numaralı rampa kapısı yarıda kalıyor.  ");
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("Kaydınızı göndermek istediğinize emin misiniz?", message(ask));
        confirm();
        // Waits until a dialog other than the confirmation appears, which is the answer to the
        // send.
        await(() -> latestDialog() != ask);
        AlertDialog done = (AlertDialog) latestDialog();
        assertTrue(message(done), message(done).startsWith("Kaydınız alındı"));
        confirm();
        // Confirming the success dialog closes the form.
        assertTrue(so.isFinishing());

        // The stored file name ends with "_" plus the attachment name, so exactly one file must
        // match.
        File[] stored = new File("stubs/.run/uploads/complaints").listFiles((d, n) -> n.endsWith("_" + fileName));
        assertEquals(1, stored.length);
        assertArrayEquals(image, Files.readAllBytes(stored[0].toPath()));

        // A second form, built without an intent, is only used to open the records list.
        SikayetOneriActivity again = Robolectric.buildActivity(SikayetOneriActivity.class).setup().get();
        again.findViewById(R.id.tv_my_complaints).performClick();
        MyComplaintsActivity mine = Robolectric.buildActivity(MyComplaintsActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        View list = mine.findViewById(R.id.recycler_complaints);
        await(() -> findText(list, "Rampa kapısı arızalı") != null);
        View card = clickable(list, "Rampa kapısı arızalı");
        assertNotNull(findText(card, "3 numaralı rampa kapısı yarıda kalıyor."));
        // The spinner positions 1 and 2 chosen above are expected to appear on the card as "ÖNERİ"
        // and "YÜKSEK".
        assertNotNull(findText(card, "ÖNERİ"));
        assertNotNull(findText(card, "YÜKSEK"));
        assertNotNull(findText(card, "BEKLİYOR"));
        assertNotNull(findText(card, "⏳ İnceleme sırasında"));
        assertNotNull(findText(card, "Merkez Depo"));
    }

    @Test
    public void sendChecksTheFieldsThePermissionAndTheServersRefusal() {
        // No sign-in is needed here, because these field checks run before anything is sent.
        SikayetOneriActivity so = Robolectric.buildActivity(SikayetOneriActivity.class).setup().get();
        EditText subject = so.findViewById(R.id.et_subject);
        EditText description = so.findViewById(R.id.et_description);
        // The checks run in order: an empty subject (a single space counts as empty), then an
        // empty description, then a subject under 5 characters after trimming ("  abcd " leaves
        // 4), then a description under 10 after trimming (" 012345678 " leaves 9).
        fill(so, " ", "");
        assertEquals("Konu zorunludur", subject.getError());
        fill(so, "abcd", "");
        assertEquals("Açıklama zorunludur", description.getError());
        fill(so, "  abcd ", "0123456789");
        assertEquals("Konu en az 5 karakter olmalıdır", subject.getError());
        fill(so, "abcde", " 012345678 ");
        assertEquals("Açıklama en az 10 karakter olmalıdır", description.getError());
        // None of the invalid inputs reached the confirmation dialog.
        assertNull(latestDialog());

        so.findViewById(R.id.btn_add_attachment).performClick();
        // The permission is not granted in this test, so the click requests READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(so).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial straight to the activity's callback; the activity then shows a message
        // somewhere in its window.
        so.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(so.getWindow().getDecorView(), "Dosya seçmek için izin gerekli"));

        signIn(99); // a user the stand-in does not know
        fill(so, "Rampa kapısı", "Kapı yarıda kalıyor.");
        confirm();
        // A refusal from the server shows "Kullanıcı bulunamadı", re-enables submit and hides the
        // progress bar, so the form can be sent again.
        await(() -> findText(so.getWindow().getDecorView(), "Kullanıcı bulunamadı") != null);
        assertTrue(so.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.GONE, so.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void myRecordsShowTheirStateAndATapShowsTheAnswer() {
        // User 3's records come back in several states, each with its own label and answer.
        signIn(3);
        MyComplaintsActivity mine = Robolectric.buildActivity(MyComplaintsActivity.class).setup().get();
        View list = mine.findViewById(R.id.recycler_complaints);
        await(() -> findText(list, "Forklift aküsü çabuk bitiyor") != null);
        View solved = clickable(list, "Forklift aküsü çabuk bitiyor");
        assertNotNull(findText(solved, "💬 Akü yenisiyle değiştirildi."));
        // The answer's date is shown as dd.MM.yyyy HH:mm.
        assertNotNull(findText(solved, "10.03.2025 08:30"));
        assertNotNull(findText(clickable(list, "Raf etiketleri büyütülsün"), "🔍 İnceleniyor"));
        // A record without an answer keeps the response layout hidden.
        assertEquals(View.GONE, clickable(list, "Ek el terminali").findViewById(R.id.admin_response_layout).getVisibility());

        // Tapping a card opens a dialog whose message names who answered and when.
        solved.performClick();
        String detail = message((AlertDialog) latestDialog());
        assertTrue(detail, detail.contains("👤 Yanıtlayan: Ahmet Yılmaz"));
        assertTrue(detail, detail.contains("📅 Yanıt Tarihi: 12.03.2025 10:15"));

        signIn(2);
        // User 2 has no records, so the empty message and the empty state show.
        MyComplaintsActivity none = Robolectric.buildActivity(MyComplaintsActivity.class).setup().get();
        TextView empty = none.findViewById(R.id.tv_empty_message);
        await(() -> "Henüz kayıt göndermediniz".contentEquals(empty.getText()));
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_state).getVisibility());
    }
}
