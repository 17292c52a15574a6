package com.ralrefen.dincerstok;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds a product in the local barcode cache and opens its detail. An empty search field lists the
 * recent searches (or the favourites); typing searches the cache; a scanned code is looked up
 * exactly. On opening, the cache is brought up to date; with "force_sync" it is wiped and
 * downloaded again.
 */
public class BarcodeActivity extends AppCompatActivity {

    private static final long SEARCH_DELAY_MS = 300;
    private static final int CAMERA_PERMISSION_REQUEST = 100;

    private TextInputEditText etSearch;
    private LinearLayout progressSection;
    private LinearProgressIndicator progressBar;
    private TextView tvProgressText;
    private TextView tvLastUpdate;
    private TextView tvResultsTitle;
    private TextView tvEmpty;
    private RecyclerView recyclerView;
    private RecyclerView recyclerSearchResults;

    private BarcodeAdapter barcodeAdapter;
    private SearchResultsAdapter searchResultsAdapter;
    private BarcodeDatabase database;
    private NetworkManager networkManager;

    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    // One worker keeps the cache queries in the order they were asked.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean showingFavorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        database = new BarcodeDatabase(this);
        networkManager = NetworkManager.getInstance(this);

        MaterialToolbar toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Barkod Tara");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        etSearch = findViewById(R.id.et_search);
        progressSection = findViewById(R.id.progress_section);
        progressBar = findViewById(R.id.progress_bar);
        tvProgressText = findViewById(R.id.tv_progress_text);
        tvLastUpdate = findViewById(R.id.tv_last_update);
        tvResultsTitle = findViewById(R.id.tv_results_title);
        tvEmpty = findViewById(R.id.tv_empty);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerSearchResults = findViewById(R.id.recycler_search_results);

        barcodeAdapter = new BarcodeAdapter(new ArrayList<>(), this::openDetail, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(barcodeAdapter);
        searchResultsAdapter = new SearchResultsAdapter(new ArrayList<>(), this::openDetail);
        recyclerSearchResults.setLayoutManager(new LinearLayoutManager(this));
        recyclerSearchResults.setAdapter(searchResultsAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                String query = s.toString().trim();
                searchRunnable = () -> search(query);
                searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        MaterialButton btnScan = findViewById(R.id.btn_scan_barcode);
        btnScan.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            }
        });

        tvLastUpdate.setText(networkManager.getLastSyncInfo());
        // A full sync empties the cache first; the sync then downloads every product again.
        if (getIntent().getBooleanExtra("force_sync", false)) {
            database.clearCache();
        }
        syncCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites and recent searches may have changed on the detail screen.
        search(etSearch.getText().toString().trim());
    }

    private void syncCache() {
        progressSection.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        tvProgressText.setText("Güncelleniyor...");

        networkManager.performSmartSync(new NetworkManager.SyncCallback() {
            @Override
            public void onSyncStart(int totalChanges) {
                runOnUiThread(() -> tvProgressText.setText("Güncelleniyor: " + totalChanges + " değişiklik"));
            }

            @Override
            public void onProgress(int current, int total) {
                runOnUiThread(() -> {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(current * 100 / total);
                    tvProgressText.setText(current + " / " + total);
                });
            }

            @Override
            public void onSyncComplete(int totalChanges, long duration) {
                runOnUiThread(() -> {
                    progressSection.setVisibility(View.GONE);
                    tvLastUpdate.setText(networkManager.getLastSyncInfo());
                    search(etSearch.getText().toString().trim());
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    progressSection.setVisibility(View.GONE);
                    tvLastUpdate.setText("❌ Güncelleme hatası: " + message);
                });
            }
        });
    }

    /** An empty query lists the recent searches or the favourites; any other searches the cache. */
    private void search(String query) {
        if (executor.isShutdown()) return;
        boolean favorites = showingFavorites;
        executor.execute(() -> {
            List<BarcodeItem> items = query.isEmpty()
                    ? (favorites ? database.getFavorites() : database.getRecentSearches(20))
                    : database.searchBarcodes(query, 50);
            runOnUiThread(() -> {
                // A slower answer to an older query must not replace the current one.
                if (isFinishing() || !query.equals(etSearch.getText().toString().trim())) return;
                if (query.isEmpty()) {
                    tvResultsTitle.setText(favorites ? "Favoriler" : "Son Aramalar");
                    tvEmpty.setText(favorites ? "Favori ürün yok" : "Henüz arama yapılmadı");
                    barcodeAdapter.updateItems(items, "");
                } else {
                    tvResultsTitle.setText("Arama Sonuçları (" + items.size() + ")");
                    tvEmpty.setText("Sonuç bulunamadı");
                    searchResultsAdapter.updateItems(items, query);
                }
                recyclerView.setVisibility(query.isEmpty() && !items.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerSearchResults.setVisibility(!query.isEmpty() && !items.isEmpty() ? View.VISIBLE : View.GONE);
                tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void openDetail(BarcodeItem item) {
        database.addToRecentSearches(item);
        Intent intent = new Intent(this, BarcodeDetailActivity.class);
        intent.putExtra("barcode_item", item);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startBarcodeScanner() {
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
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.getContents() == null) {
            Toast.makeText(this, "Tarama iptal edildi", Toast.LENGTH_SHORT).show();
        } else {
            String code = result.getContents().trim();
            etSearch.setText(code);
            BarcodeItem item = database.getExactMatch(code);
            if (item != null) {
                openDetail(item);
            } else {
                Toast.makeText(this, "Ürün bulunamadı: " + code, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                Toast.makeText(this, "Kamera izni gerekli", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.barcode_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_favorites) {
            // The item switches the empty-field list between favourites and recent searches.
            showingFavorites = !showingFavorites;
            item.setTitle(showingFavorites ? "Son Aramalar" : "Favoriler");
            etSearch.setText("");
            search("");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
        barcodeAdapter.cleanup();
        database.close();
    }
}
