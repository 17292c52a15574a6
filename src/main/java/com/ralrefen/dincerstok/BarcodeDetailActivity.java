/*
 * Shows one inventory item passed in the launching intent as a Parcelable. It fills read-only
 * fields, draws a QR image of the barcode and offers a favorite toggle backed by the local
 * database. onCreate reads the user and warehouse ids from shared preferences, binds the views,
 * displays the item and sends two Volley POSTs whose callbacks fill the report difference field
 * and the storage address field. The report reply is cached in currentReportItem and its two ids;
 * the edit dialog and updateReportItem read that cache, and a successful update fetches it again.
 * Other actions open dialogs built in code: a full attribute list, a shelf-life day calculator, a
 * table of records fetched per SKU, and a watermarked screenshot of the card's top slice that is
 * saved and shared.
 */
package com.ralrefen.dincerstok;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Volley callback, dialog listener and PixelCopy result below runs on the main thread, so
 * the views and the cached report fields are touched from one thread. Only the two QR encoders use
 * plain threads, and they hand their results back through runOnUiThread.
 */
public class BarcodeDetailActivity extends AppCompatActivity {

    private static final String TAG = "BarcodeDetailActivity";
    /**
     * Every request posts a JSON object to one of two scripts under this prefix, reports.php or
     * stok_adres_api.php, and the action key in that object chooses the operation the script
     * performs.
     */
    private static final String API_BASE = "https://warehouse.example/api/";
    /**
     * Preferences file that loadUserAndWarehouseData reads for user_id, user_name, user_sicil and
     * warehouse_id; nothing in this activity writes to it.
     */
    private static final String PREFS_NAME = "DepoYonetimPrefs";

    // Views
    private MaterialToolbar toolbar;
    /**
     * captureCardSliceUntilTanimWithMask looks up this same view again by id to measure the
     * screenshot slice.
     */
    private MaterialCardView detailCard;
    private ImageView qrCodeImage;

    private TextInputEditText detailSkuTanimi;
    private TextInputEditText detailBarkod;
    private TextInputEditText detailSkuKodu;
    /**
     * Bound to the same view id as etSevkSuresi; displayBarcodeDetails writes the shipment period
     * text through this reference.
     */
    private TextInputEditText detailSevkSuresi;
    private TextInputEditText detailRapor;
    private TextInputEditText detailRafOmru;
    private TextInputEditText detailBirim;
    private TextInputEditText detailAdres;
    private MaterialButton btnFavorite;
    private MaterialButton copyBarkod;
    private MaterialButton copySku;
    private MaterialButton copyTanim;

    private MaterialButton btnGoogleSearch;
    private MaterialButton btnInfo;
    private MaterialButton btnShare;
    /**
     * Opens the table of serbest records for the item's SKU, fetched fresh on every tap.
     */
    private MaterialButton btnShowSerbestler;

    private TextInputEditText etSevkSuresi;
    /**
     * Its end icon opens the day calculator dialog; the listener is set once in
     * setupClickListeners.
     */
    private TextInputLayout tilSevkSuresi;
    /**
     * Staff number string from preferences, sent only with report updates.
     */
    private String userSicil;
    /**
     * The report fetch callbacks switch this layout's end icon between none and a custom edit
     * icon, so the icon is visible only while a report entry is cached.
     */
    private TextInputLayout tilDetailRapor;
    private TextInputLayout tilAdres;

    // Data
    private BarcodeItem currentItem;
    /**
     * Local store of favorite flags keyed by barcode; opened in onCreate and closed in onDestroy.
     */
    private BarcodeDatabase database;
    private ClipboardManager clipboardManager;
    private SharedPreferences sharedPreferences;

    /**
     * Loaded once in onCreate; 0 stands for a missing preference and makes
     * loadUserAndWarehouseData close the screen.
     */
    private int userId;
    private String userName;
    private int warehouseId;

    /**
     * One Volley queue per activity instance, created in onCreate and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to rerun
     * the save-and-share flow.
     */
    private static final int RC_WRITE_EXTERNAL = 1001;

