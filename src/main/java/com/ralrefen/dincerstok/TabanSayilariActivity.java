/*
 * Finds a product by typing, picking a suggestion or scanning a barcode, then fetches its base
 * count (taban sayısı) from the server, shows it, and lets the user report a first value or
 * suggest a change. Typed text is debounced for 500 ms and then queried against the local
 * BarcodeDatabase for up to 10 suggestions. Choosing a suggestion, pressing search or scanning all
 * lead to searchBaseSayisi, which first confirms the barcode exists locally and only then asks
 * NetworkManager. currentBarkod, currentProduct and currentBaseSayisi are set by that lookup, read
 * by the result view and the report dialog, and reset by clearState. Database work runs on plain
 * threads, and every view change is posted back with runOnUiThread.
 */
package com.ralrefen.dincerstok;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Taban Sayıları Aktivitesi
 * Ürünlerin taban sayılarını sorgulamak ve bildirmek için kullanılır
 */
public class TabanSayilariActivity extends AppCompatActivity {

    private static final String TAG = "TabanSayilariActivity";

    // UI Components
    private MaterialToolbar toolbar;
    private TextInputEditText etSearch;
    private RecyclerView rvSearchSuggestions;
    private MaterialButton btnClear, btnCamera, btnSearch;
    private LinearProgressIndicator progressBar;
    private TextView tvProgressText;
    private LinearLayout progressContainer;
    private LinearLayout emptyState;

    // Result Views
    private LinearLayout resultContainer;
    private MaterialCardView resultCard;
    private MaterialCardView tabanSayisiCard;
    private LinearLayout noDataContainer;
    private TextView tvBarkod, tvSkuKodu, tvSkuTanimi, tvTabanSayisi, tvUpdateInfo, tvNoDataMessage;
    private MaterialButton btnReportBaseSayisi;

    // Data & Helpers
    private BarcodeDatabase barcodeDatabase;
    private NetworkManager networkManager;
    private SearchSuggestionAdapter suggestionAdapter;
    private SharedPreferences sharedPreferences;

    // Search control
    private static final int SEARCH_DELAY_MS = 500;
    /**
     * Created in initData on the main thread, so debounced searches posted here run on the UI
     * thread.
     */
    private Handler searchHandler;
    /**
     * Holds the one pending debounced suggestion query; each keystroke removes it and posts a new
     * one.
     */
    private Runnable searchRunnable;
    /**
     * True while a suggestion thread runs; performSearch returns early while it is set and tries
     * again after the delay, so only one suggestion query runs at a time. It is only read and
     * written on the main thread.
     */
    private boolean isSearching = false;

    // State
    private String currentBarkod = "";
    /**
     * Set only after a local exact match succeeds; showResults needs it to be non-null, and a null
     * value makes the report dialog do nothing.
     */
    private BarcodeItem currentProduct = null;
    /**
     * Null means the server has no value, which is kept apart from any number the server returns.
     */
    private Integer currentBaseSayisi = null;

