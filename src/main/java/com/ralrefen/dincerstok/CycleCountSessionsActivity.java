/*
 * Lists the cycle-count sessions of the warehouse whose id is stored in shared preferences,
 * fetched from a JSON API by POST and narrowed by a status chip. onCreate wires the views,
 * toolbar, list and chips, then loadSessions sends the request; the swipe gesture, each chip
 * change and every onResume call it again. The success callback parses the rows into the sessions
 * list, refreshes the adapter and switches between list and empty-state view, and both callbacks
 * hide the progress bar and the swipe spinner. Tapping a row opens the detail screen with that
 * session's id, name and status.
 */
package com.ralrefen.dincerstok;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleCountSessionsActivity extends AppCompatActivity {
    private static final String TAG = "CycleCountSessions";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    private static final String API_URL = "https://warehouse.example/api/cycle_count_api.php";

    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout emptyStateContainer;
    private TextView tvEmptyState;

    // Filter Chips
    private ChipGroup chipGroupStatus;
    private Chip chipAll, chipAktif, chipTamamlandi;

    private SessionsAdapter adapter;
    /**
     * Handed to the adapter during setup and afterwards only changed in place (clear then addAll)
     * and never reassigned, each time followed by notifyDataSetChanged.
     */
    private List<CycleCountSession> sessions = new ArrayList<>();
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    /**
     * Read once from preferences in initializeComponents; when no value is stored it is 0 and is
     * still sent as warehouse_id.
     */
    private int warehouseId;
    /**
     * Holds one of "all", "aktif" or "tamamlandi"; it is sent as the request's status field and
     * also picks the empty-state text.
     */
    private String statusFilter = "all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_count_sessions);

        initializeComponents();
        setupToolbar();
        setupRecyclerView();
        setupStatusFilter();
        loadSessions();
    }

    private void initializeComponents() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        warehouseId = sharedPreferences.getInt("warehouse_id", 0);

        // Views
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_view);
        emptyStateContainer = findViewById(R.id.empty_state_container);
        tvEmptyState = findViewById(R.id.tv_empty_state);

        // Filter chips
        chipGroupStatus = findViewById(R.id.chip_group_status);
        chipAll = findViewById(R.id.chip_all);
        chipAktif = findViewById(R.id.chip_aktif);
        chipTamamlandi = findViewById(R.id.chip_tamamlandi);

        // Pull-to-refresh reuses the same loader; its spinner is switched off in both the success
        // and the error callback.
        swipeRefresh.setOnRefreshListener(this::loadSessions);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.getir_blue, R.color.hard_blue);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Sayım Oturumları");
        }
    }

    private void setupRecyclerView() {
        // A row tap is forwarded to openSessionDetail with the session bound to that row.
        adapter = new SessionsAdapter(sessions, new SessionsAdapter.OnSessionClickListener() {
            @Override
            public void onSessionClick(CycleCountSession session) {
                openSessionDetail(session);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }

    private void setupStatusFilter() {
        // Each chip reloads only when its value differs from the current filter, so tapping the
        // already selected chip sends no request.
        chipAll.setOnClickListener(v -> {
            if (!statusFilter.equals("all")) {
                statusFilter = "all";
                loadSessions();
            }
        });

        chipAktif.setOnClickListener(v -> {
            if (!statusFilter.equals("aktif")) {
                statusFilter = "aktif";
                loadSessions();
            }
        });

        chipTamamlandi.setOnClickListener(v -> {
            if (!statusFilter.equals("tamamlandi")) {
                statusFilter = "tamamlandi";
                loadSessions();
            }
        });
    }

    /**
     * Builds the body {action: get_sessions, warehouse_id, status} and posts it; Volley runs the
     * callbacks on the main thread, so they may update views directly.
     */
    private void loadSessions() {
        showLoading(true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "get_sessions");
            requestData.put("warehouse_id", warehouseId);
            requestData.put("status", statusFilter);
        } catch (JSONException e) {
            e.printStackTrace();
            // Passing null as the error only means the log line has no stack trace; the request is
            // not sent.
            handleError("İstek oluşturulamadı", null);
            showLoading(false);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestData,
                response -> {
                    handleSessionsResponse(response);
                    showLoading(false);
                    swipeRefresh.setRefreshing(false);
                },
                error -> {
                    handleError("Veriler yüklenemedi. Lütfen internet bağlantınızı kontrol edin.", error);
                    showLoading(false);
                    swipeRefresh.setRefreshing(false);
                }
        );

        // Timeout ayarla
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Queued with a 15-second initial timeout and Volley's default retry count and backoff
        // multiplier, so a slow server can receive the same POST more than once.
        requestQueue.add(request);
    }

    /**
     * A single missing required field such as "id" or "status" throws, and the whole response is
     * dropped. On failure the list is left untouched: the rows are read into a new list, which
     * replaces the shown one only when every row has been read, so a malformed response keeps the
     * previous rows on screen.
     */
    private void handleSessionsResponse(JSONObject response) {
        try {
            // A missing "success" key throws here and ends in the catch block below, like any
            // other malformed field.
            boolean success = response.getBoolean("success");

            if (success) {
                JSONObject data = response.getJSONObject("data");
                JSONArray sessionsArray = data.getJSONArray("sessions");

                List<CycleCountSession> loaded = new ArrayList<>();

                for (int i = 0; i < sessionsArray.length(); i++) {
                    JSONObject sessionObj = sessionsArray.getJSONObject(i);

                    CycleCountSession session = new CycleCountSession();
                    session.setId(sessionObj.getInt("id"));
                    session.setSessionName(sessionObj.getString("session_name"));
                    session.setWarehouseId(sessionObj.getInt("warehouse_id"));
                    session.setCreatedByName(sessionObj.getString("created_by_name"));
                    session.setCreatedBySicil(sessionObj.optString("created_by_sicil", ""));
                    session.setStatus(sessionObj.getString("status"));
                    session.setTotalItems(sessionObj.getInt("total_items"));
                    session.setCountedItems(sessionObj.getInt("counted_items"));
                    // Only the progress value and the created_by_sicil, completed_at and
                    // completed_by_name fields are optional; absent ones fall back to 0.0 or an
                    // empty string.
                    session.setCompletionPercentage(sessionObj.optDouble("progress_percentage", 0.0));
                    session.setCreatedAt(sessionObj.getString("created_at"));
                    session.setCompletedAt(sessionObj.optString("completed_at", ""));
                    session.setCompletedByName(sessionObj.optString("completed_by_name", ""));

                    loaded.add(session);
                }
                sessions.clear();
                sessions.addAll(loaded);

                adapter.notifyDataSetChanged();
                updateEmptyState();

            } else {
                // Shows the server's own message when present, otherwise a generic one; the rows
                // already on screen are kept.
                String message = response.optString("message", "Bir hata oluştu");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // Called with the unchanged list, so the empty-state view appears only if nothing
                // was loaded before.
                updateEmptyState();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Veri işleme hatası oluştu", Toast.LENGTH_SHORT).show();
            updateEmptyState();
        }
    }

    /**
     * The detail screen receives only the id, name and status as extras, not the whole session
     * object.
     */
    private void openSessionDetail(CycleCountSession session) {
        Intent intent = new Intent(this, CycleCountDetailActivity.class);
        intent.putExtra("session_id", session.getId());
        intent.putExtra("session_name", session.getSessionName());
        intent.putExtra("status", session.getStatus());
        startActivity(intent);
    }

    /**
     * For example, with the filter "tamamlandi" and zero rows, the list is hidden and the
     * completed-specific message is shown; "all" falls to the default branch.
     */
    private void updateEmptyState() {
        if (sessions.isEmpty()) {
            emptyStateContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            String message;
            switch (statusFilter) {
                case "aktif":
                    message = "Aktif sayım oturumu bulunamadı";
                    break;
                case "tamamlandi":
                    message = "Tamamlanmış sayım oturumu bulunamadı";
                    break;
                default:
                    message = "Henüz sayım oturumu oluşturulmamış";
                    break;
            }
            tvEmptyState.setText(message);
        } else {
            emptyStateContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs with the Volley error as the throwable when one exists and shows the message as a long
     * toast.
     */
    private void handleError(String message, VolleyError error) {
        Log.e(TAG, "Error: " + message, error);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloading on every resume makes status and progress changes made on the detail screen
        // visible on return.
        super.onResume();
        // Yeniden yükle
        loadSessions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every pending request so that no response callback touches views after the
            // activity is gone, and stops the queue's threads.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
