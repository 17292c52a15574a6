/*
 * Shows the items of one report in a RecyclerView and lets the user add, edit, delete and inspect
 * their history. Each change is made on the server first. All server calls go through send, which
 * posts an action to reports.php with the report, warehouse and user identity attached. It runs
 * the given handler only when the answer has success true, and the handler then changes the local
 * list through the adapter. The report and warehouse ids come from the starting intent and the
 * user fields from shared preferences, both read once in onCreate. A barcode scan started from the
 * add dialog returns through onActivityResult into that dialog's barcode field.
 */
package com.ralrefen.dincerstok;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bir toplama gözü raporunun kalemleri: listeleme, ekleme, düzenleme (geçmişiyle) ve silme.
 * Started by ReportsActivity with the extras report_id, report_name and warehouse_id.
 */
public class ReportDetailActivity extends AppCompatActivity implements ReportItemAdapter.OnItemInteractionListener {

    private static final String PREFS_NAME = "DepoYonetimPrefs";
    private static final String API_BASE = "https://warehouse-api.example/api/";

    private RecyclerView recyclerView;
    private View emptyState;
    private ReportItemAdapter adapter;
    // The adapter mutates the list last given to it (constructor or updateItems), so this field
    // always points at that same list.
    private List<ReportItem> items = new ArrayList<>();
    /**
     * Mirrors the adapter's multi-select mode; each change to it is also passed to
     * adapter.setMultiSelectMode.
     */
    private boolean isMultiSelectMode = false;
    private EditText etScanTarget; // barkod alanı of the open add dialog, filled by a scan