    /**
     * Matched in onRequestPermissionsResult to tell which permission request the answer belongs
     * to.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taban_sayilari);

        // The order matters: listeners and the suggestion callback use the views, the handler from
        // initData, and the adapter that setupRecyclerView creates, because hideSuggestions calls
        // suggestionAdapter.clear().
        initViews();
        initData();
        setupRecyclerView();
        setupListeners();
    }

    private void initViews() {
        toolbar = findViewById(R.id.top_app_bar);
        etSearch = findViewById(R.id.et_search);
        rvSearchSuggestions = findViewById(R.id.rv_search_suggestions);
        btnClear = findViewById(R.id.btn_clear);
        btnCamera = findViewById(R.id.btn_camera);
        btnSearch = findViewById(R.id.btn_search);

        progressBar = findViewById(R.id.progress_bar);
        tvProgressText = findViewById(R.id.tv_progress_text);
        progressContainer = findViewById(R.id.progress_container);
        emptyState = findViewById(R.id.empty_state);

        resultContainer = findViewById(R.id.result_container);
        resultCard = findViewById(R.id.result_card);
        tabanSayisiCard = findViewById(R.id.taban_sayisi_card);
        noDataContainer = findViewById(R.id.no_data_container);
        tvBarkod = findViewById(R.id.tv_barkod);
        tvSkuKodu = findViewById(R.id.tv_sku_kodu);
        tvSkuTanimi = findViewById(R.id.tv_sku_tanimi);
        tvTabanSayisi = findViewById(R.id.tv_taban_sayisi);
        tvUpdateInfo = findViewById(R.id.tv_update_info);
        tvNoDataMessage = findViewById(R.id.tv_no_data_message);
        btnReportBaseSayisi = findViewById(R.id.btn_report_base_sayisi);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The screen starts with only the empty state shown; results, suggestions, progress and
        // the clear button appear as state changes.
        btnClear.setVisibility(View.GONE);
        rvSearchSuggestions.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
    }

    private void initData() {
        searchHandler = new Handler();
        barcodeDatabase = new BarcodeDatabase(this);
        networkManager = NetworkManager.getInstance(this);
        // This preferences file supplies the user and warehouse fields that sendBaseSayisiReport
        // sends with each report.
        sharedPreferences = getSharedPreferences("DepoYonetimPrefs", MODE_PRIVATE);
    }

    private void setupRecyclerView() {
        // Picking a suggestion fills the field, moves the cursor to the end, hides the list and
        // starts the base-count lookup for that barcode.
        suggestionAdapter = new SearchSuggestionAdapter(item -> {
            etSearch.setText(item.getBarkod());
            etSearch.setSelection(item.getBarkod().length());
            hideSuggestions();
            searchBaseSayisi(item.getBarkod());
        });

        rvSearchSuggestions.setLayoutManager(new LinearLayoutManager(this));
        rvSearchSuggestions.setAdapter(suggestionAdapter);
    }

    private void setupListeners() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);

                // Debounce: typing "ab" and then "abc" within 500 ms cancels the first post, so
                // only "abc" is queried.
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);

                if (query.length() >= 2) {
                    // The lambda captures the trimmed text of this keystroke, so a delayed run
                    // searches exactly that value.
                    searchRunnable = () -> performSearch(query);
                    searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
                } else {
                    // Below two characters no query runs, and the list is hidden and emptied.
                    hideSuggestions();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnClear.setOnClickListener(v -> {
            // Emptying the field also fires the watcher, which hides the clear button and the
            // suggestions; clearState then drops the shown product and value.
            etSearch.setText("");
            etSearch.clearFocus();
            clearState();
        });

        btnCamera.setOnClickListener(v -> {
            // With permission already granted the scanner opens at once; otherwise the request's
            // answer arrives in onRequestPermissionsResult, which opens it on a grant.
            if (checkCameraPermission()) {
                startBarcodeScanner();
            } else {
                requestCameraPermission();
            }
        });

        btnSearch.setOnClickListener(v -> {
            String query = etSearch.getText().toString().trim();
            if (!query.isEmpty()) {
                hideSuggestions();

                // The search button skips the debounce and goes straight to a direct lookup of the
                // whole query.
                performDirectSearch(query);
            } else {
                showSnackbar("Lütfen arama terimi giriniz", Snackbar.LENGTH_SHORT);
            }
        });

        btnReportBaseSayisi.setOnClickListener(v -> showReportDialog());

        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void performSearch(String searchTerm) {
        // A query arriving while the previous one still runs is tried again after the delay.
        if (isSearching) {
            searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            return;
        }
        isSearching = true;

        new Thread(() -> {
            // The query runs off the main thread and returns at most 10 matches; null and empty
            // results are handled the same way.
            List<BarcodeItem> suggestions = barcodeDatabase.searchCachedItemsFast(searchTerm, 10);

            runOnUiThread(() -> {
                // The flag is cleared on the UI thread before the result is shown, so the next
                // debounced query can run.
                isSearching = false;
                if (suggestions != null && !suggestions.isEmpty()) {
                    suggestionAdapter.setItems(suggestions);
                    showSuggestions();
                } else {
                    hideSuggestions();
                }
            });
        }).start();
    }

    private void performDirectSearch(String query) {
        new Thread(() -> {
            // An exact barcode match is tried first; otherwise the single best hit of the wider
            // search is used. Either way searchBaseSayisi looks the barcode up again itself.
            BarcodeItem exact = barcodeDatabase.getExactMatch(query);

            if (exact != null) {
                runOnUiThread(() -> searchBaseSayisi(exact.getBarkod()));
            } else {
                List<BarcodeItem> results = barcodeDatabase.searchCachedItemsOptimized(query, 1);
                runOnUiThread(() -> {
                    if (results != null && !results.isEmpty()) {
                        searchBaseSayisi(results.get(0).getBarkod());
                    } else {
                        showSnackbar("Ürün bulunamadı", Snackbar.LENGTH_LONG);
                    }
                });
            }
        }).start();
    }

    private void searchBaseSayisi(String barkod) {
        // The barcode is recorded before the lookup because sendBaseSayisiReport later reports
        // against currentBarkod.
        currentBarkod = barkod;
        showProgress(true, "Taban sayısı sorgulanıyor...");
        hideResults();
        hideSuggestions();
        // A pick or scan set the search text, whose watcher queued a suggestion query; drop it.
        searchHandler.removeCallbacks(searchRunnable);

        new Thread(() -> {
            // The local lookup is repeated so that scanned codes, which arrive without a database
            // check, must also exist locally before the server is asked.
            BarcodeItem product = barcodeDatabase.getExactMatch(barkod);

            runOnUiThread(() -> {
                // A barcode missing from the local database stops here with a message, and no
                // network call is made.
                if (product == null) {
                    showProgress(false, null);
                    showSnackbar("Ürün bulunamadı", Snackbar.LENGTH_LONG);
                    return;
                }

                currentProduct = product;

                // Each callback posts its own work to the UI thread, so it behaves the same
                // whichever thread NetworkManager calls it on.
                networkManager.getBaseSayisiByBarkod(barkod, new NetworkManager.BaseSayisiCallback() {
                    @Override
                    public void onSuccess(Integer baseSayisi, String updateDate, String updatedBy) {
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            currentBaseSayisi = baseSayisi;
                            showResults(true, updateDate, updatedBy);
                        });
                    }

                    @Override
                    public void onNotFound() {
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            // A missing value is stored as null so the dialog treats the next
                            // report as a first report.
                            currentBaseSayisi = null;
                            showResults(false, null, null);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            // On an error the old results stay hidden, because hideResults already
                            // ran when the lookup began, and the empty state remains.
                            showSnackbar("Hata: " + error, Snackbar.LENGTH_LONG);
                        });
                    }
                });
            });
        }).start();
    }

    /**
     * Needs currentProduct to be set; both branches show the report button, and only the found
     * branch relabels it and sets its icon.
     */
    private void showResults(boolean hasTabanSayisi, String updateDate, String updateBy) {
        emptyState.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        resultCard.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom)
        );

        tvBarkod.setText(currentProduct.getBarkod());
        tvSkuKodu.setText(currentProduct.getSkuKodu());
        tvSkuTanimi.setText(currentProduct.getSkuTanimi());

        // Both the server's found flag and a non-null value are required before a number is shown.
        if (hasTabanSayisi && currentBaseSayisi != null) {
            tabanSayisiCard.setVisibility(View.VISIBLE);
            tvTabanSayisi.setText(String.valueOf(currentBaseSayisi));

            // formatDate shows "Bilinmiyor" for a missing date and shows the raw text when it
            // cannot be parsed.
            String dateText = "Son güncelleme: " + formatDate(updateDate);
            tvUpdateInfo.setText(dateText);
            tvUpdateInfo.setVisibility(View.VISIBLE);

            noDataContainer.setVisibility(View.GONE);
            btnReportBaseSayisi.setVisibility(View.VISIBLE);
            btnReportBaseSayisi.setText("Taban Sayısı Öner");
            btnReportBaseSayisi.setIconResource(R.drawable.ic_edit);
        } else {
            tabanSayisiCard.setVisibility(View.GONE);
            tvUpdateInfo.setVisibility(View.GONE);

            tvNoDataMessage.setText(
                    "Bu ürün için taban sayısı bilgisi henüz girilmemiş.\n\n" +
                            "Sistemimizi zenginleştirmek için taban sayısını bildirebilirsiniz."
            );
            noDataContainer.setVisibility(View.VISIBLE);

            btnReportBaseSayisi.setVisibility(View.VISIBLE);
            btnReportBaseSayisi.setText("Taban Sayısı Bildir");
            btnReportBaseSayisi.setIconResource(R.drawable.ic_add);
        }
    }

    private void hideResults() {
        resultContainer.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
    }

    private void showSuggestions() {
        rvSearchSuggestions.setVisibility(View.VISIBLE);
        rvSearchSuggestions.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.fade_in)
        );
    }

    private void hideSuggestions() {
        rvSearchSuggestions.setVisibility(View.GONE);
        // Emptying the adapter keeps old rows from flashing the next time the list is shown.
        suggestionAdapter.clear();
    }

    private void clearState() {
        currentBarkod = "";
        currentProduct = null;
        currentBaseSayisi = null;
        hideResults();
        hideSuggestions();
    }

    // Taban sayısı bildirme / değişiklik önerisi diyaloğu
    private void showReportDialog() {
        // Without a looked-up product there is nothing to report, so the dialog does not open.
        if (currentProduct == null) return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_report_base_sayisi, null);

        TextView tvTitle = dialogView.findViewById(R.id.tv_dialog_title);
        MaterialCardView currentValueCard = dialogView.findViewById(R.id.current_value_card);
        TextView tvCurrentValue = dialogView.findViewById(R.id.tv_current_value);
        TextInputEditText etTabanSayisi = dialogView.findViewById(R.id.et_taban_sayisi);
        TextInputEditText etNote = dialogView.findViewById(R.id.et_note);
        TextView tvProductInfo = dialogView.findViewById(R.id.tv_product_info);

        // Ürün bilgisi
        String productInfo = currentProduct.getBarkod() + "\n" +
                currentProduct.getSkuKodu() + "\n" +
                currentProduct.getSkuTanimi();
        tvProductInfo.setText(productInfo);

        // Only a positive stored value counts as existing: with null or 0 the dialog shows the
        // first-report title and hides the current-value card.
        boolean hasExisting = currentBaseSayisi != null && currentBaseSayisi > 0;

        if (hasExisting) {
            // Mevcut taban sayısı var - DEĞİŞİKLİK ÖNERİSİ
            tvTitle.setText("Taban Sayısı Değişiklik Önerisi");
            currentValueCard.setVisibility(View.VISIBLE);
            tvCurrentValue.setText(String.valueOf(currentBaseSayisi));
        } else {
            // İlk kez bildirim
            tvTitle.setText("Taban Sayısı Bildirimi");
            currentValueCard.setVisibility(View.GONE);
        }

        // The positive button gets a null listener here and its real one in the show listener,
        // because AlertDialog's own handler would dismiss the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("Gönder", null)
                .setNegativeButton("İptal", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            // Dialog buttons exist only once the dialog is shown, which is why they are fetched
            // inside this listener.
            MaterialButton btnSubmit = (MaterialButton) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnSubmit.setOnClickListener(view -> {
                String tabanSayisiStr = etTabanSayisi.getText().toString().trim();
                String note = etNote.getText().toString().trim();

                // The checks run in order: empty, not a number, not positive, same as the current
                // value. "12a" fails parsing, "0" fails the positive check, and 24 against an
                // existing 24 is rejected.
                if (tabanSayisiStr.isEmpty()) {
                    etTabanSayisi.setError("Taban sayısı gerekli");
                    return;
                }

                int yeniTabanSayisi;
                try {
                    // parseInt also throws for values past the int range, such as "99999999999",
                    // so those get the "Geçerli bir sayı girin" error.
                    yeniTabanSayisi = Integer.parseInt(tabanSayisiStr);
                    if (yeniTabanSayisi <= 0) {
                        etTabanSayisi.setError("Taban sayısı 0'dan büyük olmalı");
                        return;
                    }
                } catch (NumberFormatException e) {
                    etTabanSayisi.setError("Geçerli bir sayı girin");
                    return;
                }

                // Mevcut taban sayısı varsa, farklı değer girilmeli
                if (hasExisting && yeniTabanSayisi == currentBaseSayisi) {
                    // This runs only when hasExisting is true, which guarantees currentBaseSayisi
                    // is non-null when it is unboxed for the comparison.
                    etTabanSayisi.setError("Yeni değer mevcut değerden farklı olmalı (" + currentBaseSayisi + ")");
                    return;
                }

                // The dialog closes before sending, so the screen's progress bar is visible while
                // the request runs.
                dialog.dismiss();
                sendBaseSayisiReport(yeniTabanSayisi, note);
            });
        });

        dialog.show();
    }

    private void sendBaseSayisiReport(int baseSayisi, String note) {
        showProgress(true, "Bildirim gönderiliyor...");

        // Missing profile values fall back to 0 or an empty string and are sent as they are.
        int userId = sharedPreferences.getInt("user_id", 0);
        String userName = sharedPreferences.getString("user_name", "");
        String userCode = sharedPreferences.getString("user_sicil", "");
        int warehouseId = sharedPreferences.getInt("warehouse_id", 0);
        String warehouseName = sharedPreferences.getString("warehouse_name", "");

        networkManager.reportBaseSayisi(
                currentBarkod,
                baseSayisi,
                userId,
                userName,
                userCode,
                warehouseId,
                warehouseName,
                note,
                new NetworkManager.ReportBaseSayisiCallback() {
                    @Override
                    public void onSuccess(String message) {
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            // A success stops the spinner and shows the server's message in a
                            // dialog that resets the screen when confirmed.
                            showSuccessDialog(message);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            showSnackbar("Hata: " + error, Snackbar.LENGTH_LONG);
                        });
                    }
                }
        );
    }

    private void showSuccessDialog(String message) {
        // The dialog cannot be cancelled, so the screen is only reset through "Tamam".
        new AlertDialog.Builder(this)
                .setTitle("✅ Başarılı")
                .setMessage(message)
                .setPositiveButton("Tamam", (d, w) -> {
                    clearState();
                    // The field is cleared after clearState; setText fires the watcher, which
                    // hides the clear button.
                    etSearch.setText("");
                })
                .setCancelable(false)
                .show();
    }

    private void showProgress(boolean show, String message) {
        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        // Progress text shows only when both showing and a message are given; hiding always
        // removes the text as well.
        if (show && message != null) {
            tvProgressText.setText(message);
            tvProgressText.setVisibility(View.VISIBLE);
        } else {
            tvProgressText.setVisibility(View.GONE);
        }
    }

    private void showSnackbar(String message, int duration) {
        Snackbar.make(findViewById(android.R.id.content), message, duration).show();
    }

    private String formatDate(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) return "Bilinmiyor";

        try {
            // Turns "yyyy-MM-dd HH:mm:ss" into "dd.MM.yyyy HH:mm" and drops the seconds; any text
            // that fails to parse is returned unchanged by the catch.
            SimpleDateFormat inputFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat =
                    new SimpleDateFormat("dd.MM.yyyy HH:mm");
            java.util.Date date = inputFormat.parse(dateTime);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateTime;
        }
    }

    // ========== KAMERA İŞLEVLERİ ==========
    private boolean checkCameraPermission() {
        // The scanner is opened only when this returns true; otherwise requestCameraPermission
        // runs first.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST);
    }

    private void startBarcodeScanner() {
        // The ZXing scanner reads every barcode format with camera 0, beeps, saves no image and
        // follows device rotation; its result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Barkodu kare içerisine yerleştirin");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents mean the user left the scanner without reading a code.
            if (result.getContents() == null) {
                showSnackbar("Tarama iptal edildi", Snackbar.LENGTH_SHORT);
            } else {
                String scannedCode = result.getContents();
                // Setting the text also queues a debounced suggestion query, which
                // searchBaseSayisi drops; the scanned code is looked up at once.
                etSearch.setText(scannedCode);
                searchBaseSayisi(scannedCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // grantResults can be empty when the request is interrupted, so that case is treated
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                showSnackbar("Kamera izni gerekli", Snackbar.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow is handled here as well as by the toolbar's navigation listener, and both
        // end in finish.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // All exits go through finish, so each one plays the same slide-out transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is closed, and any pending debounced query is removed so performSearch does
        // not run after the screen is gone.
        if (barcodeDatabase != null) barcodeDatabase.close();
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }
}
