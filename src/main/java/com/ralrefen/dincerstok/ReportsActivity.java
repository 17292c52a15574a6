/*
 * Shows the reports of the signed-in user's warehouse in a list, and lets the user create, open,
 * complete and delete them through POST calls to one reports endpoint, each carrying an "action"
 * field. User and warehouse ids are read from shared preferences in onCreate before any request is
 * built, since the request bodies include them. Volley callbacks then update reportsList, the
 * id-keyed reportsMap, the adapter, the empty-state view and the dashboard counters. A Timer asks
 * the server every POLL_INTERVAL whether anything changed since lastUpdateTime and, if so, reloads
 * the list silently. The volatile isPolling and isActivityVisible flags gate those ticks across
 * the timer thread and the main thread.
 */
package com.ralrefen.dincerstok;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toplama Gözü Raporları Ana Ekranı
 */
public class ReportsActivity extends AppCompatActivity implements ReportsAdapter.OnReportClickListener {

    private static final String TAG = "ReportsActivity";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * Serves as both the first delay and the period of the fixed-rate timer, in milliseconds, so
     * the first update check fires 10 s after startRealTimeSync.
     */
    private static final int POLL_INTERVAL = 10000; // 10 saniye
    private static final String API_BASE = "https://warehouse-api.example/api/";

    // UI Components
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearProgressIndicator progressBar;
    private ExtendedFloatingActionButton fabCreateReport;
    private View emptyStateView;
    private TextView tvEmptyMessage;
    private MaterialButton btnCreateFirst;

    // Adapter
    private ReportsAdapter adapter;
    /**
     * Backing list handed to ReportsAdapter by reference; it is changed in place and the adapter
     * is then notified, so it must not be reassigned.
     */
    private List<Report> reportsList = new ArrayList<>();

    // Network & Storage
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    // User Data
    private int userId;
    private String userName;
    private String userSicil;
    private int warehouseId;
    private String warehouseName;

    // Real-time Sync
    private Timer pollingTimer;
    /**
     * Written by the timer thread and by Volley callbacks; it is true while a check_updates
     * request is in flight, so timer ticks skip instead of stacking requests.
     */
    private volatile boolean isPolling = false;
    /**
     * Client clock time in milliseconds of the last successful full load; it is sent as
     * last_update so the server can tell whether anything newer exists. It stays zero until the
     * first load succeeds.
     */
    private volatile long lastUpdateTime = 0;
    private Handler mainHandler;