    /**
     * Cache from the last report lookup: handleReportDataResponse sets the ids and the raw JSON
     * together and clears all three together when the server has no entry. The edit dialog and
     * updateReportItem read them.
     */
    private Integer currentReportId = null;
    private Integer currentReportItemId = null;
    private JSONObject currentReportItem = null;
    /**
     * Kept in a field because handleReportDataResponse must reattach this same listener every time
     * it shows the report end icon.
     */
    private View.OnClickListener reportIconClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_detail);

        // The database, the queue and the preferences must exist before the steps below, which
        // read preferences and start network requests.
        database = new BarcodeDatabase(this);
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Runs before the views are bound. When it calls finish(), onCreate still runs every later
        // step, because finish only asks the system to close the activity.
        loadUserAndWarehouseData();
        initViews();
        // Starts the report and address requests before setupClickListeners assigns
        // reportIconClickListener. Volley posts responses to the main thread, so they are handled
        // only after onCreate returns, when the listener exists.
        getBarcodeItem();
        setupClickListeners();
        // Needs qrCodeImage from initViews and currentItem from getBarcodeItem, and shows a
        // placeholder when the item is missing.
        generateQRCode();
        updateFavoriteButton();
    }

    /**
     * Looks up every view field once. Later code uses these references without null checks, except
     * detailRapor and detailAdres in displayBarcodeDetails and the optional market button.
     */
    private void initViews() {
        toolbar = findViewById(R.id.top_app_bar);
        detailCard = findViewById(R.id.detail_card);
        qrCodeImage = findViewById(R.id.qr_code_image);

        detailSkuTanimi = findViewById(R.id.detail_sku_tanimi);
        detailBarkod = findViewById(R.id.detail_barkod);
        detailSkuKodu = findViewById(R.id.detail_sku_kodu);
        btnFavorite = findViewById(R.id.btn_favorite);

        detailSevkSuresi = findViewById(R.id.detail_sevk_suresi);
        detailRapor = findViewById(R.id.detail_rapor);
        tilDetailRapor = findViewById(R.id.til_detail_rapor);

        tilAdres = findViewById(R.id.til_adres);
        detailAdres = findViewById(R.id.detail_adres);

        copyBarkod = findViewById(R.id.copy_barkod);
        copySku = findViewById(R.id.copy_sku);
        copyTanim = findViewById(R.id.copy_tanim);

        tilSevkSuresi = findViewById(R.id.til_sevk_suresi);
        etSevkSuresi = findViewById(R.id.detail_sevk_suresi);

        btnGoogleSearch = findViewById(R.id.btn_google_search);
        btnInfo = findViewById(R.id.btn_info);
        btnShare = findViewById(R.id.btn_share);

        btnShowSerbestler = findViewById(R.id.btn_show_serbestler);

        // findViewById returns null for an id the layout lacks, so logging each key view shows
        // which lookup failed before a later call on it crashes.
        Log.d(TAG, "Views initialized:");
        Log.d(TAG, "qrCodeImage: " + (qrCodeImage != null ? "OK" : "NULL"));
        Log.d(TAG, "detailSkuTanimi: " + (detailSkuTanimi != null ? "OK" : "NULL"));
        Log.d(TAG, "detailBarkod: " + (detailBarkod != null ? "OK" : "NULL"));
        Log.d(TAG, "detailSkuKodu: " + (detailSkuKodu != null ? "OK" : "NULL"));
        Log.d(TAG, "detailAdres: " + (detailAdres != null ? "OK" : "NULL"));

        // Registering the toolbar as the action bar is what makes getSupportActionBar non-null.
        // Taps on the up arrow are handled by the navigation listener set in setupClickListeners.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Ürün Detayları");
        }

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void loadUserAndWarehouseData() {
        // Absent keys give 0 for the ids and an empty string for the names, so a user with no
        // stored warehouse reaches the check below.
        userId = sharedPreferences.getInt("user_id", 0);
        userName = sharedPreferences.getString("user_name", "");
        userSicil = sharedPreferences.getString("user_sicil", "");
        warehouseId = sharedPreferences.getInt("warehouse_id", 0);

        Log.d(TAG, "SharedPrefs Keys - userId: " + userId +
                ", userName: " + userName +
                ", userSicil: " + userSicil +
                ", warehouseId: " + warehouseId);

        // Either id at 0 closes the screen. warehouseId is still checked again before each
        // request, because onCreate keeps running after finish().
        if (userId == 0 || warehouseId == 0) {
            Log.e(TAG, "Critical: User or Warehouse ID is 0!");
            finish();
        }
    }

    private void getBarcodeItem() {
        Intent intent = getIntent();
        // The item arrives as a Parcelable under the barcode_item extra; without that extra the
        // screen has nothing to show and closes.
        if (intent != null && intent.hasExtra("barcode_item")) {
            currentItem = intent.getParcelableExtra("barcode_item");

            Log.d(TAG, "Item received: " + (currentItem != null ? "OK" : "NULL"));
            if (currentItem != null) {
                Log.d(TAG, "Barkod: " + currentItem.getBarkod());
                Log.d(TAG, "SKU: " + currentItem.getSkuKodu());
                Log.d(TAG, "Tanım: " + currentItem.getSkuTanimi());
            }

            // Also called when the extra held null. displayBarcodeDetails then logs and returns,
            // leaving every field empty and starting no requests.
            displayBarcodeDetails();
        } else {
            Log.e(TAG, "Intent extra 'barcode_item' bulunamadı");
            Toast.makeText(this, "Ürün bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
            // After finish() the rest of onCreate still binds listeners and asks for a QR code,
            // which falls back to the placeholder because currentItem is null.
            finish();
        }
    }

    /**
     * Fills the text fields at once from currentItem, then starts the two remote lookups whose
     * callbacks replace the loading text in the report and address fields.
     */
    private void displayBarcodeDetails() {
        if (currentItem == null) {
            Log.e(TAG, "currentItem is null!");
            return;
        }

        Log.d(TAG, "Displaying details...");

        // Ürün tanımı
        String tanim = (currentItem.getSkuTanimi() != null && !currentItem.getSkuTanimi().trim().isEmpty())
                ? currentItem.getSkuTanimi() : "Tanım bilgisi yok";
        // Each field shows a fixed placeholder when its value is null or only whitespace. The copy
        // buttons read this displayed text, not currentItem.
        detailSkuTanimi.setText(tanim);

        // Barkod
        String barkod = (currentItem.getBarkod() != null && !currentItem.getBarkod().trim().isEmpty())
                ? currentItem.getBarkod() : "Barkod bilgisi yok";
        detailBarkod.setText(barkod);

        // SKU Kodu
        String sku = (currentItem.getSkuKodu() != null && !currentItem.getSkuKodu().trim().isEmpty())
                ? currentItem.getSkuKodu() : "SKU kodu yok";
        detailSkuKodu.setText(sku);

        // Sevk süresi
        String sevk = (currentItem.getSakincaliSevkSuresi() != null && !currentItem.getSakincaliSevkSuresi().trim().isEmpty())
                ? currentItem.getSakincaliSevkSuresi() : "–";
        // The shipment period is shown as received, with a dash for a missing value;
        // getSevkSuresiDays later takes the digits out of the same string.
        detailSevkSuresi.setText(sevk);

        // Rapor bilgisi - fetch edilecek
        if (detailRapor != null) {
            // The loading text stays until the guard or a callback of fetchReportDataForBarcode
            // replaces it.
            detailRapor.setText("Yükleniyor...");
        }

        // Adres bilgisi - fetch edilecek
        if (detailAdres != null) {
            detailAdres.setText("Yükleniyor...");
        }

        // Rapor ve adres bilgilerini yükle
        fetchReportDataForBarcode();
        // Both requests go out at once and may complete in either order; each callback writes only
        // its own field.
        fetchAddressFromStokDB();
    }

    /**
     * Posts the barcode and warehouse id to reports.php to find this item's entry in a stock
     * report. handleReportDataResponse fills the report field and the cache, and updateReportItem
     * calls this method again to refresh after an edit.
     */
    private void fetchReportDataForBarcode() {
        Log.d(TAG, "fetchReportDataForBarcode called");

        if (currentItem == null || currentItem.getBarkod() == null) {
            detailRapor.setText("Boş");
            detailRapor.setTextColor(getResources().getColor(R.color.textColor));
            // Hiding the end icon here also keeps the edit dialog out of reach when no lookup
            // could be made.
            tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
            return;
        }

        if (warehouseId == 0) {
            detailRapor.setText("Depo seçili değil");
            detailRapor.setTextColor(getResources().getColor(R.color.textColor));
            tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
            return;
        }

        // Body sent: action get_barcode_report_info, the barcode string and the numeric warehouse
        // id.
        JSONObject params = new JSONObject();
        try {
            params.put("action", "get_barcode_report_info");
            params.put("barcode", currentItem.getBarkod());
            params.put("warehouse_id", warehouseId);
        } catch (JSONException e) {
            detailRapor.setText("Hata");
            tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
            return;
        }

        // A JsonObjectRequest with a body sends it as JSON and parses the reply as a JSON object.
        // A reply that is not a JSON object goes to the error callback, not the success one.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "reports.php", params,
                response -> handleReportDataResponse(response),
                error -> {
                    // On a network or parse failure only the field text and the icon change; the
                    // cached report entry keeps its previous values.
                    detailRapor.setText("Bağlantı hatası");
                    detailRapor.setTextColor(getResources().getColor(R.color.textColor));
                    tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
                });

        requestQueue.add(request);
    }

    /**
     * Caches the report entry and shows its difference value with a sign and a color. A reply
     * without success true and a report_item object clears the cache.
     */
    private void handleReportDataResponse(JSONObject response) {
        try {
            // getBoolean throws when success is missing or not a boolean; the catch then shows the
            // data error text.
            boolean success = response.getBoolean("success");

            if (success && response.has("report_item")) {
                currentReportItem = response.getJSONObject("report_item");
                // optInt gives 0 for a missing id or rapor_id, so these fields become 0, not null,
                // when the server leaves them out.
                currentReportItemId = currentReportItem.optInt("id");
                currentReportId = currentReportItem.optInt("rapor_id");

                // stok and kalan are read here but only fark is displayed; the edit dialog reads
                // all three again from currentReportItem.
                int stok = currentReportItem.optInt("stok", 0);
                int kalan = currentReportItem.optInt("kalan", 0);
                int fark = currentReportItem.optInt("fark", 0);

                String farkText;
                // Example: fark -3 shows as -3 in the error color, 5 shows as +5 in the success
                // color, and 0 shows as 0 in the plain text color.
                if (fark < 0) {
                    farkText = String.valueOf(fark);
                } else if (fark > 0) {
                    farkText = "+" + fark;
                } else {
                    farkText = "0";
                }

                detailRapor.setText(farkText);

                if (fark < 0) {
                    detailRapor.setTextColor(getResources().getColor(R.color.error));
                } else if (fark > 0) {
                    detailRapor.setTextColor(getResources().getColor(R.color.success));
                } else {
                    detailRapor.setTextColor(getResources().getColor(R.color.textColor));
                }

                tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                tilDetailRapor.setEndIconDrawable(R.drawable.add_report);
                // setEndIconMode clears the end icon's click listener, so it is set again here.
                tilDetailRapor.setEndIconOnClickListener(reportIconClickListener);

            } else {
                detailRapor.setText("Boş");
                detailRapor.setTextColor(getResources().getColor(R.color.textColor));
                // All three cache fields are cleared together, so the null check in the edit
                // dialog refuses to open for a barcode with no entry.
                currentReportItem = null;
                currentReportItemId = null;
                currentReportId = null;
                tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
            }

        } catch (JSONException e) {
            // A malformed reply hides the icon but leaves the previous cache fields untouched.
            detailRapor.setText("Veri hatası");
            tilDetailRapor.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }
    }

    /**
     * Asks stok_adres_api.php for the storage address of this SKU in the current warehouse and
     * writes it to the address field, showing a dash on every failure path.
     */
    private void fetchAddressFromStokDB() {
        Log.d(TAG, "fetchAddressFromStokDB called");

        // This lookup is keyed by SKU code, unlike the report lookup, so an item with a barcode
        // but no SKU can still get a report value but gets no address.
        if (currentItem == null || currentItem.getSkuKodu() == null || currentItem.getSkuKodu().isEmpty()) {
            Log.w(TAG, "Cannot fetch address - missing SKU code");
            detailAdres.setText("-");
            return;
        }

        if (warehouseId == 0) {
            Log.w(TAG, "Cannot fetch address - warehouse ID is 0");
            detailAdres.setText("-");
            return;
        }

        String skuKodu = currentItem.getSkuKodu();
        Log.d(TAG, "Fetching address for SKU: " + skuKodu + ", Warehouse: " + warehouseId);

        // Body sent: action get_address, sku_kodu and warehouse_id.
        JSONObject params = new JSONObject();
        try {
            params.put("action", "get_address");
            params.put("sku_kodu", skuKodu);
            params.put("warehouse_id", warehouseId);
            Log.d(TAG, "Request params: " + params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON error: " + e.getMessage());
            detailAdres.setText("-");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "stok_adres_api.php", params,
                response -> {
                    Log.d(TAG, "Address response: " + response.toString());
                    handleAddressResponse(response);
                },
                error -> {
                    Log.e(TAG, "Address fetch error: " + error.getMessage());
                    // networkResponse is null when no HTTP reply arrived, such as on a timeout or
                    // with no connection, so the status and body are logged only when the server
                    // answered with an error.
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Status code: " + error.networkResponse.statusCode);
                        try {
                            // The raw error body is decoded as UTF-8 only for the log.
                            String errorResponse = new String(error.networkResponse.data, "UTF-8");
                            Log.e(TAG, "Error response: " + errorResponse);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing error response");
                        }
                    }
                    detailAdres.setText("-");
                });

        requestQueue.add(request);
    }

    /**
     * Shows the adres value from a successful reply, turning blank values and JSON null into a
     * dash.
     */
    private void handleAddressResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            Log.d(TAG, "Address response success: " + success);

            if (success && response.has("adres")) {
                String adres = response.optString("adres", "-");
                // optString turns a JSON null into the text null, hence the string comparison; an
                // adres sent as JSON null therefore displays as a dash.
                if (adres == null || adres.trim().isEmpty() || adres.equals("null")) {
                    adres = "-";
                }
                Log.d(TAG, "Address found: " + adres);
                detailAdres.setText(adres);
            } else {
                Log.d(TAG, "No address found in response");
                detailAdres.setText("-");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing address response: " + e.getMessage());
            detailAdres.setText("-");
        }
    }

    /**
     * Renders the barcode as a QR bitmap sized to the image view, encodes it off the main thread
     * and fades it in. A missing or blank barcode shows the placeholder drawable.
     */
    private void generateQRCode() {
        if (currentItem == null || currentItem.getBarkod() == null || currentItem.getBarkod().trim().isEmpty()) {
            qrCodeImage.setImageResource(R.drawable.ic_qr_placeholder);
            return;
        }

        // post runs the work after the view has been laid out, so getWidth and getHeight return
        // measured sizes instead of 0.
        qrCodeImage.post(() -> {
            int dimension = Math.min(qrCodeImage.getWidth(), qrCodeImage.getHeight());
            if (dimension <= 0) {
                // If the view still reports no size, 140dp is used; at density 3 that is 420
                // pixels per side.
                dimension = (int) (140 * getResources().getDisplayMetrics().density);
            }
            final int safeDimension = dimension;

            // Encoding and the per-pixel fill run on a plain thread; at 420 pixels the loop below
            // makes 176,400 setPixel calls.
            new Thread(() -> {
                try {
                    String barcodeValue = currentItem.getBarkod();

                    QRCodeWriter qrCodeWriter = new QRCodeWriter();
                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    // The MARGIN hint sets the quiet zone to 1 module, so the code fills more of
                    // the small view.
                    hints.put(EncodeHintType.MARGIN, 1);

                    BitMatrix bitMatrix = qrCodeWriter.encode(barcodeValue, BarcodeFormat.QR_CODE,
                            safeDimension, safeDimension, hints);

                    // The bitmap is exactly safeDimension pixels square, and the loop reads only
                    // that many rows and columns of the matrix.
                    Bitmap qrBitmap = Bitmap.createBitmap(safeDimension, safeDimension, Bitmap.Config.ARGB_8888);
                    for (int x = 0; x < safeDimension; x++) {
                        for (int y = 0; y < safeDimension; y++) {
                            qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    // Views may only be changed on the UI thread, so the bitmap is handed back
                    // there and shown with a 300 ms fade.
                    runOnUiThread(() -> {
                        qrCodeImage.setImageBitmap(qrBitmap);
                        qrCodeImage.setAlpha(0f);
                        qrCodeImage.animate().alpha(1f).setDuration(300).start();
                    });

                } catch (WriterException e) {
                    // Only WriterException is caught; when encoding fails, the placeholder and a
                    // toast replace the image.
                    runOnUiThread(() -> {
                        qrCodeImage.setImageResource(R.drawable.ic_qr_placeholder);
                        Toast.makeText(this, "QR kod oluşturulamadı", Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();
        });
    }

    /**
     * Wires every button, end icon and the QR image. Called once from onCreate, after the views
     * and the item are in place.
     */
    private void setupClickListeners() {
        // The toolbar arrow closes the screen through the overridden finish(), which adds the
        // slide transition.
        toolbar.setNavigationOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            finish();
        });

        // Copy buttons pass the field's current text, so they copy whatever displayBarcodeDetails
        // put there.
        copyBarkod.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            copyToClipboard("Barkod", detailBarkod.getText().toString());
        });

        copySku.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            copyToClipboard("SKU Kodu", detailSkuKodu.getText().toString());
        });

        copyTanim.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            copyToClipboard("Ürün Tanımı", detailSkuTanimi.getText().toString());
        });

        btnGoogleSearch.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            performGoogleSearch();
        });

        btnInfo.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            showFullProductInfo();
        });

        btnShare.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            saveToGalleryAndShareSelectedViewsScreenshot();
        });

        // Sevk süresi hesaplama
        tilSevkSuresi.setEndIconOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            showCalculateDaysDialog();
        });

        // QR kod dialog
        qrCodeImage.setOnClickListener(v -> {
            // The QR image gives haptic feedback in place of the click animation the buttons use.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            showQRCodeDialog();
        });

        // Favori butonu
        btnFavorite.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            toggleFavorite();
        });

        // Rapor güncelleme
        tilDetailRapor.setEndIconOnClickListener(reportIconClickListener = v -> {
            // This lambda is stored in reportIconClickListener as it is attached, so
            // handleReportDataResponse can reattach it. It does nothing while no report entry is
            // cached.
            if (currentReportItem != null) {
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
                showUpdateReportDialog();
            }
        });

        tilAdres.setEndIconOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            Toast.makeText(BarcodeDetailActivity.this, "Son Stok verileri yüklendiğinden bu yana adres değişmiş olabilir, kontrol edin", Toast.LENGTH_LONG).show();
        });

        // Market ürün arama
        MaterialButton btnMarket = findViewById(R.id.btn_market);
        // The market button is optional: a layout without btn_market just gets no listener.
        if (btnMarket != null) {
            btnMarket.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
                showMarketProductDialog();
            });
        }

        btnShowSerbestler.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            fetchAndShowSerbestler();
        });
    }

    /**
     * Market ürün arama dialogunu açar
     */
    private void showMarketProductDialog() {
        if (currentItem == null) {
            Toast.makeText(this, "Ürün bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        // MarketProductDialog receives only the barcode and SKU code. The guard below needs at
        // least one of barcode, SKU code or description to be non-empty, so both values passed may
        // still be null or empty.
        String barkod = currentItem.getBarkod();
        String skuKodu = currentItem.getSkuKodu();
        String skuTanimi = currentItem.getSkuTanimi();

        // En az bir ürün bilgisi olmalı
        if ((barkod == null || barkod.isEmpty()) &&
                (skuKodu == null || skuKodu.isEmpty()) &&
                (skuTanimi == null || skuTanimi.isEmpty())) {
            Toast.makeText(this, "Ürün bilgisi eksik", Toast.LENGTH_SHORT).show();
            return;
        }

        // Market dialogunu aç
        MarketProductDialog dialog = new MarketProductDialog(this, barkod, skuKodu);
        dialog.show();
    }
    /**
     * Favori durumunu toggle eder
     */
    private void toggleFavorite() {
        if (currentItem == null || currentItem.getBarkod() == null) {
            Toast.makeText(this, "Ürün bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        // toggleFavorite returns the flag after the flip, and that value drives both the item's
        // copy of the flag and the toast below.
        boolean newState = database.toggleFavorite(currentItem.getBarkod());
        currentItem.setFavorite(newState);

        // Butonu güncelle
        updateFavoriteButton();

        // Kullanıcıya bilgi ver
        String message = newState ? "✅ Favorilere eklendi" : "❌ Favorilerden çıkarıldı";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // Haptic feedback
        findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * API'den serbest kayıtlarını alır ve gösterir
     */
    private void fetchAndShowSerbestler() {
        // Requests every serbest record for this SKU in the current warehouse;
        // handleSerbestlerResponse turns the reply into a dialog or a toast.
        if (currentItem == null || currentItem.getSkuKodu() == null || currentItem.getSkuKodu().isEmpty()) {
            Toast.makeText(this, "SKU kodu bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        if (warehouseId == 0) {
            Toast.makeText(this, "Depo bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        String skuKodu = currentItem.getSkuKodu();
        Log.d(TAG, "Fetching serbestler for SKU: " + skuKodu);

        // Body sent: action get_serbestler, sku_kodu and warehouse_id, to the same script as the
        // address lookup.
        JSONObject params = new JSONObject();
        try {
            params.put("action", "get_serbestler");
            params.put("sku_kodu", skuKodu);
            params.put("warehouse_id", warehouseId);
        } catch (JSONException e) {
            Toast.makeText(this, "İstek hazırlanamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "stok_adres_api.php", params,
                response -> {
                    Log.d(TAG, "Serbestler response: " + response.toString());
                    handleSerbestlerResponse(response);
                },
                error -> {
                    // A failure only shows a toast; nothing on screen changes.
                    Log.e(TAG, "Serbestler fetch error: " + error.getMessage());
                    Toast.makeText(BarcodeDetailActivity.this, "Veriler yüklenemedi", Toast.LENGTH_SHORT).show();
                });

        requestQueue.add(request);
    }

    /**
     * Serbestler response'unu işler
     */
    private void handleSerbestlerResponse(JSONObject response) {
        // Three outcomes: a non-empty serbestler array opens the table dialog; an empty array or a
        // reply without success true shows a not-found toast; malformed JSON shows a processing
        // error.
        try {
            boolean success = response.getBoolean("success");

            if (success && response.has("serbestler")) {
                JSONArray serbestlerArray = response.getJSONArray("serbestler");

                if (serbestlerArray.length() == 0) {
                    Toast.makeText(this, "Bu ürün için serbest kayıt bulunamadı", Toast.LENGTH_SHORT).show();
                    return;
                }

                showSerbestlerDialog(serbestlerArray);
            } else {
                Toast.makeText(this, "Serbest kayıt bulunamadı", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing serbestler response: " + e.getMessage());
            Toast.makeText(this, "Veri işlenemedi", Toast.LENGTH_SHORT).show();
        }
    }

    // Favorites butonunu güncelle
    private void updateFavoriteButton() {
        // Reads the flag from the database instead of trusting currentItem, then writes it back to
        // currentItem so both agree. Runs from onCreate, after each toggle and on every resume.
        if (currentItem != null && btnFavorite != null) {
            boolean isFavorite = database.isFavorite(currentItem.getBarkod());
            currentItem.setFavorite(isFavorite);

            if (isFavorite) {
                btnFavorite.setIconResource(R.drawable.ic_bookmark_filled);
                btnFavorite.setIconTintResource(R.color.gold);
            } else {
                btnFavorite.setIconResource(R.drawable.ic_bookmark);
                btnFavorite.setIconTintResource(R.color.textColor);
            }
        }
    }

    /**
     * Copies the trimmed text under the given clip label. Null or blank text shows a not-found
     * toast instead, and both messages use the same label.
     */
    private void copyToClipboard(String label, String text) {
        if (text != null && !text.trim().isEmpty()) {
            // Example: label Barkod and a value with surrounding spaces puts the trimmed value on
            // the clipboard and shows Barkod panoya kopyalandı.
            ClipData clip = ClipData.newPlainText(label, text.trim());
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(this, label + " panoya kopyalandı ✓", Toast.LENGTH_SHORT).show();

            findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else {
            Toast.makeText(this, label + " bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a browser search for the description, followed by the barcode when there is one. With
     * no description nothing is searched, even if a barcode exists.
     */
    private void performGoogleSearch() {
        if (currentItem != null && currentItem.getSkuTanimi() != null && !currentItem.getSkuTanimi().trim().isEmpty()) {
            String searchQuery = currentItem.getSkuTanimi().trim();

            if (currentItem.getBarkod() != null && !currentItem.getBarkod().trim().isEmpty()) {
                searchQuery += " " + currentItem.getBarkod();
            }

            try {
                // Uri.encode percent-escapes spaces and non-ASCII letters, so a query such as Süt
                // 1L becomes S%C3%BCt%201L.
                String encodedSearchQuery = Uri.encode(searchQuery);
                String searchUrl = "https://www.google.com/search?q=" + encodedSearchQuery;

                Intent searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));
                startActivity(searchIntent);
            } catch (Exception e) {
                // Catches the failure to find an app that can open the link, such as
                // ActivityNotFoundException.
                Toast.makeText(this, "Tarayıcı açılamadı", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Arama yapılacak ürün tanımı bulunamadı", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a larger QR code in a dialog with a copy action. Encoding runs on a plain thread; if
     * it fails, the dialog shows the barcode as text with the same copy action.
     */
    private void showQRCodeDialog() {
        if (currentItem != null && currentItem.getBarkod() != null) {
            new Thread(() -> {
                try {
                    String barcodeValue = currentItem.getBarkod();

                    QRCodeWriter qrCodeWriter = new QRCodeWriter();
                    // No hints are passed here, so the library's default margin applies instead of
                    // the MARGIN 1 used for the inline image. The requested size is 400 by 400.
                    BitMatrix bitMatrix = qrCodeWriter.encode(barcodeValue, BarcodeFormat.QR_CODE, 400, 400);

                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();
                    // The size comes from the matrix itself, and RGB_565 is enough for a two-color
                    // image while using half the memory of ARGB_8888.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    runOnUiThread(() -> {
                        // The image view is created here, after the bitmap exists, because views
                        // have to be built on the UI thread.
                        ImageView imageView = new ImageView(this);
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setPadding(24, 24, 24, 24);

                        new AlertDialog.Builder(this)
                                .setTitle("QR Kod - " + currentItem.getBarkod())
                                .setView(imageView)
                                .setPositiveButton("Kopyala", (dialog, which) -> {
                                    copyToClipboard("QR Kod", currentItem.getBarkod());
                                })
                                .setNegativeButton("Kapat", null)
                                .show();
                    });

                } catch (WriterException e) {
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(this)
                                .setTitle("QR Kod")
                                .setMessage("Barkod: " + currentItem.getBarkod())
                                .setPositiveButton("Kopyala", (dialog, which) -> {
                                    copyToClipboard("QR Kod", currentItem.getBarkod());
                                })
                                .setNegativeButton("Kapat", null)
                                .show();
                    });
                }
            }).start();
        }
    }

    /**
     * Builds a styled list of every non-empty item attribute and shows it in a dialog whose copy
     * button puts the same text, without styling, on the clipboard.
     */
    private void showFullProductInfo() {
        if (currentItem == null) return;

        SpannableStringBuilder info = new SpannableStringBuilder();

        info.append("Detaylı Ürün bilgileri\n");
        info.append("━━━━━━━━━━━━━\n\n");

        // Rows appear in this order, and addInfoStyled drops any row whose value is null or blank,
        // so the list length differs from item to item.
        addInfoStyled(info, "Ürün Tanımı", currentItem.getSkuTanimi());
        addInfoStyled(info, "Barkod", currentItem.getBarkod());
        addInfoStyled(info, "SKU Kodu", currentItem.getSkuKodu());
        addInfoStyled(info, "Birim", currentItem.getBirim());
        addInfoStyled(info, "Raf Ömrü", currentItem.getRafOmru());
        addInfoStyled(info, "Sevk Süresi", currentItem.getSakincaliSevkSuresi());
        addInfoStyled(info, "Sınıflandırma Kodu", currentItem.getSiniflandirmaKodu());
        addInfoStyled(info, "Grup Kodu", currentItem.getGrupKodu());
        addInfoStyled(info, "Küçük Birim", currentItem.getKucukBirim());
        addInfoStyled(info, "Büyük Birim", currentItem.getBuyukBirim());
        addInfoStyled(info, "SIM", currentItem.getSim());

        // Weights appear only when present and positive, with one decimal and a gram suffix; 250
        // shows as 250.0 g, using the default locale's decimal separator.
        if (currentItem.getNetAgirlik() != null && currentItem.getNetAgirlik() > 0) {
            addInfoStyled(info, "Net Ağırlık", String.format(Locale.getDefault(), "%.1f g", currentItem.getNetAgirlik()));
        }

        if (currentItem.getBrutAgirlik() != null && currentItem.getBrutAgirlik() > 0) {
            addInfoStyled(info, "Brüt Ağırlık", String.format(Locale.getDefault(), "%.1f g", currentItem.getBrutAgirlik()));
        }

        // A null or empty getDimensionInfo result leaves out the dimensions row.
        String dimensions = currentItem.getDimensionInfo();
        if (dimensions != null && !dimensions.isEmpty()) {
            addInfoStyled(info, "Boyutlar", dimensions);
        }

        addInfoStyled(info, "Depolama Türü", currentItem.getStorageType());
        addInfoStyled(info, "SAP Item Code", currentItem.getSapItemCode());
        addInfoStyled(info, "Giriş SKT Süre", currentItem.getGiristeSktKntSuresi());

        new AlertDialog.Builder(this)
                .setTitle("📋 Tüm Ürün Bilgileri")
                .setMessage(info)
                .setPositiveButton("Tümünü Kopyala", (dialog, which) -> {
                    // toString on the builder drops the bold and italic spans, so the clipboard
                    // receives plain text.
                    copyToClipboard("Tüm Ürün Bilgileri", info.toString());
                })
                .setNegativeButton("Kapat", null)
                .show();
    }

    /**
     * Appends one line as bold label, colon, italic value and newline; a null or blank value adds
     * nothing at all.
     */
    private void addInfoStyled(SpannableStringBuilder builder, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            int labelStart = builder.length();
            builder.append(label);
            // EXCLUSIVE_EXCLUSIVE stops a span from growing over text appended after it. Example:
            // with 40 characters already present, Birim is bold over 40 to 45 and the value is
            // italic from 47.
            builder.setSpan(new StyleSpan(Typeface.BOLD), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(": ");
            int valueStart = builder.length();
            builder.append(value);
            builder.setSpan(new StyleSpan(Typeface.ITALIC), valueStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("\n");
        }
    }

    /**
     * Receives the captured slice, or null when the card is not laid out or PixelCopy fails.
     */
    private interface BitmapCallback {
        void onReady(Bitmap bmp);
    }


    /**
     * Captures the card slice, adds the footer watermark and shares it through a cache file served
     * by FileProvider, which needs no storage permission.
     */
    private void shareSelectedViewsScreenshot() {
        captureCardSliceUntilTanimWithMask(capturedBitmap -> {
            if (capturedBitmap == null) {
                Toast.makeText(this, "Ekran görüntüsü alınamadı", Toast.LENGTH_SHORT).show();
                return;
            }

            Bitmap finalBitmap = makeFinalWithFooterWatermark(capturedBitmap, "SampleStockApp V3.0");

            // A null file means the PNG could not be written, and the flow ends with a toast.
            File imageFile = saveBitmapToCache(finalBitmap);
            if (imageFile != null) {
                // The authority is the package name plus .fileprovider and has to equal the
                // authority of a FileProvider declared in the app manifest, otherwise
                // getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".fileprovider",
                        imageFile);
                shareImageUri(imageUri);
            } else {
                Toast.makeText(this, "Görsel kaydedilemedi", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called by the share button. It captures the card slice, watermarks it, stores it in the
     * shared pictures collection, then opens the share chooser with the stored image's URI.
     */
    private void saveToGalleryAndShareSelectedViewsScreenshot() {
        // Before Q, writing to public storage needs WRITE_EXTERNAL_STORAGE. Without it the
        // permission is requested, and onRequestPermissionsResult reruns this method once it is
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!hasWritePermission()) {
                requestWritePermission();
                return;
            }
        }

        captureCardSliceUntilTanimWithMask(capturedBitmap -> {
            if (capturedBitmap == null) {
                Toast.makeText(this, "Ekran görüntüsü alınamadı", Toast.LENGTH_SHORT).show();
                return;
            }

            Bitmap finalBitmap = makeFinalWithFooterWatermark(capturedBitmap, "SampleStockApp V3.0");

            // Names are product_ followed by the current time in milliseconds, so repeated taps
            // create separate images.
            String fileName = String.format(Locale.getDefault(), "product_%d", System.currentTimeMillis());
            // saveToGallery returns null on any failure, which ends the flow with a toast instead
            // of sharing.
            Uri savedUri = saveToGallery(finalBitmap, fileName);

            if (savedUri != null) {
                shareImageUri(savedUri);
            } else {
                Toast.makeText(this, "Galeriye kaydedilemedi", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWritePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RC_WRITE_EXTERNAL);
    }

    /**
     * Only the write-permission request is handled here: a grant reruns the whole capture flow,
     * and a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_WRITE_EXTERNAL) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveToGalleryAndShareSelectedViewsScreenshot();
            } else {
                Toast.makeText(this, "Galeriye kaydetmek için izin gerekli", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Kartın üstünden tanım alanının altına kadar olan dilimi yakalar, kopyala butonlarını maskeler
    private void captureCardSliceUntilTanimWithMask(@NonNull BitmapCallback cb) {
        // The result reaches cb asynchronously. The slice is measured from live view positions, so
        // the capture reflects what is on screen at this moment, scroll position included.
        final View card = findViewById(R.id.detail_card);
        final View tanim = findViewById(R.id.tanim_input_layout);

        // Both views must be laid out with a non-zero size and be visible; otherwise cb receives
        // null at once.
        if (!isViewReady(card) || !isViewReady(tanim)) {
            cb.onReady(null);
            return;
        }

        // Window coordinates are used because PixelCopy takes its source rectangle in the window's
        // coordinate space.
        final Rect rCard = rectInWindow(card);
        final Rect rTanim = rectInWindow(tanim);

        // Slice sınırları (top -> tanim + 8dp)
        final Rect sliceRect = new Rect(rCard.left, rCard.top, rCard.right, rTanim.bottom + dp(8));

        // Example: a card top at 300 and a description bottom at 700, with density 2, give a slice
        // from 300 to 716, 416 pixels tall and as wide as the card.
        final Window win = getWindow();
        final Handler h = new Handler(Looper.getMainLooper());
        // The destination bitmap matches the slice size, and PixelCopy fills it from the source
        // rectangle.
        final Bitmap out = Bitmap.createBitmap(sliceRect.width(), sliceRect.height(), Bitmap.Config.ARGB_8888);

        // The callback runs on the main-looper handler h, so the findViewById calls inside it and
        // the call to cb happen on the UI thread.
        PixelCopy.request(win, sliceRect, out, result -> {
            if (result != PixelCopy.SUCCESS) {
                cb.onReady(null);
                return;
            }

            Canvas canvas = new Canvas(out);

            // Karalama maskesi için tek boya
            Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The mask uses the screen background color, so the buttons look erased instead of
            // covered by a visible block.
            paintMask.setColor(ContextCompat.getColor(this, R.color.Backgroundmain));

            // Maskelenecek kopyala butonları
            int[] staticIds = new int[]{
                    R.id.copy_barkod,
                    R.id.copy_sku,
                    R.id.copy_tanim
            };

            // Maske payı
            final int PAD = dp(6);

            // Buttons that are hidden or not laid out are skipped; a button outside the slice
            // fails the intersection test and is not painted.
            for (int id : staticIds) {
                View v = findViewById(id);
                if (!isViewReady(v)) continue;

                Rect r = rectInWindow(v);
                Rect rMask = new Rect();

                // Butonun slice içine düşen kısmını, payla genişleterek boya
                if (rMask.setIntersect(r, sliceRect)) {
                    // The intersection is in window coordinates, so it is shifted by the slice
                    // origin to become bitmap coordinates.
                    rMask.offset(-sliceRect.left, -sliceRect.top);
                    // A negative inset grows the rectangle by PAD on every side, so the paint also
                    // covers pixels just around the button. At density 2 PAD is 12, so 880,100 to
                    // 960,160 becomes 868,88 to 972,172, and the canvas clips any part past the
                    // bitmap edge.
                    rMask.inset(-PAD, -PAD);

                    canvas.drawRect(rMask, paintMask);
                }
            }

            cb.onReady(out);
        }, h);
    }

    // ==============================
    // LAYOUT / DPI
    // ==============================
    private boolean isViewReady(View v) {
        // A view counts as ready only when it exists, has a laid-out size above zero and is
        // VISIBLE; INVISIBLE and GONE both fail.
        return v != null && v.getWidth() > 0 && v.getHeight() > 0 && v.getVisibility() == View.VISIBLE;
    }

    private Rect rectInWindow(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // Turns the view's window position into a rectangle of its own width and height, in the
        // same coordinate space as the slice.
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    private int dp(int dp) {
        // Converts dp to pixels by truncating, so dp(6) at density 2.625 gives 15, not 16.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private float spToPx(float sp) {
        // scaledDensity includes the user's font scale, so the watermark text grows with the
        // system font size setting.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }


    // ==============================
    // FINAL: %90 + footer watermark
    // ==============================
    private Bitmap makeFinalWithFooterWatermark(@NonNull Bitmap src, @NonNull String watermarkText) {
        // Puts the slice, shrunk to 90 percent, centred on a white canvas with a margin, then a
        // 1dp separator and a footer strip with the watermark text at the bottom right.
        float scale = 0.90f;

        int pad = dp(12);        // dış beyaz alan
        int footerH = dp(36);    // watermark için ayrı footer
        int borderH = dp(1);     // üstte ince çizgi

        // Math.max keeps each side at least one pixel, so a very small source still gives a valid
        // bitmap size.
        int sw = Math.max(1, Math.round(src.getWidth() * scale));
        int sh = Math.max(1, Math.round(src.getHeight() * scale));

        // Example at density 2 with a 1000 by 600 slice: sw is 900, sh is 540, pad is 24 and the
        // footer 72, so the result is 948 wide and 540 plus 48 plus 72, that is 660, tall.
        int W = sw + pad * 2;
        int H = sh + pad * 2 + footerH;

        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        // 1) Tüm zemin beyaz
        c.drawColor(Color.WHITE);

        // 2) Slice'i ortalanmış ve küçültülmüş biçimde çiz
        int left = (W - sw) / 2;
        // left works out to pad, because W is sw plus two pads; in the example the slice covers 24
        // to 924 horizontally and 24 to 564 vertically.
        int top = pad;

        Rect dst = new Rect(left, top, left + sw, top + sh);
        // Drawing the whole source into the smaller dst rectangle is what applies the 90 percent
        // scale.
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), dst, null);

        // 3) Altına ince bir separator
        Paint sep = new Paint(Paint.ANTI_ALIAS_FLAG);
        sep.setColor(Color.parseColor("#E0E0E0"));
        // The separator runs across the full width just under the slice, from y 564 to 566 in the
        // example.
        c.drawRect(0, top + sh, W, top + sh + borderH, sep);

        // 4) Footer zemini
        Paint footerBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerBg.setColor(Color.parseColor("#F9F9F9"));
        // The footer background fills from the separator to the bottom edge, 566 to 660 in the
        // example.
        c.drawRect(0, top + sh + borderH, W, H, footerBg);

        // 5) Footer watermark
        Paint wm = new Paint(Paint.ANTI_ALIAS_FLAG);
        wm.setColor(Color.parseColor("#80000000"));
        wm.setTextSize(spToPx(14));
        wm.setTypeface(Typeface.DEFAULT_BOLD);

        Rect tb = new Rect();
        // The text is measured so that its right edge can sit 10dp from the canvas edge.
        wm.getTextBounds(watermarkText, 0, watermarkText.length(), tb);

        float tx = W - dp(10) - tb.width();
        // ty is the text baseline, 10dp above the bottom edge, which is 640 in the example.
        float ty = H - dp(10);

        c.drawText(watermarkText, tx, ty, wm);

        return out;
    }


    /**
     * Writes the bitmap as a PNG into a screenshots folder in the app cache and returns the file,
     * or null if an IOException occurs.
     */
    private File saveBitmapToCache(Bitmap bitmap) {
        try {
            File cachePath = new File(getCacheDir(), "screenshots");
            if (!cachePath.exists()) cachePath.mkdirs();

            String fileName = String.format(Locale.getDefault(),
                    "product_%d.png",
                    System.currentTimeMillis());

            File file = new File(cachePath, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the bitmap in the shared pictures collection and returns its content URI, or null
     * when the resolver refuses or any exception occurs. The two branches follow the storage rules
     * before and from Q.
     */
    private Uri saveToGallery(Bitmap bitmap, String fileName) {
        try {
            // Before Q: writes the file straight into a public pictures subfolder, then registers
            // it in MediaStore with its path and asks the media scanner to index it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "SampleStockApp");
                if (!picDir.exists()) picDir.mkdirs();

                File imageFile = new File(picDir, fileName + ".png");
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // DATA carries the absolute path, so the inserted row points at the file already
                // written.
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                MediaScannerConnection.scanFile(this, new String[]{imageFile.getAbsolutePath()}, null, null);
                return uri;
            } else {
                // From Q on: inserts the row first with a relative path, then streams the PNG into
                // the URI the resolver returns; no storage permission is needed in this branch.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SampleStock");

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means the insert was refused, which leaves nowhere to write.
                if (uri == null) return null;

                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return null;
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                return uri;
            }
        } catch (Exception e) {
            // Any failure in either branch, including security or I/O errors, is reported as null.
            return null;
        }
    }

    /**
     * Sends the image URI to a chooser with the product description, or a generic label, as the
     * subject.
     */
    private void shareImageUri(Uri imageUri) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/png");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Grants the receiving app read access to the content URI, which it could not open
            // without this grant.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String shareSubject = (currentItem != null && currentItem.getSkuTanimi() != null && !currentItem.getSkuTanimi().trim().isEmpty())
                    ? currentItem.getSkuTanimi()
                    : "Ürün Bilgisi";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);

            startActivity(Intent.createChooser(sharingIntent, "Ürün bilgisini paylaş"));
        } catch (Exception e) {
            Toast.makeText(this, "Paylaşım uygulaması bulunamadı", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a dialog in code that takes an expiry date, typed or picked, and shows how many days
     * the item may stay before its last allowed shipment date, based on the item's shipment
     * period.
     */
    private void showCalculateDaysDialog() {
        if (currentItem == null) return;

        // Create layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 24);

        // Title
        TextView titleText = new TextView(this);
        titleText.setText("Depoda Kalma Süresi Hesaplama");
        titleText.setTextSize(18);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setPadding(0, 0, 0, 24);
        titleText.setTextColor(getResources().getColor(android.R.color.black));
        layout.addView(titleText);

        // Info text about sevk süresi
        TextView infoText = new TextView(this);
        // Read once when the dialog opens and captured by the Hesapla listener, so the period
        // stays fixed for the life of this dialog.
        final int sevkSuresi = getSevkSuresiDays();
        infoText.setText("Ürünün son kullanma tarihini girin.\nSakıncalı sevk süresi: " + sevkSuresi + " gün");
        infoText.setTextSize(14);
        infoText.setPadding(0, 0, 0, 16);
        infoText.setTextColor(getResources().getColor(android.R.color.black));
        layout.addView(infoText);

        // Create horizontal layout for date input and calendar button
        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Date input with TextInputLayout
        TextInputLayout dateInputLayout = new TextInputLayout(this);
        dateInputLayout.setHint("Son Kullanma Tarihi (gg.aa.yyyy veya ggaayy)");
        dateInputLayout.setBoxStrokeWidth(2);
        dateInputLayout.setBoxCornerRadii(8, 8, 8, 8);
        TextInputEditText dateInput = new TextInputEditText(this);

        // Plain text input, not a date type, because the field also accepts compact digit forms
        // such as 150325.
        dateInput.setInputType(InputType.TYPE_CLASS_TEXT);
        dateInput.setTextSize(16);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 lets the input take all the horizontal space the calendar
        // button leaves.
        inputParams.weight = 1.0f;
        inputParams.setMarginEnd(16);
        dateInputLayout.setLayoutParams(inputParams);
        dateInputLayout.addView(dateInput);
        inputLayout.addView(dateInputLayout);

        // Calendar button
        MaterialButton calendarButton = new MaterialButton(this);
        calendarButton.setText("📅");
        calendarButton.setTextSize(16);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        calendarButton.setLayoutParams(buttonParams);
        inputLayout.addView(calendarButton);

        layout.addView(inputLayout);

        // Result text (initially hidden)
        TextView resultText = new TextView(this);
        resultText.setPadding(0, 24, 0, 0);
        resultText.setTextSize(16);
        resultText.setTypeface(Typeface.DEFAULT_BOLD);
        resultText.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        resultText.setVisibility(View.GONE);
        layout.addView(resultText);

        // Build dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("Hesapla", null) // Will be overridden below
                .setNegativeButton("Kapat", null)
                .create();

        // Calendar button click
        calendarButton.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    BarcodeDetailActivity.this,
                    (view, year, month, dayOfMonth) -> {
                        // DatePickerDialog months start at 0, hence the +1; picking 5 March 2025
                        // writes 05.03.2025, a form parseDate accepts.
                        String dateStr = String.format("%02d.%02d.%04d", dayOfMonth, month + 1, year);
                        dateInput.setText(dateStr);
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        });

        // The dialog must be shown before getButton returns the positive button. Replacing that
        // button's click listener afterwards keeps the dialog open after Hesapla, so the result
        // stays visible and can be recalculated.
        dialog.show();

        // Override positive button click
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> {
            String dateStr = dateInput.getText().toString().trim();

            if (dateStr.isEmpty()) {
                Toast.makeText(this, "Lütfen tarihi girin", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // parseDate returns null for a form or length it does not handle and for a string
                // that fails to parse, and both are reported as an invalid format.
                Date sonKullanmaTarihi = parseDate(dateStr);
                if (sonKullanmaTarihi == null) {
                    Toast.makeText(this, "Geçersiz tarih formatı", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each press recalculates against the current time and replaces the previous
                // result text.
                String result = calculateRemainingDays(sonKullanmaTarihi, sevkSuresi);
                resultText.setText(result);
                resultText.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Toast.makeText(this, "Hesaplama hatası: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes the shipment period in days from the item's text by keeping only its digits; a null
     * value gives 0.
     */
    private int getSevkSuresiDays() {
        if (currentItem == null || currentItem.getSakincaliSevkSuresi() == null) {
            return 0;
        }

        String sevkSuresiStr = currentItem.getSakincaliSevkSuresi();
        // Example: 45 gün becomes 45. Text with no digits leaves an empty string, and too many
        // digits overflow int; in both cases parseInt fails and 0 is returned.
        String numericPart = sevkSuresiStr.replaceAll("[^0-9]", "");

        try {
            return Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Binds parsed serbest records to rows of item_serbest_row. The class is static, so it is
     * given the context it needs for colors.
     */
    private static class SerbestlerAdapter extends RecyclerView.Adapter<SerbestlerAdapter.ViewHolder> {

        interface OnItemClickListener {
            void onItemClick(SerbestItem item, int position);
        }

        private Context context;
        private List<SerbestItem> items;
        private OnItemClickListener listener;

        SerbestlerAdapter(Context context, List<SerbestItem> items, OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_serbest_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SerbestItem item = items.get(position);

            // The first column shows the 1-based row number.
            holder.tvIndex.setText(String.valueOf(position + 1));
            holder.tvSkuTanimi.setText(item.skuTanimi);
            holder.tvMiktar.setText(item.miktar);
            holder.tvBirim.setText(item.birim);
            holder.tvMiktar2.setText(item.miktar2);
            holder.tvBirim2.setText(item.birim2);
            holder.tvPalet.setText(item.paletNo);
            holder.tvAdres.setText(item.adres);
            holder.tvUretim.setText(item.uretimTarihi);
            holder.tvSkt.setText(item.skt);
            holder.tvGiris.setText(item.girisTarihi);

            // Alternatif satır renklendirme
            if (position % 2 == 0) {
                // Even positions get the gray_50 background and odd ones white, which stripes the
                // table.
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_50));
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }

            // Click listener
            holder.itemView.setOnClickListener(v -> {
                // The listener receives the position captured at bind time, and the caller adds 1
                // to show it as the row number.
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the eleven cell views of one row; they are looked up once per inflated row and
         * reused as rows scroll.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvIndex, tvSkuTanimi, tvMiktar, tvBirim, tvMiktar2, tvBirim2;
            TextView tvPalet, tvAdres, tvUretim, tvSkt, tvGiris;

            ViewHolder(View itemView) {
                super(itemView);
                tvIndex = itemView.findViewById(R.id.tv_index);
                tvSkuTanimi = itemView.findViewById(R.id.tv_sku_tanimi);
                tvMiktar = itemView.findViewById(R.id.tv_miktar);
                tvBirim = itemView.findViewById(R.id.tv_birim);
                tvMiktar2 = itemView.findViewById(R.id.tv_miktar_2);
                tvBirim2 = itemView.findViewById(R.id.tv_birim_2);
                tvPalet = itemView.findViewById(R.id.tv_palet);
                tvAdres = itemView.findViewById(R.id.tv_adres);
                tvUretim = itemView.findViewById(R.id.tv_uretim);
                tvSkt = itemView.findViewById(R.id.tv_skt);
                tvGiris = itemView.findViewById(R.id.tv_giris);
            }
        }
    }

    /**
     * Display-ready copy of one serbest record: every field is a string, with a dash for a missing
     * key.
     */
    private class SerbestItem {
        String skuTanimi, miktar, birim, miktar2, birim2, paletNo, adres;
        String uretimTarihi, skt, girisTarihi;

        SerbestItem(JSONObject json) {
            // Quantities and dates pass through the helpers below, which also turn a JSON null,
            // read back as the text null, into a dash.
            skuTanimi = json.optString("sku_tanimi", "-");
            miktar = formatMiktar(json.optString("miktar", "-"));
            birim = json.optString("birim", "-");
            miktar2 = formatMiktar(json.optString("miktar_2", "-"));
            birim2 = json.optString("birim_2", "-");
            paletNo = json.optString("palet_no", "-");
            adres = json.optString("adres", "-");
            uretimTarihi = formatDate(json.optString("uretim_tarihi", "-"));
            skt = formatDate(json.optString("skt", "-"));
            girisTarihi = formatDate(json.optString("giris_tarihi", "-"));
        }

        /**
         * Shows whole numbers without decimals and other numbers with two; placeholder-like input
         * becomes a dash, and text that is not a number is kept as it is.
         */
        private String formatMiktar(String miktar) {
            if (miktar == null || miktar.trim().isEmpty() || miktar.equals("null") || miktar.equals("-")) {
                return "-";
            }
            try {
                double value = Double.parseDouble(miktar);
                // Example: 12.0 gives 12; 3.456 gives 3.46 with the default locale's separator, or
                // 3,46 where commas are used; 12 kutu is returned unchanged.
                if (value == Math.floor(value)) {
                    return String.valueOf((int) value);
                } else {
                    return String.format(Locale.getDefault(), "%.2f", value);
                }
            } catch (NumberFormatException e) {
                return miktar;
            }
        }

        /**
         * Dates are not reformatted, only replaced by a dash when missing.
         */
        private String formatDate(String date) {
            if (date == null || date.trim().isEmpty() || date.equals("null") || date.equals("-")) {
                return "-";
            }
            return date;
        }
    }

    /**
     * Shows every field of one record as multi-line text. index is already 1-based and matches the
     * table's first column.
     */
    private void showDetailedSerbestInfoFromItem(SerbestItem item, int index) {
        StringBuilder info = new StringBuilder();
        info.append("SERBEST #").append(index).append("\n\n");
        info.append("📦 SKU Tanımı:\n").append(item.skuTanimi).append("\n\n");
        info.append("📊 Miktar: ").append(item.miktar).append("\n");
        info.append("📏 Birim: ").append(item.birim).append("\n");
        info.append("📊 Miktar-2: ").append(item.miktar2).append("\n");
        info.append("📏 Birim-2: ").append(item.birim2).append("\n\n");
        info.append("🏷️ Palet No: ").append(item.paletNo).append("\n");
        info.append("📍 Adres: ").append(item.adres).append("\n\n");
        info.append("🏭 Üretim Tarihi: ").append(item.uretimTarihi).append("\n");
        info.append("⏰ SKT: ").append(item.skt).append("\n");
        info.append("📥 Giriş Tarihi: ").append(item.girisTarihi).append("\n");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Detaylı Bilgi")
                .setMessage(info.toString())
                .setPositiveButton("Kapat", null)
                .show();
    }

    /**
     * Builds the header row of the table with fixed column widths in dp; the row cells come from
     * item_serbest_row, so their widths are set in that layout.
     */
    private LinearLayout createRecyclerHeaderRow() {
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setBackgroundColor(getResources().getColor(R.color.primary));
        headerRow.setPadding(8, 12, 8, 12);
        // A minimum width in pixels keeps the header at least this wide inside the horizontal
        // scroll.
        headerRow.setMinimumWidth(1200);

        String[] headers = {"#", "SKU Tanımı", "Miktar", "Birim", "Mkt-2", "Brm-2", "Palet", "Adres", "Üretim", "SKT", "Giriş"};
        // One width in dp per header label; together they are 940dp, about 1880 pixels at density
        // 2.
        int[] widths = {40, 200, 70, 60, 70, 60, 80, 120, 80, 80, 80};

        for (int i = 0; i < headers.length; i++) {
            TextView textView = new TextView(this);
            // Converted by truncation, like dp(): 40dp at density 2.625 is 105 pixels.
            int width = (int) (widths[i] * getResources().getDisplayMetrics().density);
            textView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(headers[i]);
            textView.setTextSize(11);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(6, 0, 6, 0);
            textView.setSingleLine(true);
            headerRow.addView(textView);
        }

        return headerRow;
    }

    /**
     * Parses every record first, then builds the table: a header row, a divider and a RecyclerView
     * stacked in a vertical container inside a HorizontalScrollView, so header and rows scroll
     * sideways together.
     */
    private void showSerbestlerDialog(JSONArray serbestlerArray) {
        try {
            List<SerbestItem> serbestItems = new ArrayList<>();
            for (int i = 0; i < serbestlerArray.length(); i++) {
                // getJSONObject throws when an element is not an object, which cancels the whole
                // dialog with a toast.
                serbestItems.add(new SerbestItem(serbestlerArray.getJSONObject(i)));
            }

            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // HorizontalScrollView ekle
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
            horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // WRAP_CONTENT width lets the container grow to the header's width, which gives the
            // scroll view something to scroll.
            LinearLayout tableContainer = new LinearLayout(this);
            tableContainer.setOrientation(LinearLayout.VERTICAL);
            tableContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Header ekle
            tableContainer.addView(createRecyclerHeaderRow());

            // Divider
            View divider = new View(this);
            // The divider height of 3 is in pixels, not dp.
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 3));
            divider.setBackgroundColor(getResources().getColor(R.color.primary));
            tableContainer.addView(divider);

            // RecyclerView ekle
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // Tapping a row opens the detail dialog with the row number, position plus one.
            SerbestlerAdapter adapter = new SerbestlerAdapter(this, serbestItems,
                    (item, position) -> showDetailedSerbestInfoFromItem(item, position + 1));
            recyclerView.setAdapter(adapter);

            tableContainer.addView(recyclerView);
            horizontalScrollView.addView(tableContainer);
            mainLayout.addView(horizontalScrollView);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("📦 Serbestler (" + serbestItems.size() + " kayıt)")
                    .setView(mainLayout)
                    .setPositiveButton("Kapat", null)
                    .show();

        } catch (JSONException e) {
            Log.e(TAG, "Error showing serbestler dialog: " + e.getMessage());
            Toast.makeText(this, "Dialog oluşturulamadı", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Accepts three forms and returns midnight of that day in the default time zone, or null: any
     * text with a dot is parsed as dd.MM.yyyy, six characters as ddMMyy in the 2000s, and eight as
     * ddMMyyyy.
     */
    private Date parseDate(String dateStr) {
        try {
            if (dateStr.contains(".")) {
                // Format: dd.mm.yyyy
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(dateStr);
            } else if (dateStr.length() == 6) {
                // Format: ddmmyy
                String day = dateStr.substring(0, 2);
                String month = dateStr.substring(2, 4);
                // Six-digit input always lands in the years 2000 to 2099; for example 150325
                // becomes 15.03.2025.
                String year = "20" + dateStr.substring(4, 6); // Assume 20xx
                String formattedDate = day + "." + month + "." + year;
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(formattedDate);
            } else if (dateStr.length() == 8) {
                // Format: ddmmyyyy
                String day = dateStr.substring(0, 2);
                String month = dateStr.substring(2, 4);
                // Example: 15032025 becomes 15.03.2025 before parsing.
                String year = dateStr.substring(4, 8);
                String formattedDate = day + "." + month + "." + year;
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(formattedDate);
            }
        } catch (ParseException e) {
            Log.e(TAG, "Date parse error: " + e.getMessage());
        }
        // Other lengths without a dot, such as seven digits, end here along with parse failures.
        return null;
    }

    /**
     * Subtracts the shipment period from the expiry date to get the last shipment date, counts
     * whole days from now until then, and returns a multi-line summary ending in one of three
     * verdicts.
     */
    private String calculateRemainingDays(Date sonKullanmaTarihi, int sevkSuresi) {
        // Calculate last sending date (subtract sevkSuresi from expiry date)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sonKullanmaTarihi);
        // Calendar.add handles month and year rollover; expiry 30.06.2025 with a 60-day period
        // gives 01.05.2025.
        calendar.add(Calendar.DAY_OF_MONTH, -sevkSuresi);
        Date sonSevkTarihi = calendar.getTime();

        // Calculate remaining days
        Date today = new Date();
        long diffInMillis = sonSevkTarihi.getTime() - today.getTime();
        // toDays truncates toward zero, so anything less than a full day either side of now counts
        // as 0. Example: 01.05 at midnight, seen from 20.04 at noon, is 10.5 days away and shows
        // 10.
        long daysRemaining = TimeUnit.MILLISECONDS.toDays(diffInMillis);

        // Format dates (dd.MM.yyyy)
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String sonKullanmaStr = sdf.format(sonKullanmaTarihi);
        String sonSevkStr = sdf.format(sonSevkTarihi);

        StringBuilder result = new StringBuilder();
        result.append("Son Kullanma Tarihi: ").append(sonKullanmaStr).append("\n");
        result.append("Sakıncalı Sevk Süresi: ").append(sevkSuresi).append(" gün\n");
        result.append("Son Sevk Tarihi: ").append(sonSevkStr).append("\n\n");

        // A positive count means the item may stay, 0 means the last shipment date is within a day
        // of now, and a negative count reports how many days have passed.
        if (daysRemaining > 0) {
            result.append("✅ Depoda ").append(daysRemaining).append(" gün daha kalabilir");
        } else if (daysRemaining == 0) {
            result.append("⚠️ Bugün iadeye çıkılmalı!");
        } else {
            result.append("❌ Depoda kalma süresi ").append(Math.abs(daysRemaining)).append(" gün geçmiş!");
        }

        return result.toString();
    }

    // Report item update dialog with history
    private void showUpdateReportDialog() {
        // Opens only when the report lookup cached an entry; the end icon that calls this method
        // is hidden otherwise.
        if (currentReportItem == null || currentReportItemId == null) {
            Toast.makeText(this, "Bu ürün raporda kayıtlı değil", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update_report_item, null);

        // dialog_update_report_item must contain these five ids.
        TextInputEditText etStok = dialogView.findViewById(R.id.et_stok);
        TextInputEditText etKalan = dialogView.findViewById(R.id.et_kalan);
        TextInputEditText etFark = dialogView.findViewById(R.id.et_fark);
        TextView tvProductInfo = dialogView.findViewById(R.id.tv_product_info);
        TextView tvCurrentValues = dialogView.findViewById(R.id.tv_current_values);

        // Set product info
        tvProductInfo.setText(currentItem.getSkuTanimi() + "\n" + currentItem.getBarkod());

        // Set current values from currentReportItem
        try {
            // getInt throws when a field is missing or not numeric; the inputs then stay empty,
            // but the dialog still opens.
            int stok = currentReportItem.getInt("stok");
            int kalan = currentReportItem.getInt("kalan");
            int fark = currentReportItem.getInt("fark");

            // Mevcut değerleri göster
            tvCurrentValues.setText(String.format("Mevcut: Stok=%d, Fiili=%d, Fark=%d", stok, kalan, fark));
            tvCurrentValues.setVisibility(View.VISIBLE);

            // Input'lara değerleri yerleştir
            etStok.setText(String.valueOf(stok));
            etKalan.setText(String.valueOf(kalan));
            etFark.setText(String.valueOf(fark));
        } catch (JSONException e) {
            Log.e(TAG, "Error setting values: " + e.getMessage());
        }

        // Auto-calculate fark when stok or kalan changes
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to stok or kalan recalculates fark. etFark has no watcher, so a manual
                // edit there is overwritten on the next change and is not used on submit.
                calculateFark(etStok, etKalan, etFark);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // The initial values were set before the watchers were attached, so the fark shown at
        // first is the server's value, not a recomputed one.
        etStok.addTextChangedListener(watcher);
        etKalan.addTextChangedListener(watcher);

        // Build and show dialog
        new MaterialAlertDialogBuilder(this)
                .setTitle("Rapor Güncelle")
                .setView(dialogView)
                .setPositiveButton("Güncelle", (dialog, which) -> {
                    String stokText = etStok.getText().toString().trim();
                    String kalanText = etKalan.getText().toString().trim();

                    // Empty or non-integer input stops the update with the same toast.
                    if (stokText.isEmpty() || kalanText.isEmpty()) {
                        Toast.makeText(this, "Stok ve Fiili alanları zorunludur", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int stok, kalan;
                    try {
                        stok = Integer.parseInt(stokText);
                        kalan = Integer.parseInt(kalanText);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Stok ve Fiili alanları zorunludur", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // fark is recomputed from the submitted numbers, not read from the field; stok
                    // 10 and kalan 7 send fark -3.
                    int fark = kalan - stok;

                    // Sends the cached ids with the new numbers; the refresh after a success then
                    // updates the cache.
                    updateReportItem(currentReportItemId, currentReportId, stok, kalan, fark);
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    /**
     * Live fark preview: kalan minus stok, colored like the report field. It is cleared when
     * either input is empty or not an integer, such as a lone minus sign while typing.
     */
    private void calculateFark(TextInputEditText etStok, TextInputEditText etKalan, TextInputEditText etFark) {
        try {
            String stokStr = etStok.getText().toString();
            String kalanStr = etKalan.getText().toString();

            if (!stokStr.isEmpty() && !kalanStr.isEmpty()) {
                int stok = Integer.parseInt(stokStr);
                int kalan = Integer.parseInt(kalanStr);
                int fark = kalan - stok;
                etFark.setText(String.valueOf(fark));

                // Fark değerine göre renk belirle
                if (fark < 0) {
                    etFark.setTextColor(getResources().getColor(R.color.error)); // Kırmızı
                } else if (fark > 0) {
                    etFark.setTextColor(getResources().getColor(R.color.success)); // Yeşil
                } else {
                    etFark.setTextColor(getResources().getColor(R.color.black)); // Siyah
                }
            } else {
                etFark.setText("");
            }
        } catch (NumberFormatException e) {
            etFark.setText("");
        }
    }

    /**
     * Posts the new values together with the previous ones from the cached entry so the server can
     * record a history line, along with the editing user and the entry's other fields unchanged.
     */
    private void updateReportItem(int itemId, int reportId, int stok, int kalan, int fark) {
        JSONObject params = new JSONObject();
        try {
            // Eski değerleri JsonObject'dan al
            int oldStok = currentReportItem.optInt("stok", 0);
            // The old values come from the cache filled by the last lookup, not from the dialog,
            // so they describe the state before this edit.
            int oldKalan = currentReportItem.optInt("kalan", 0);
            int oldFark = currentReportItem.optInt("fark", 0);

            // Gerekli parametreleri ekle
            params.put("action", "update_report_item_with_history");
            // Identifies the entry, the report and the warehouse, then the editing user as loaded
            // from preferences.
            params.put("item_id", itemId);
            params.put("report_id", reportId);
            params.put("warehouse_id", warehouseId);
            params.put("user_id", userId);
            params.put("user_name", userName);
            params.put("user_sicil", userSicil);
            params.put("stok", stok);
            params.put("kalan", kalan);
            params.put("fark", fark);

            // Geçmiş için eski değerler
            params.put("old_stok", oldStok);
            params.put("old_kalan", oldKalan);
            params.put("old_fark", oldFark);

            // Diğer gerekli alanlar
            params.put("adres", currentReportItem.optString("adres", ""));
            // Address, dates and count are copied back from the cached entry as fetched, with
            // empty or 0 fallbacks.
            params.put("urt_tarihi", currentReportItem.optString("urt_tarihi", ""));
            params.put("skt_tarihi", currentReportItem.optString("skt_tarihi", ""));
            params.put("sayi", currentReportItem.optInt("sayi", 0));

        } catch (JSONException e) {
            Toast.makeText(this, "Güncelleme hazırlanamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        // Send request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "reports.php", params,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Toast.makeText(this, "✅ Rapor güncellendi", Toast.LENGTH_SHORT).show();
                            // Fetching again replaces the cached entry and the displayed
                            // difference with what the server now holds, so the next edit starts
                            // from these values as its old values.
                            fetchReportDataForBarcode();
                        } else {
                            // Shows the server's message when present, otherwise a generic failure
                            // text.
                            String message = response.optString("message", "Güncelleme başarısız");
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Güncelleme sonucu alınamadı", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(this, "Güncelleme başarısız: " + error.getMessage(), Toast.LENGTH_LONG).show();
                });

        requestQueue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Activity'ye geri dönüldüğünde favorite durumunu yenile
        if (currentItem != null) {
            updateFavoriteButton();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the local database opened in onCreate and stops the Volley queue's dispatchers,
        // so this screen processes no further requests.
        super.onDestroy();
        if (database != null) {
            database.close();
        }
        requestQueue.stop();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path, including the early finish() calls in onCreate and the toolbar arrow,
        // plays the slide transition set here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
