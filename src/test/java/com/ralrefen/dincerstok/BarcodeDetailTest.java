/*
 * Exercises the product detail screen that a scan on the barcode screen opens, and the dialogs it
 * launches: free stock, info, QR code, sharing, the shipping-date calculator and the market card.
 * Before each test NetworkManager is reset and the barcode screen is opened from the menu. Each
 * test scans a fixed barcode and builds BarcodeDetailActivity from the intent the scan started.
 * Different barcodes pick different server answers: a live market product, an archived snapshot,
 * archive photos only, data still pending and an unknown product. The last test checks that
 * closing the detail and its market dialog leaves their request queues stopped.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.assertQueuesStopped;
import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.awaitUi;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.volleyThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** The product detail (opened by a scan in "Barkod Tara") and its market dialog, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDetailTest {
    /**
     * The barcode screen each test scans from, rebuilt before every test.
     */
    private BarcodeActivity barcode;

    @Before
    public void openBarcodeScreen() throws Exception {
        // The reset comes first, so network state from an earlier test cannot carry over into this
        // one.
        TestUtil.resetNetworkManager();
        barcode = BarcodeTest.openFromMenu();
    }

    private BarcodeDetailActivity detail(String code) {
        BarcodeTest.scan(barcode, code);
        // getNextStartedActivity consumes the intent, so each scan's detail is built from its own
        // intent.
        Intent intent = shadowOf(barcode).getNextStartedActivity();
        return Robolectric.buildActivity(BarcodeDetailActivity.class, intent).setup().get();
    }

    private static View dialogRoot() {
        // Dialogs are searched from the window's decor view, so titles and buttons are found along
        // with the content.
        return latestDialog().getWindow().getDecorView();
    }

    private static String clipboard(Context context) {
        // Reads the text of the primary clip's first item; this throws when nothing has been
        // copied.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void addressAndFreeStockComeFromTheWarehousesStockRows() {
        BarcodeDetailActivity activity = detail("8690000000011");
        TextView address = activity.findViewById(R.id.detail_adres);
        // The address arrives asynchronously, so the test waits for it; contentEquals compares the
        // CharSequence directly.
        await(() -> "A-01-02-3".contentEquals(address.getText()));

        activity.findViewById(R.id.btn_show_serbestler).performClick();
        // The free-stock dialog's title carries the record count, and waiting for the second
        // pallet code as well ensures the list has filled.
        awaitUi(() -> latestDialog() != null && findText(dialogRoot(), "📦 Serbestler (2 kayıt)") != null
                && findText(dialogRoot(), "PLT-10002") != null);
        // Tapping a pallet opens a second dialog whose message gives that pallet's own address,
        // which differs from the product address above.
        clickable(dialogRoot(), "PLT-10001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView info = latestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString().contains("📍 Adres: R-05-01-1"));
    }

    @Test
    public void favouriteCopyAndQrCode() {
        BarcodeDetailActivity activity = detail("8690000000011");
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals("✅ Favorilere eklendi", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.copy_sku).performClick();
        // The copy button puts the SKU, not the barcode, on the clipboard.
        assertEquals("100001", clipboard(activity));

        ImageView qr = activity.findViewById(R.id.qr_code_image);
        awaitUi(() -> qr.getDrawable() instanceof BitmapDrawable // the code, white around, not the placeholder
                && ((BitmapDrawable) qr.getDrawable()).getBitmap().getPixel(0, 0) == Color.WHITE);
        // Tapping the QR image opens a dialog titled with the barcode, and its positive button
        // copies the barcode.
        qr.performClick();
        await(() -> latestDialog() != null && findText(dialogRoot(), "QR Kod - 8690000000011") != null);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8690000000011", clipboard(activity));
    }

    @Test
    public void infoGoogleSearchAndShare() {
        BarcodeDetailActivity activity = detail("8690000000011");
        activity.findViewById(R.id.btn_info).performClick();
        TextView info = latestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString().contains("SAP Item Code: SAP100001"));

        activity.findViewById(R.id.btn_google_search).performClick();
        Intent google = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        assertEquals("www.google.com", google.getData().getHost());
        // The search query is the upper-case product name, a space, then the barcode.
        assertEquals("TAM YAĞLI SÜT 1L 8690000000011", google.getData().getQueryParameter("q"));

        // the gallery: the card's picture goes into the image row that MediaStore hands out
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Robolectric's content resolver hands out this stream for the /1 image row, so the
        // picture that share writes is captured in gallery.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        activity.findViewById(R.id.btn_share).performClick();
        awaitUi(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Sharing goes through a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("TAM YAĞLI SÜT 1L", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A PNG file starts with byte 0x89 followed by "PNG"; ISO-8859-1 maps each byte to one
        // char, so this compares the bytes exactly.
        assertEquals("\u0089PNG", new String(gallery.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void sevkCalculatorGivesTheLastShippingDate() {
        BarcodeDetailActivity activity = detail("8690000000011"); // sakıncalı sevk süresi 30 gün
        TextView sevk = activity.findViewById(R.id.detail_sevk_suresi);
        assertEquals("30 gün", sevk.getText().toString());
        activity.findViewById(R.id.til_sevk_suresi).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("010120");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 02.12.2019 is 30 days before 01.01.2020, since December has 31 days; the overdue day
        // count is matched with \d+ because it depends on today's date.
        assertNotNull(SyncTest.find(dialog.getWindow().getDecorView(),
                "(?s)Son Kullanma Tarihi: 01.01.2020.*Son Sevk Tarihi: 02.12.2019\n\n❌ Depoda kalma süresi \\d+ gün geçmiş!"));
    }

    /**
     * Opens the market dialog and returns it as the latest dialog shown.
     */
    private static Dialog market(BarcodeDetailActivity activity) {
        activity.findViewById(R.id.btn_market).performClick();
        return latestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The stand-in's placeholder photos are 96 px squares. */
    private static boolean photoShown(ImageView image) {
        // A bitmap of any other width counts as not shown, which tells a loaded photo apart from
        // other drawables.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96;
    }

    @Test
    public void marketShowsTheLiveProductAnArchivedSnapshotAndArchivePhotos() {
        Dialog live = market(detail("8690000000011"));
        ImageView image = live.findViewById(R.id.product_image);
        awaitUi(() -> photoShown(image));
        assertEquals("Tam Yağlı Süt 1 L", text(live, R.id.product_name));
        assertEquals("₺42,50", text(live, R.id.product_price));
        // The discount badge shows the percentage with a minus sign.
        assertEquals("-%15", text(live, R.id.discount_badge));
        assertNotNull(findText(live.getWindow().getDecorView(), "Saklama Koşulları"));
        image.performClick();
        // Tapping the photo opens an enlarged view of the same 96 px picture.
        assertTrue(photoShown(latestDialog().findViewById(R.id.enlarged_image)));

        // Barcode …028 is not on sale today, so the dialog warns, prices the archived record with
        // its date and shows the earlier price struck through.
        Dialog archived = market(detail("8690000000028"));
        awaitUi(() -> photoShown(archived.findViewById(R.id.product_image)));
        assertEquals("Bu ürün bugün satışta değil; 2025-03-14 tarihli arşiv kaydı gösteriliyor", text(archived, R.id.archive_warning_text));
        assertEquals("₺39,90 (2025-03-14)", text(archived, R.id.product_price));
        assertEquals("₺44,90", text(archived, R.id.product_struck_price));

        // Barcode …035 has only archive photos, so the name field shows a fixed label instead of a
        // product name.
        Dialog photos = market(detail("8690000000035"));
        awaitUi(() -> photoShown(photos.findViewById(R.id.product_image)));
        assertEquals("Fotoğraf Arşivi", text(photos, R.id.product_name));
    }

    @Test
    public void marketSaysSoWhenItHasNoProduct() {
        Dialog pending = market(detail("8690000000042")); // listed, product data not there yet
        awaitUi(() -> pending.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
        assertEquals("Ürün bilgileri henüz hazırlanıyor", text(pending, R.id.tv_no_data_message));

        // For a product missing from the catalogue, the message names its code.
        Dialog unknown = market(detail("8690000000059"));
        awaitUi(() -> unknown.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
        assertEquals("100005 kodlu ürün market kataloğunda bulunamadı", text(unknown, R.id.tv_no_data_message));
    }

    @Test
    public void closingTheDetailAndItsMarketDialogStopsTheirRequestQueues() throws Exception {
        BarcodeTest.scan(barcode, "8690000000042");
        // This snapshot of Volley threads, taken before the detail is built, is what
        // assertQueuesStopped compares against.
        Set<Thread> threads = volleyThreads();
        ActivityController<BarcodeDetailActivity> detail = Robolectric.buildActivity(BarcodeDetailActivity.class,
                shadowOf(barcode).getNextStartedActivity()).setup();
        Dialog market = market(detail.get());
        // Waiting for the market reply to be shown ensures its queue was used before closing.
        awaitUi(() -> market.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
        market.dismiss();
        // Runs the activity through pause, stop and destroy, so any cleanup tied to those steps
        // takes place.
        detail.pause().stop().destroy();
        assertQueuesStopped(threads);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