    // Cache
    private Map<Integer, Report> reportsMap = new HashMap<>();
    /**
     * Cleared in onPause and set in onResume, so timer ticks do nothing while the screen is not in
     * front.
     */
    private volatile boolean isActivityVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_main);

        // Order matters: preferences must be open before loadUserData reads them, views must be
        // bound in setupUI before the recycler and listeners use them, and the first load is
        // queued before the timer starts.
        initializeComponents();
        loadUserData();
        setupUI();
        setupRecyclerView();
        setupListeners();
        loadReports(true);
        startRealTimeSync();
    }

    private void initializeComponents() {
        // One Volley queue serves the whole screen; onDestroy cancels everything in it and stops
        // it.
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Handler bound to the main looper, used to hand work back to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void loadUserData() {
        // Missing keys read as 0 or the empty string; a zero user or warehouse id is treated below
        // as a missing login.
        userId = sharedPreferences.getInt("user_id", 0);
        userName = sharedPreferences.getString("user_name", "");
        userSicil = sharedPreferences.getString("user_sicil", "");

        // Warehouse bilgisi
        warehouseId = sharedPreferences.getInt("warehouse_id", 0);
        warehouseName = sharedPreferences.getString("warehouse_name", "");

        Log.d(TAG, "SharedPrefs Keys - userId: " + userId +
                ", userName: " + userName +
                ", userSicil: " + userSicil +
                ", warehouseId: " + warehouseId);

        // If either id is 0, an error is shown and the activity is finished; finish only schedules
        // the close, so onCreate still runs its remaining steps on this call.
        if (userId == 0 || warehouseId == 0) {
            Log.e(TAG, "Critical: User or Warehouse ID is 0!");
            showError("Kullanıcı bilgileri eksik. Lütfen tekrar giriş yapın.");
            finish();
        }
    }

    private void setupUI() {
        // Bind views
        toolbar = findViewById(R.id.top_app_bar);
        recyclerView = findViewById(R.id.recycler_reports);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        fabCreateReport = findViewById(R.id.fab_create_report);
        emptyStateView = findViewById(R.id.empty_state);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
        btnCreateFirst = findViewById(R.id.btn_create_first);

        // İstatistikleri güncelle
        updateDashboardStats();

        // Toolbar setup
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Toplama Gözü Raporları");
            // The subtitle is the warehouse name stored at login, or empty if the key is missing.
            getSupportActionBar().setSubtitle(warehouseName);
        }

        // SwipeRefresh colors
        swipeRefresh.setColorSchemeResources(
                R.color.primary_color,
                R.color.primary_dark,
                R.color.primary_light
        );
    }

    private void setupRecyclerView() {
        adapter = new ReportsAdapter(reportsList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that item changes do not change its own bounds, so it can skip
        // relayout of the container on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Layout animation
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(
                this, R.anim.layout_animation_fall_down);
        // The layout animation plays when the children are laid out, such as on the first fill.
        recyclerView.setLayoutAnimation(animation);
    }

    private void setupListeners() {
        // Toolbar back button
        toolbar.setNavigationOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            finish();
        });

        // SwipeRefresh
        swipeRefresh.setOnRefreshListener(() -> loadReports(false));

        // FAB
        fabCreateReport.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            showCreateReportDialog();
        });

        // Empty state button
        btnCreateFirst.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
            showCreateReportDialog();
        });

        // RecyclerView scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // FAB'ı scroll yönüne göre daralt/genişlet
                if (dy > 0 && fabCreateReport.isExtended()) {
                    fabCreateReport.shrink();
                } else if (dy < 0 && !fabCreateReport.isExtended()) {
                    fabCreateReport.extend();
                }
            }
        });
    }

    private void showCreateReportDialog() {
        // Create custom dialog view
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_report, null);

        TextInputLayout tilReportName = dialogView.findViewById(R.id.til_report_name);
        TextInputEditText etReportName = dialogView.findViewById(R.id.et_report_name);
        TextView tvUserInfo = dialogView.findViewById(R.id.tv_user_info);
        MaterialButton btnCreate = dialogView.findViewById(R.id.btn_create);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // Set user info
        tvUserInfo.setText("Rapor Oluşturan: " + userName + " (" + userSicil + ")");

        // Auto-generate report name
        String dateStr = new SimpleDateFormat("ddMM", Locale.getDefault()).format(new Date());
        String autoName = String.format(Locale.getDefault(), "Rapor_%s_%d",
                dateStr, System.currentTimeMillis() % 1000);
        etReportName.setText(autoName);
        // Preselected so that typing replaces the suggested name.
        etReportName.selectAll();

        // Create dialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();

        // Button listeners
        btnCreate.setOnClickListener(v -> {
            // The name is trimmed before checking, so whitespace-only input counts as empty. The
            // dialog stays open on either error and closes only after the create request is
            // queued.
            String reportName = etReportName.getText().toString().trim();

            if (reportName.isEmpty()) {
                tilReportName.setError("Rapor adı gerekli");
                return;
            }

            if (reportName.length() < 3) {
                tilReportName.setError("En az 3 karakter olmalı");
                return;
            }

            createReport(reportName);
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void createReport(String reportName) {
        showProgress(true);

        JSONObject params = new JSONObject();
        try {
            params.put("action", "create_report");
            params.put("report_name", reportName);
            params.put("warehouse_id", warehouseId);
            params.put("user_id", userId);
            params.put("user_name", userName);
            params.put("user_sicil", userSicil);
        } catch (JSONException e) {
            showError("Parametreler hazırlanamadı");
            return;
        }

        // The body is the params JSON; Volley delivers the response or error callback on the main
        // thread, so the callbacks can touch views directly.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "reports.php",
                params,
                response -> {
                    showProgress(false);
                    handleCreateReportResponse(response);
                },
                error -> {
                    showProgress(false);
                    showError("Rapor oluşturulamadı: " + error.getMessage());
                }
        );

        requestQueue.add(request);
    }

    private void handleCreateReportResponse(JSONObject response) {
        try {
            // When success is false, the server's message is shown; a missing "success", "report"
            // or "message" key throws JSONException and shows a generic error instead.
            if (response.getBoolean("success")) {
                JSONObject reportData = response.getJSONObject("report");
                Report newReport = Report.fromJson(reportData);

                // Listeye ekle ve üstte göster
                reportsList.add(0, newReport);
                reportsMap.put(newReport.getId(), newReport);
                adapter.notifyItemInserted(0);
                recyclerView.scrollToPosition(0);
                updateEmptyState();
                updateDashboardStats();

                showSuccess("Rapor oluşturuldu: " + newReport.getName());

                // Rapor detayını aç
                openReportDetail(newReport);
            } else {
                showError(response.getString("message"));
            }
        } catch (JSONException e) {
            showError("Yanıt işlenemedi");
        }
    }

    /**
     * showProgressBar is true only for the first load from onCreate; swipe, resume, silent refresh
     * and post-action reloads pass false and show no bar.
     */
    private void loadReports(boolean showProgressBar) {
        if (showProgressBar) {
            showProgress(true);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("action", "get_reports");
            params.put("warehouse_id", warehouseId);
            params.put("user_id", userId);
        } catch (JSONException e) {
            // A failed put only logs, and the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "reports.php",
                params,
                response -> {
                    // The swipe spinner is cleared on both outcomes, whether or not the load came
                    // from a swipe.
                    swipeRefresh.setRefreshing(false);
                    showProgress(false);
                    handleLoadReportsResponse(response);
                },
                error -> {
                    swipeRefresh.setRefreshing(false);
                    showProgress(false);
                    showError("Raporlar yüklenemedi");
                    // On failure the existing list is kept and only the empty state is refreshed.
                    updateEmptyState();
                }
        );

        requestQueue.add(request);
    }

    private void handleLoadReportsResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                // Each element is parsed by Report.fromJson; a bad element throws out of the loop,
                // so the whole batch is dropped and the shown list stays unchanged.
                JSONArray reportsArray = response.getJSONArray("reports");
                List<Report> newReports = new ArrayList<>();

                for (int i = 0; i < reportsArray.length(); i++) {
                    JSONObject reportJson = reportsArray.getJSONObject(i);
                    Report report = Report.fromJson(reportJson);
                    newReports.add(report);
                    reportsMap.put(report.getId(), report);
                }

                updateReportsList(newReports);
                // Advances only when a full list was applied; a failed or unsuccessful load leaves
                // it as is, so the next check asks from the older time.
                lastUpdateTime = System.currentTimeMillis();
            } else {
                showError(response.getString("message"));
            }
        } catch (JSONException e) {
            showError("Veriler işlenemedi");
        }

        // Runs on every outcome, including errors, so the empty view and counters reflect whatever
        // the list now holds.
        updateEmptyState();
        updateDashboardStats();
    }

    /**
     * Replaces the content wholesale instead of diffing, so the adapter gets one full change
     * notification. The map is rebuilt from the same list, so ids the server no longer returns
     * drop out.
     */
    private void updateReportsList(List<Report> newReports) {
        // Clear existing
        reportsList.clear();
        reportsMap.clear();

        // Add new reports
        reportsList.addAll(newReports);
        for (Report report : newReports) {
            reportsMap.put(report.getId(), report);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Constant-time lookup by id through reportsMap; returns null for an id not present.
     */
    private Report findReportById(int id) {
        return reportsMap.get(id);
    }

    /**
     * Linear scan of the given list that returns true as soon as one report has the id.
     */
    private boolean containsReport(List<Report> list, int id) {
        return list.stream().anyMatch(r -> r.getId() == id);
    }

    // Dashboard istatistiklerini güncelle
    private void updateDashboardStats() {
        int activeCount = 0;
        int completedCount = 0;
        int totalItems = 0;

        // Example: reports with statuses aktif, tamamlandi and aktif holding 4, 2 and 5 items give
        // 2 active, 1 completed and 11 total. Any other status counts only toward the item total.
        for (Report report : reportsList) {
            if ("aktif".equals(report.getStatus())) {
                activeCount++;
            } else if ("tamamlandi".equals(report.getStatus())) {
                completedCount++;
            }
            totalItems += report.getTotalItems();
        }

        // The views are looked up on each call and each is skipped if null, so a layout lacking
        // some counter still works.
        TextView tvActiveCount = findViewById(R.id.tv_active_count);
        TextView tvCompletedCount = findViewById(R.id.tv_completed_count);
        TextView tvTotalItems = findViewById(R.id.tv_total_items);

        if (tvActiveCount != null) {
            tvActiveCount.setText(String.valueOf(activeCount));
        }
        if (tvCompletedCount != null) {
            tvCompletedCount.setText(String.valueOf(completedCount));
        }
        if (tvTotalItems != null) {
            tvTotalItems.setText(String.valueOf(totalItems));
        }
    }

    private void startRealTimeSync() {
        // Cancelling first keeps at most one timer alive, since this runs from both onCreate and
        // onResume.
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }

        pollingTimer = new Timer();
        // TimerTask.run executes on the Timer's own background thread, which is why the flags it
        // reads are volatile.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips the tick when paused or while a previous check is still waiting for its
                // answer.
                if (isActivityVisible && !isPolling) {
                    checkForUpdates();
                }
            }
        }, POLL_INTERVAL, POLL_INTERVAL);
    }

    private void checkForUpdates() {
        // Set before building the request so that another tick arriving meanwhile is skipped;
        // every exit path below clears it.
        isPolling = true;

        JSONObject params = new JSONObject();
        try {
            params.put("action", "check_updates");
            params.put("warehouse_id", warehouseId);
            // last_update is the client time in milliseconds from the last full load, or 0 before
            // any load.
            params.put("last_update", lastUpdateTime);
        } catch (JSONException e) {
            isPolling = false;
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "reports.php",
                params,
                response -> {
                    isPolling = false;
                    handleUpdateCheck(response);
                },
                error -> {
                    // Errors are silent, and the next tick simply tries again.
                    isPolling = false;
                }
        );

        requestQueue.add(request);
    }

    private void handleUpdateCheck(JSONObject response) {
        try {
            // A missing has_updates key is ignored, the same as false.
            boolean hasUpdates = response.getBoolean("has_updates");
            if (hasUpdates) {
                // Silent refresh
                mainHandler.post(() -> loadReports(false));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * With no reports the list is hidden and the empty view shows its own create button. The FAB
     * is also expanded so its label is visible.
     */
    private void updateEmptyState() {
        if (reportsList.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // FAB'ı genişlet
            fabCreateReport.extend();
        } else {
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReportClick(Report report) {
        openReportDetail(report);
    }

    @Override
    public void onReportLongClick(Report report) {
        showReportOptionsDialog(report);
    }

    /**
     * The detail screen receives the id, name and warehouse id as extras; the custom transition
     * must be set right after startActivity to apply to it.
     */
    private void openReportDetail(Report report) {
        Intent intent = new Intent(this, ReportDetailActivity.class);
        intent.putExtra("report_id", report.getId());
        intent.putExtra("report_name", report.getName());
        intent.putExtra("warehouse_id", warehouseId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showReportOptionsDialog(Report report) {
        String[] options = {"Aç", "Tamamlandı İşaretle", "Sil"};

        new MaterialAlertDialogBuilder(this)
                .setTitle(report.getName())
                .setItems(options, (dialog, which) -> {
                    // which is the index into options, so the order of the cases must match the
                    // array above.
                    switch (which) {
                        case 0:
                            openReportDetail(report);
                            break;
                        case 1:
                            markReportComplete(report);
                            break;
                        case 2:
                            confirmDeleteReport(report);
                            break;
                    }
                })
                .show();
    }

    /**
     * On success the whole list is reloaded silently instead of the report being edited in place,
     * so status and counters come from the server.
     */
    private void markReportComplete(Report report) {
        showProgress(true);

        JSONObject params = new JSONObject();
        try {
            params.put("action", "complete_report");
            params.put("report_id", report.getId());
            params.put("user_id", userId);
            params.put("warehouse_id", warehouseId);
        } catch (JSONException e) {
            showError("İşlem başlatılamadı");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "reports.php",
                params,
                response -> {
                    showProgress(false);
                    try {
                        if (response.getBoolean("success")) {
                            showSuccess(report.getName() + " tamamlandı olarak işaretlendi");
                            loadReports(false);
                        } else {
                            showError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        showError("İşlem başarısız");
                    }
                },
                error -> {
                    showProgress(false);
                    showError("İşlem başarısız");
                }
        );

        requestQueue.add(request);
    }

    private void confirmDeleteReport(Report report) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Raporu Sil")
                .setMessage(report.getName() + " silinecek. Emin misiniz?")
                .setPositiveButton("Sil", (dialog, which) -> deleteReport(report))
                .setNegativeButton("İptal", null)
                .show();
    }

    private void deleteReport(Report report) {
        showProgress(true);

        JSONObject params = new JSONObject();
        try {
            params.put("action", "delete_report");
            params.put("report_id", report.getId());
            params.put("user_id", userId);
            params.put("warehouse_id", warehouseId);
        } catch (JSONException e) {
            showError("Silme işlemi başlatılamadı");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "reports.php",
                params,
                response -> {
                    showProgress(false);
                    handleDeleteResponse(response, report);
                },
                error -> {
                    showProgress(false);
                    showError("Silme işlemi başarısız");
                }
        );

        requestQueue.add(request);
    }

    /**
     * The row is removed locally only on success. Its position comes from reportsList.indexOf;
     * when that is -1 nothing is removed, but the message, empty state and counters still update.
     */
    private void handleDeleteResponse(JSONObject response, Report report) {
        try {
            if (response.getBoolean("success")) {
                int position = reportsList.indexOf(report);
                if (position >= 0) {
                    reportsList.remove(position);
                    reportsMap.remove(report.getId());
                    adapter.notifyItemRemoved(position);
                }

                showSuccess("Rapor silindi");
                updateEmptyState();
                updateDashboardStats();
            } else {
                showError(response.getString("message"));
            }
        } catch (JSONException e) {
            showError("Silme sonucu işlenemedi");
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the bar takes no space when hidden.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A long red snackbar anchored to the content root, used for the failure paths that notify the
     * user.
     */
    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.error))
                .show();
    }

    /**
     * The short green counterpart, shown after a successful create, complete or delete.
     */
    private void showSuccess(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setBackgroundTint(getResources().getColor(R.color.green_500))
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads silently and restarts the timer, so the data is fresh after
        // returning from the detail screen.
        isActivityVisible = true;
        loadReports(false);
        startRealTimeSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer keeps running while paused; only this flag stops its ticks from sending
        // requests.
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer thread and every queued or running request, then stops the queue so
        // that no callback touches the destroyed views.
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