    /**
     * This activity's own Volley queue, cancelled and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Opened in onCreate and closed in onDestroy; here it is used only to look up a product by
     * barcode when adding.
     */
    private BarcodeDatabase database;
    /**
     * Taken from the intent extras, 0 when an extra is missing, and sent with every request.
     */
    private int reportId;
    private int warehouseId;
    /**
     * User identity read from shared preferences at start, with 0 or empty text when absent; also
     * sent with every request.
     */
    private int userId;
    private String userName;
    private String userSicil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);

        reportId = getIntent().getIntExtra("report_id", 0);
        warehouseId = getIntent().getIntExtra("warehouse_id", 0);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        userId = prefs.getInt("user_id", 0);
        userName = prefs.getString("user_name", "");
        userSicil = prefs.getString("user_sicil", "");
        requestQueue = Volley.newRequestQueue(this);
        database = new BarcodeDatabase(this);

        MaterialToolbar toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("report_name"));
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recycler_report_items);
        emptyState = findViewById(R.id.empty_state);
        adapter = new ReportItemAdapter(items, this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.fab_add_item).setOnClickListener(v -> showAddItemDialog());

        // The first load is requested only after the adapter is attached, since its handler
        // updates the adapter.
        loadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_refresh) {
            loadItems();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_delete_selected) {
            // Selection is stored on the items themselves, so the selected ones are found by
            // scanning the list.
            List<ReportItem> selected = new ArrayList<>();
            for (ReportItem item : items) {
                if (item.isSelected()) selected.add(item);
            }
            // An empty selection only shows a hint and sends nothing.
            if (selected.isEmpty()) {
                showMessage("Seçili ürün yok. Seçim için bir ürüne uzun basın.");
            } else {
                confirmDelete(selected, selected.size() + " ürün silinecek. Emin misiniz?");
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Posts one reports.php action with the report, warehouse and user added; onSuccess runs only on success. */
    private void send(Response.Listener<JSONObject> onSuccess, Object... keyValues) {
        JSONObject params = new JSONObject();
        try {
            // keyValues must alternate a String key and its value, so its length must be even. An
            // odd length or a non-String key throws here, outside the JSONException catch, and no
            // request is sent.
            for (int i = 0; i < keyValues.length; i += 2) {
                params.put((String) keyValues[i], keyValues[i + 1]);
            }
            // The fixed fields are put after the caller's pairs, so they overwrite any pair with
            // the same key.
            params.put("report_id", reportId);
            params.put("warehouse_id", warehouseId);
            params.put("user_id", userId);
            params.put("user_name", userName);
            params.put("user_sicil", userSicil);
        } catch (JSONException e) {
            showMessage("İstek hazırlanamadı");
            return;
        }
        // Volley calls both listeners on the main thread, so handlers may touch views directly.
        // The request carries no tag, which is why onDestroy cancels with a filter that accepts
        // every request.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, API_BASE + "reports.php", params,
                response -> {
                    // A missing or false success shows the server's message and skips the handler,
                    // leaving the list unchanged.
                    if (response.optBoolean("success")) {
                        onSuccess.onResponse(response);
                    } else {
                        showMessage(response.optString("message", "İşlem başarısız"));
                    }
                },
                error -> showMessage("Bağlantı hatası")));
    }

    private void loadItems() {
        // Replaces the whole list. On a parse error the current list stays on screen as it was.
        send(response -> {
            List<ReportItem> loaded = new ArrayList<>();
            try {
                JSONArray array = response.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    loaded.add(ReportItem.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                showMessage("Veriler işlenemedi");
                return;
            }
            items = loaded;
            // A reload always ends multi-select mode, in the field and in the adapter together.
            isMultiSelectMode = false;
            adapter.setMultiSelectMode(false);
            adapter.updateItems(items);
            updateEmptyState();
        }, "action", "get_report_items");
    }

    private void updateEmptyState() {
        // The empty view and the list are shown alternately, never both at once.
        emptyState.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showAddItemDialog() {
        // A new dialog view is built on each call, so no input carries over from an earlier add.
        View view = getLayoutInflater().inflate(R.layout.dialog_product_entry, null);
        EditText etBarkod = view.findViewById(R.id.et_input);
        EditText etAdres = view.findViewById(R.id.et_adres);
        EditText etSayi = view.findViewById(R.id.et_sayi);
        EditText etStok = view.findViewById(R.id.et_stok);
        EditText etKalan = view.findViewById(R.id.et_kalan);
        // Only the most recent add dialog is a scan target, and it stays referenced after that
        // dialog closes.
        etScanTarget = etBarkod;
        view.findViewById(R.id.btn_scan_barcode).setOnClickListener(v -> {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("Barkodu kare içerisine yerleştirin");
            integrator.setOrientationLocked(false);
            // initiateScan starts the scanner activity; its result arrives in onActivityResult.
            integrator.initiateScan();
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle("Ürün Ekle")
                .setView(view)
                .setPositiveButton("Ekle", (dialog, which) -> {
                    // The item is sent only when Stok and Fiili parse as whole numbers. An empty
                    // or invalid Sayı becomes 0 through number, and an empty barcode is sent as it
                    // is.
                    if (stokAndKalanGiven(etStok, etKalan)) addItem(etBarkod.getText().toString().trim(),
                            etAdres.getText().toString().trim(), number(etSayi), number(etStok), number(etKalan));
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    private void addItem(String barkod, String adres, int sayi, int stok, int kalan) {
        // SKU code and name come from the local product cache when the barcode is there.
        BarcodeItem product = database.getExactMatch(barkod);
        // When the barcode is not in the cache, empty SKU code and name are sent.
        send(response -> {
            try {
                // The server returns the stored item, which goes to the adapter. Because the
                // adapter holds the same list as items, updateEmptyState below sees the new entry.
                adapter.addItem(ReportItem.fromJson(response.getJSONObject("item")));
            } catch (JSONException e) {
                showMessage("Veriler işlenemedi");
                return;
            }
            recyclerView.scrollToPosition(0);
            updateEmptyState();
            showMessage("Ürün eklendi");
        }, "action", "add_report_item", "barkod", barkod,
                "sku_kodu", product != null ? product.getSkuKodu() : "",
                "sku_tanimi", product != null ? product.getSkuTanimi() : "",
                "adres", adres, "sayi", sayi, "stok", stok, "kalan", kalan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, which go to
        // the default handling. A cancelled scan has null contents and changes nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.getContents() != null && etScanTarget != null) {
            etScanTarget.setText(result.getContents());
        }
    }

    @Override
    public void onItemClick(ReportItem item) {
        // Editing dialog filled with the item's current stok, kalan and fark; fark is kept in step
        // as the user types.
        View view = getLayoutInflater().inflate(R.layout.dialog_update_report_item, null);
        EditText etStok = view.findViewById(R.id.et_stok);
        EditText etKalan = view.findViewById(R.id.et_kalan);
        EditText etFark = view.findViewById(R.id.et_fark);
        TextView tvCurrentValues = view.findViewById(R.id.tv_current_values);
        ((TextView) view.findViewById(R.id.tv_product_info)).setText(item.getDisplayTitle() + "\n" + item.getBarkod());
        tvCurrentValues.setText(String.format(Locale.getDefault(), "Mevcut: Stok=%d, Fiili=%d, Fark=%d",
                item.getStok(), item.getKalan(), item.getFark()));
        tvCurrentValues.setVisibility(View.VISIBLE);
        etStok.setText(String.valueOf(item.getStok()));
        etKalan.setText(String.valueOf(item.getKalan()));
        etFark.setText(String.valueOf(item.getFark()));

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fark is Fiili minus Stok, with an empty or non-numeric field counted as 0, so
                // Stok 10 and Fiili 7 show -3. This runs on each change in either field, and the
                // typed fark is never sent because updateItem recomputes it.
                etFark.setText(String.valueOf(number(etKalan) - number(etStok)));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        etStok.addTextChangedListener(watcher);
        etKalan.addTextChangedListener(watcher);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Rapor Güncelle")
                .setView(view)
                .setPositiveButton("Güncelle", (dialog, which) -> {
                    if (stokAndKalanGiven(etStok, etKalan)) updateItem(item, number(etStok), number(etKalan));
                })
                .setNeutralButton("Geçmiş", (dialog, which) -> showHistory(item))
                .setNegativeButton("İptal", null)
                .show();
    }

    private void updateItem(ReportItem item, int stok, int kalan) {
        // The send arguments are evaluated before the request goes out, so old_stok, old_kalan and
        // old_fark hold the values from before the edit. The new fark is sent as kalan minus stok,
        // along with the unchanged address, dates and sayi.
        send(response -> {
            // The position is taken before the setters change fark, which ReportItem.equals compares.
            int position = items.indexOf(item);
            item.setStok(stok);
            item.setKalan(kalan);
            // When the item is no longer in the list, as after a reload while the request was
            // pending, indexOf gives -1 and no row is redrawn.
            if (position >= 0) adapter.updateItem(position, item);
            showMessage("✅ Rapor güncellendi");
        }, "action", "update_report_item_with_history", "item_id", item.getId(),
                "stok", stok, "kalan", kalan, "fark", kalan - stok,
                "old_stok", item.getStok(), "old_kalan", item.getKalan(), "old_fark", item.getFark(),
                "adres", item.getAdres(), "urt_tarihi", item.getUrtTarihi(), "skt_tarihi", item.getSktTarihi(),
                "sayi", item.getSayi());
    }

    private void showHistory(ReportItem item) {
        send(response -> {
            List<HistoryItem> history = new ArrayList<>();
            // optJSONArray gives null when history is missing or not an array. The loop then adds
            // nothing, and an empty dialog is shown.
            JSONArray array = response.optJSONArray("history");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                HistoryItem entry = new HistoryItem();
                entry.setDate(json.optString("date"));
                entry.setType(json.optString("type"));
                entry.setDescription(json.optString("description"));
                entry.setUser(json.optString("user"));
                history.add(entry);
            }
            // The dialog is built only after the answer arrives, one dialog per request.
            View view = getLayoutInflater().inflate(R.layout.dialog_item_history, null);
            RecyclerView recyclerHistory = view.findViewById(R.id.recycler_history);
            recyclerHistory.setLayoutManager(new LinearLayoutManager(this));
            recyclerHistory.setAdapter(new HistoryAdapter(history));
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Geçmiş: " + item.getDisplayTitle())
                    .setView(view)
                    .setPositiveButton("Kapat", null)
                    .show();
        }, "action", "get_item_history", "item_id", item.getId());
    }

    @Override
    public void onItemLongClick(ReportItem item) {
        // A long press turns multi-select on with the pressed item selected, or turns it off.
        isMultiSelectMode = !isMultiSelectMode;
        // All flags are cleared first, so entering the mode leaves only the pressed item selected
        // and leaving it leaves none.
        for (ReportItem each : items) each.setSelected(false);
        item.setSelected(isMultiSelectMode);
        adapter.setMultiSelectMode(isMultiSelectMode);
    }

    @Override
    public void onDeleteClick(ReportItem item) {
        // A single delete uses the same confirmation and request as a multi-item delete.
        confirmDelete(Collections.singletonList(item), item.getDisplayTitle() + " silinecek. Emin misiniz?");
    }

    private void confirmDelete(List<ReportItem> toDelete, String message) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Ürünü Sil")
                .setMessage(message)
                .setPositiveButton("Sil", (dialog, which) -> deleteItems(toDelete))
                .setNegativeButton("İptal", null)
                .show();
    }

    private void deleteItems(List<ReportItem> toDelete) {
        JSONArray ids = new JSONArray();
        // All ids go in one request, and nothing is removed locally until the server confirms.
        for (ReportItem item : toDelete) ids.put(item.getId());
        send(response -> {
            for (ReportItem item : toDelete) {
                // Each position is looked up again after the previous removal, because removing a
                // row shifts the ones after it.
                int position = items.indexOf(item);
                if (position >= 0) adapter.removeItem(position);
            }
            // Multi-select ends after any delete, even a single one.
            isMultiSelectMode = false;
            adapter.setMultiSelectMode(false);
            updateEmptyState();
            showMessage(response.optString("message", "Silindi"));
        }, "action", "delete_report_items", "item_ids", ids);
    }

    /** False, with BarcodeDetailActivity's notice for its own report dialog, when Stok or Fiili is empty or not a whole number. */
    private boolean stokAndKalanGiven(EditText etStok, EditText etKalan) {
        // Only checks that both fields parse; the caller reads them again through number.
        try {
            Integer.parseInt(etStok.getText().toString().trim());
            Integer.parseInt(etKalan.getText().toString().trim());
            return true;
        } catch (NumberFormatException e) {
            showMessage("Stok ve Fiili alanları zorunludur");
            return false;
        }
    }

    /** The field's whole number, 0 when it is empty or not a number. */
    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every pending request is cancelled so no listener runs against this destroyed activity.
        // Then the queue's threads are stopped and the database is closed.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        database.close();
    }
}
