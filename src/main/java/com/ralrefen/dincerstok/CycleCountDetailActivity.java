package com.ralrefen.dincerstok;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bir sayım oturumunun kalemleri. "aktif" oturumda kaleme dokununca sayım miktarı (ve not) girilir,
 * menüden oturum tamamlanır; başka durumdaki oturum salt okunur açılır.
 * Extras: session_id (int), session_name, status.
 */
public class CycleCountDetailActivity extends AppCompatActivity {

    private static final String TAG = "CycleCountDetail";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    private static final String API_URL = "https://warehouse.example/api/cycle_count_api.php";

    private LinearProgressIndicator progressBar;
    private TextView tvProgress;
    private RequestQueue requestQueue;

    /** The adapter keeps this list, so it is changed in place. */
    private final List<CycleCountItem> items = new ArrayList<>();
    private CountItemsAdapter adapter;

    private int sessionId, userId;
    private String status, userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_count_detail);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        userId = prefs.getInt("user_id", 0);
        userName = prefs.getString("user_name", "");
        sessionId = getIntent().getIntExtra("session_id", 0);
        status = getIntent().getStringExtra("status");
        requestQueue = Volley.newRequestQueue(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("session_name"));

        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CountItemsAdapter(items, this::showCountEntry);
        recyclerView.setAdapter(adapter);

        loadItems();
    }

    private void loadItems() {
        JSONObject data = new JSONObject();
        try {
            data.put("session_id", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("get_session_items", data, response -> {
            JSONArray array = response.getJSONObject("data").getJSONArray("items");
            items.clear();
            for (int i = 0; i < array.length(); i++) {
                items.add(parseItem(array.getJSONObject(i)));
            }
            adapter.notifyDataSetChanged();
            updateProgress();
        });
    }

    private CycleCountItem parseItem(JSONObject obj) throws JSONException {
        CycleCountItem item = new CycleCountItem();
        item.setId(obj.getInt("id"));
        item.setSkuKodu(obj.getString("sku_kodu"));
        item.setSkuTanimi(obj.optString("sku_tanimi"));
        item.setAdres(obj.optString("adres"));
        item.setBirim(obj.optString("birim"));
        item.setSistemMiktari(obj.isNull("sistem_miktari") ? null : obj.getDouble("sistem_miktari"));
        item.setSayimMiktari(obj.isNull("sayim_miktari") ? null : obj.getDouble("sayim_miktari"));
        item.setFark(obj.isNull("fark") ? null : obj.getDouble("fark"));
        item.setNotes(obj.optString("notes"));
        item.setCounted(obj.optBoolean("is_counted"));
        return item;
    }

    private void updateProgress() {
        int counted = 0;
        for (CycleCountItem item : items) {
            if (item.isCounted()) counted++;
        }
        tvProgress.setText(counted + "/" + items.size() + " ürün sayıldı");
    }

    private void showCountEntry(CycleCountItem item, int position) {
        if (!"aktif".equals(status)) {
            Toast.makeText(this, "Bu sayım tamamlanmış, değiştirilemez", Toast.LENGTH_SHORT).show();
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_count_entry, null);
        ((TextView) view.findViewById(R.id.tv_sku_kodu)).setText(item.getSkuKodu());
        ((TextView) view.findViewById(R.id.tv_sku_tanimi)).setText(item.getSkuTanimi() + " · " + item.getAdres());
        ((TextView) view.findViewById(R.id.tv_sistem_miktari)).setText("Sistem: " + item.getFormattedSistemMiktari());
        TextInputEditText etSayim = view.findViewById(R.id.et_sayim_miktari);
        TextInputEditText etNote = view.findViewById(R.id.et_note);
        if (item.isCounted()) { // a recount starts from the stored count and note, so saving keeps the note
            etSayim.setText(BigDecimal.valueOf(item.getSayimMiktari()).stripTrailingZeros().toPlainString());
            etNote.setText(item.getNotes());
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_save).setOnClickListener(v -> {
            double sayim;
            try {
                sayim = Double.parseDouble(etSayim.getText().toString().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                etSayim.setError("Sayım miktarı girin");
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("session_id", sessionId);
                data.put("item_id", item.getId());
                data.put("sayim_miktari", sayim);
                data.put("notes", etNote.getText().toString().trim());
                data.put("user_id", userId);
                data.put("user_name", userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            send("save_count", data, response -> {
                items.set(position, parseItem(response.getJSONObject("data").getJSONObject("item")));
                adapter.notifyItemChanged(position);
                updateProgress();
                dialog.dismiss();
            });
        });

        dialog.setContentView(view);
        dialog.show();
    }

    private void confirmComplete() {
        int uncounted = 0;
        for (CycleCountItem item : items) {
            if (!item.isCounted()) uncounted++;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Sayımı Tamamla")
                .setMessage(uncounted > 0
                        ? uncounted + " ürün henüz sayılmadı. Sayım yine de tamamlansın mı?"
                        : "Tüm ürünler sayıldı. Sayım tamamlansın mı?")
                .setPositiveButton("Tamamla", (d, which) -> completeSession())
                .setNegativeButton("İptal", null)
                .show();
    }

    private void completeSession() {
        JSONObject data = new JSONObject();
        try {
            data.put("session_id", sessionId);
            data.put("user_id", userId);
            data.put("user_name", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("complete_session", data, response -> {
            status = "tamamlandi";
            invalidateOptionsMenu();
            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
        });
    }

    interface OnSuccess {
        void run(JSONObject response) throws JSONException;
    }

    /** Posts the action; on success:false or a network error shows the message. */
    private void send(String action, JSONObject data, OnSuccess onSuccess) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            data.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = response -> {
            progressBar.setVisibility(View.GONE);
            try {
                if (response.getBoolean("success")) {
                    onSuccess.run(response);
                } else {
                    Toast.makeText(this, response.optString("message", "Hata oluştu"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e(TAG, action, e);
                Toast.makeText(this, "Veri işleme hatası", Toast.LENGTH_SHORT).show();
            }
        };
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, API_URL, data, listener, error -> {
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, action, error);
            Toast.makeText(this, "Sunucuya ulaşılamadı", Toast.LENGTH_SHORT).show();
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cycle_count_detail_menu, menu);
        menu.findItem(R.id.action_complete_report).setVisible("aktif".equals(status));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete_report) {
            confirmComplete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }
}
