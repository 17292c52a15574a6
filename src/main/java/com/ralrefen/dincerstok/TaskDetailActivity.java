/*
 * Shows one task's detail screen: a header, status counts and a list of rows whose cell values
 * come from a single GET to the task API. onCreate reads the task id, wires views and the shared
 * data lists, then starts the load. The response refills columns, rows and a cell map keyed by row
 * and column id. applySort copies rows into sortedRows, which the list adapter and the row detail
 * sheet both use. The sheet's callbacks post status and cell edits back to the server and change
 * the local data and counts only after the server agrees.
 */
package com.ralrefen.dincerstok;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends AppCompatActivity {

    /**
     * Preferences file that holds the logged-in user id and each task's saved sort choice.
     */
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * Every request URL is built from this prefix plus the task_api.php endpoint and its query.
     */
    private static final String API_BASE = "https://warehouse.example/api/";

    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View statsCard;
    private View emptyState;

    // Task info
    private TextView tvTaskName;
    private TextView tvTaskDescription;
    private TextView tvCreatedBy;
    private TextView tvCreatedDate;

    // Stats
    private TextView tvStatTotal, tvStatCompleted, tvStatSkipped, tvStatPending, tvStatProgress;

    // Grid controls
    private MaterialButton btnSort;
    private RecyclerView recyclerView;

    // Data
    private List<TaskRow> rows = new ArrayList<>();
    /**
     * Holds the same TaskRow objects as rows, in display order; the adapter and the detail sheet
     * index into this list, so a list position means a position here, not in rows.
     */
    private List<TaskRow> sortedRows = new ArrayList<>();
    private List<TaskColumn> columns = new ArrayList<>();
    /**
     * Key is rowId + "_" + columnId, so the cell of row 12 in column 3 is stored under "12_3"; a
     * later cell with the same pair replaces the earlier one.
     */
    private Map<String, TaskCell> cellsMap = new HashMap<>();
    private TaskRowPreviewAdapter adapter;

    /**
     * -1 means no sort column is chosen, and rows stay in the order the server sent them.
     */
    private int sortColumnId = -1;
    private boolean sortAscending = true;

    // Utils
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    /**
     * Stays 0 when the intent has no task_id extra; onCreate treats 0 as invalid and closes the
     * screen.
     */
    private int taskId;
    /**
     * Defaults to 0 when no user id was stored; it is still sent with every request.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        // Get task ID from intent
        taskId = getIntent().getIntExtra("task_id", 0);
        // The screen cannot load anything without a task, so it shows an error and finishes before
        // any views or the request queue are set up.
        if (taskId == 0) {
            showError("Geçersiz görev ID");
            finish();
            return;
        }

        // Order matters: setupUI reads the sort preferences, which needs sharedPreferences from
        // initializeComponents, and loadTaskDetail ends in applySort, which needs the adapter from
        // setupRecyclerView.
        initializeComponents();
        setupUI();
        setupRecyclerView();
        loadTaskDetail();
    }

    private void initializeComponents() {
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        userId = sharedPreferences.getInt("user_id", 0);
    }

    private void setupUI() {
        // Toolbar vb.
        toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Görev Detay");
        }

        progressBar = findViewById(R.id.progress_bar);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        statsCard = findViewById(R.id.stats_card);
        emptyState = findViewById(R.id.empty_state);

        tvTaskName = findViewById(R.id.tv_task_name);
        tvTaskDescription = findViewById(R.id.tv_task_description);
        tvCreatedBy = findViewById(R.id.tv_created_by);
        tvCreatedDate = findViewById(R.id.tv_created_date);

        tvStatTotal = findViewById(R.id.tv_stat_total);
        tvStatCompleted = findViewById(R.id.tv_stat_completed);
        tvStatSkipped = findViewById(R.id.tv_stat_skipped);
        tvStatPending = findViewById(R.id.tv_stat_pending);
        tvStatProgress = findViewById(R.id.tv_stat_progress);

        recyclerView = findViewById(R.id.recycler_rows);

        btnSort = findViewById(R.id.btn_sort);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        // Pull-to-refresh repeats the full load, and the spinner is stopped in both the success
        // and error callbacks.
        swipeRefresh.setOnRefreshListener(this::loadTaskDetail);

        // Reads the sort saved for this taskId before any data arrives, so the first applySort
        // already uses it.
        loadSortPreferences();

        btnSort.setOnClickListener(v -> showSortDialog());
    }

    private void setupRecyclerView() {
        // The adapter gets the activity's own list and map instances, so it sees every later clear
        // and refill without being handed new lists.
        adapter = new TaskRowPreviewAdapter(
                sortedRows,
                columns,
                cellsMap,
                this::openRowDetailSheet // tıklayınca alt sayfa
        );

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Keeps up to 30 off-screen row views alive before they are recycled, so scrolling back
        // does not rebind them.
        recyclerView.setItemViewCacheSize(30);
    }

    /* ================= API: LOAD ================= */

    private void loadTaskDetail() {
        // Hides the stats card and the list while loading, so old values are not shown beside the
        // spinner.
        showProgress(true);
        showContent(false);

        // Task and user ids travel in the query string of a GET; the body is null.
        String url = API_BASE + "task_api.php?endpoint=task-detail&task_id=" + taskId + "&user_id=" + userId;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // Volley answers on the UI thread, so the columns, rows and cells, which are the
                    // adapter's own, are refilled there, between two layouts of the list.
                    try {
                        processTaskDetailResponse(response);
                        showProgress(false);
                        swipeRefresh.setRefreshing(false);
                        updateUI();
                        // showContent comes after updateUI so the empty state or list it picks is
                        // based on the rows just parsed.
                        showContent(true);
                    } catch (JSONException e) {
                        showProgress(false);
                        swipeRefresh.setRefreshing(false);
                        showError("Veri işleme hatası");
                    }
                },
                error -> {
                    showProgress(false);
                    swipeRefresh.setRefreshing(false);
                    showError("Görev yüklenemedi");
                    showContent(false);
                }
        );

        // 10 s timeout with two retries, so up to three attempts; in Volley a multiplier of 1.0
        // doubles the timeout on each retry, giving 10, 20 and 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0f));
        requestQueue.add(request);
    }

    private void processTaskDetailResponse(JSONObject response) throws JSONException {
        boolean success = response.getBoolean("success");

        if (!success) {
            // Turned into a JSONException so the caller handles a refused request and a malformed
            // body on one path.
            throw new JSONException("API returned success: false");
        }

        JSONObject data = response.getJSONObject("data");

        // Parse task info
        String name = data.getString("name");
        // Description is the only optional task field; name, creator and creation time throw if
        // missing and abort the whole parse.
        String description = data.optString("description", "");
        String createdBy = data.getString("created_by_name");
        String createdDate = formatDate(data.getString("created_at"));

        // Header text is set from values parsed above; the lambda captures them, so the views are
        // filled only after parsing succeeded up to this point.
        runOnUiThread(() -> {
            tvTaskName.setText(name);

            if (!description.isEmpty()) {
                tvTaskDescription.setText(description);
                tvTaskDescription.setVisibility(View.VISIBLE);
            } else {
                tvTaskDescription.setVisibility(View.GONE);
            }

            tvCreatedBy.setText(createdBy);
            tvCreatedDate.setText(createdDate);
        });

        // Parse columns
        columns.clear();
        JSONArray columnsArray = data.getJSONArray("columns");
        for (int i = 0; i < columnsArray.length(); i++) {
            JSONObject colObj = columnsArray.getJSONObject(i);
            TaskColumn column = new TaskColumn();
            column.id = colObj.getInt("id");
            column.name = colObj.getString("column_name");
            column.order = colObj.getInt("column_order");
            // Only the number 1 counts as editable; any other value gives false.
            column.isEditable = colObj.getInt("is_editable") == 1;
            columns.add(column);
        }

        // Parse rows
        rows.clear();
        JSONArray rowsArray = data.getJSONArray("rows");
        for (int i = 0; i < rowsArray.length(); i++) {
            JSONObject rowObj = rowsArray.getJSONObject(i);
            TaskRow row = new TaskRow();
            row.id = rowObj.getInt("id");
            row.taskId = rowObj.getInt("task_id");
            row.status = rowObj.getString("status");
            row.order = rowObj.getInt("row_order");
            rows.add(row);
        }

        // Parse cells
        cellsMap.clear();
        JSONArray cellsArray = data.getJSONArray("cells");
        for (int i = 0; i < cellsArray.length(); i++) {
            JSONObject cellObj = cellsArray.getJSONObject(i);
            TaskCell cell = new TaskCell();
            cell.id = cellObj.getInt("id");
            cell.rowId = cellObj.getInt("row_id");
            cell.columnId = cellObj.getInt("column_id");
            cell.value = cellObj.getString("value");
            // Builds the same row_column key that applySort and the adapter use to find a cell.
            String key = cell.rowId + "_" + cell.columnId;
            cellsMap.put(key, cell);
        }

        // Parse stats
        JSONObject statsObj = data.getJSONObject("stats");
        int total = statsObj.getInt("total");
        int completed = statsObj.getInt("completed");
        int skipped = statsObj.getInt("skipped");
        int pending = statsObj.getInt("pending");
        double progress = statsObj.getDouble("progress");

        runOnUiThread(() -> {
            tvStatTotal.setText(String.valueOf(total));
            tvStatCompleted.setText(String.valueOf(completed));
            tvStatSkipped.setText(String.valueOf(skipped));
            tvStatPending.setText(String.valueOf(pending));
            // Progress is rounded to a whole percent, e.g. 66.7 gives "67%"; the default locale
            // decides the digits.
            tvStatProgress.setText(String.format("%.0f%%", progress));
        });
    }

    private void updateUI() {
        // applySort fills sortedRows and tells the adapter, so the list is rebuilt before its
        // visibility is chosen.
        applySort();

        if (sortedRows.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /* ================= SORT ================= */

    private void loadSortPreferences() {
        // Sort choice is stored per task, e.g. task 42 uses sort_task_42_column and
        // sort_task_42_asc.
        String keyBase = "sort_task_" + taskId;
        sortColumnId = sharedPreferences.getInt(keyBase + "_column", -1);
        sortAscending = sharedPreferences.getBoolean(keyBase + "_asc", true);
    }

    private void saveSortPreferences() {
        String keyBase = "sort_task_" + taskId;
        sharedPreferences.edit()
                .putInt(keyBase + "_column", sortColumnId)
                .putBoolean(keyBase + "_asc", sortAscending)
                .apply();
    }

    private void showSortDialog() {
        // Columns only exist after a successful load, so the dialog is refused before that.
        if (columns.isEmpty()) {
            showError("Sütun bilgisi yüklenemedi");
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sort_options, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        RecyclerView recyclerColumns = dialogView.findViewById(R.id.recycler_columns);
        MaterialButton btnAsc = dialogView.findViewById(R.id.btn_sort_asc);
        MaterialButton btnDesc = dialogView.findViewById(R.id.btn_sort_desc);
        MaterialButton btnApply = dialogView.findViewById(R.id.btn_apply_sort);
        MaterialButton btnClose = dialogView.findViewById(R.id.btn_close_dialog);

        // One-element arrays let the click lambdas below change the pending choice; the fields
        // change only on Apply, so Close throws the choice away.
        int[] selectedColumnIdHolder = new int[]{sortColumnId};
        boolean[] isAscHolder = new boolean[]{sortAscending};

        // önce default seçim index'ini hesapla
        int defaultIndex = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).id == sortColumnId) {
                defaultIndex = i;
                break;
            }
        }

        // adapter'ı final değişkene al ki içeride kullanabilelim
        final SortColumnAdapter[] columnAdapterRef = new SortColumnAdapter[1];

        SortColumnAdapter columnAdapter = new SortColumnAdapter(columns, (col, position) -> {
            selectedColumnIdHolder[0] = col.id;

            if (columnAdapterRef[0] != null) {
                columnAdapterRef[0].setSelectedPosition(position);
            }
        });
        columnAdapterRef[0] = columnAdapter;

        if (defaultIndex != -1) {
            columnAdapter.setSelectedPosition(defaultIndex);
        }

        recyclerColumns.setLayoutManager(new LinearLayoutManager(this));
        recyclerColumns.setAdapter(columnAdapter);

        // ASC/DESC görsel seçim
        updateSortButtons(btnAsc, btnDesc, isAscHolder[0]);

        btnAsc.setOnClickListener(v -> {
            isAscHolder[0] = true;
            updateSortButtons(btnAsc, btnDesc, true);
        });

        btnDesc.setOnClickListener(v -> {
            isAscHolder[0] = false;
            updateSortButtons(btnAsc, btnDesc, false);
        });

        btnApply.setOnClickListener(v -> {
            int colId = selectedColumnIdHolder[0];
            // Reached when no column was saved and none was tapped.
            if (colId == -1) {
                showError("Lütfen bir sütun seçin");
                return;
            }
            sortColumnId = colId;
            sortAscending = isAscHolder[0];
            // Saved before sorting so the choice persists for this task even if the screen is left
            // right away.
            saveSortPreferences();
            applySort();
            dialog.dismiss();
            showSuccess("Sıralama uygulandı");
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Styles one button as selected (primary fill, white text and icon) and the other as
     * unselected (white fill, grey text, border and icon); which is which depends on isAsc.
     */
    private void updateSortButtons(MaterialButton asc, MaterialButton desc, boolean isAsc) {
        if (isAsc) {
            asc.setBackgroundColor(getColor(R.color.primary));
            asc.setTextColor(getColor(android.R.color.white));
            asc.setStrokeColor(getColorStateList(R.color.primary));
            asc.setIconTintResource(android.R.color.white);

            desc.setBackgroundColor(getColor(android.R.color.white));
            desc.setTextColor(getColor(R.color.gray_700));
            desc.setStrokeColor(getColorStateList(R.color.gray_300));
            desc.setIconTintResource(R.color.gray_700);
        } else {
            desc.setBackgroundColor(getColor(R.color.primary));
            desc.setTextColor(getColor(android.R.color.white));
            desc.setStrokeColor(getColorStateList(R.color.primary));
            desc.setIconTintResource(android.R.color.white);

            asc.setBackgroundColor(getColor(android.R.color.white));
            asc.setTextColor(getColor(R.color.gray_700));
            asc.setStrokeColor(getColorStateList(R.color.gray_300));
            asc.setIconTintResource(R.color.gray_700);
        }
    }

    private void applySort() {
        // Refills from rows each time, so sorting always starts from server order and a cleared
        // sort restores it.
        sortedRows.clear();
        sortedRows.addAll(rows);

        // With no sort chosen or no columns yet, the rows are shown in server order.
        if (sortColumnId == -1 || columns.isEmpty()) {
            adapter.updateRows(sortedRows);
            adapter.notifyDataSetChanged();
            return;
        }

        // Seçilen kolonu bul
        TaskColumn selectedColumn = null;
        for (TaskColumn column : columns) {
            if (column.id == sortColumnId) {
                selectedColumn = column;
                break;
            }
        }

        // The saved column id may belong to a column the server no longer sends; then rows also
        // stay in server order.
        if (selectedColumn == null) {
            adapter.updateRows(sortedRows);
            adapter.notifyDataSetChanged();
            return;
        }

        int columnId = selectedColumn.id;

        sortedRows.sort((a, b) -> {
            String keyA = a.id + "_" + columnId;
            String keyB = b.id + "_" + columnId;

            // A row with no cell for this column sorts as an empty string, so it comes first
            // ascending and last descending.
            TaskCell cellA = cellsMap.get(keyA);
            TaskCell cellB = cellsMap.get(keyB);

            String valueA = cellA != null ? cellA.value : "";
            String valueB = cellB != null ? cellB.value : "";

            // Text comparison ignoring case, not numeric: "10" sorts before "9". List.sort is
            // stable, so rows with equal values keep server order.
            int result = valueA.compareToIgnoreCase(valueB);
            if (!sortAscending) {
                result = -result;
            }
            return result;
        });

        adapter.updateRows(sortedRows);
        adapter.notifyDataSetChanged();
    }

    /* ================= BOTTOM SHEET ================= */

    private void openRowDetailSheet(int position) {
        // position indexes sortedRows, and the sheet is told how many rows there are in that
        // order.
        RowDetailBottomSheet sheet =
                RowDetailBottomSheet.newInstance(position, sortedRows.size());

        // Sheet'e işlem yapabilmesi için data ve listener ver
        sheet.setData(sortedRows, columns, cellsMap, new RowDetailBottomSheet.BottomSheetListener() {
            @Override
            public void onStatusChanged(int rowPosition, String newStatus) {
                updateRowStatusOnServer(rowPosition, newStatus);
            }

            @Override
            public void onCellsUpdated(int rowPosition, Map<Integer, String> changedCells) {
                saveCellChanges(changedCells);
            }

            @Override
            public void onNavigate(int newPosition) {
            }
        });

        sheet.show(getSupportFragmentManager(), "RowDetailSheet");
    }


    private void updateRowStatusOnServer(int position, String newStatus) {
        // The row is captured before the request, so the callbacks below change this same object
        // even if the list is refilled meanwhile.
        TaskRow row = sortedRows.get(position);
        String oldStatus = row.status;

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", userId);
            postData.put("row_id", row.id);
            postData.put("new_status", newStatus);

            Log.d("TaskDetail", "Sending status update: " + postData.toString());

        } catch (JSONException e) {
            // Nothing is sent if the body cannot be built; the row keeps its current status.
            Log.e("TaskDetail", "JSON creation error: " + e.getMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "task_api.php?endpoint=update-row-status",
                postData,
                response -> {
                    Log.d("TaskDetail", "Response received: " + response.toString());

                    try {
                        boolean success = response.getBoolean("success");

                        // Local status changes only after the server confirms it, so the counts
                        // and the row stay consistent with the server.
                        if (success) {
                            // Local veriyi güncelle
                            row.status = newStatus;

                            // Ana liste de güncellensin (rows)
                            for (TaskRow r : rows) {
                                if (r.id == row.id) {
                                    r.status = newStatus;
                                    break;
                                }
                            }

                            adapter.updateRowStatus(position, newStatus);

                            // The success answer must carry the new counts in data.stats; if it
                            // lacks them, JSONException leads to the catch below, which puts the
                            // old status back.
                            JSONObject data = response.getJSONObject("data");
                            JSONObject stats = data.getJSONObject("stats");
                            updateStats(stats);
                            showSuccess("Durum güncellendi");
                        } else {
                            // Restores the status read before the request, undoing any change
                            // shown in the adapter.
                            row.status = oldStatus;
                            adapter.updateRowStatus(position, oldStatus);
                            String message = response.optString("message", "Güncelleme başarısız");
                            Log.e("TaskDetail", "Server error: " + message);
                            showError(message);
                        }
                    } catch (JSONException e) {
                        row.status = oldStatus;
                        adapter.updateRowStatus(position, oldStatus);
                        Log.e("TaskDetail", "JSON parse error: " + e.getMessage());
                        Log.e("TaskDetail", "Response was: " + response.toString());
                        showError("Veri hatası: " + e.getMessage());
                    }
                },
                error -> {
                    row.status = oldStatus;
                    adapter.updateRowStatus(position, oldStatus);

                    String errorMsg;
                    // networkResponse is present only when the server sent an HTTP answer;
                    // timeouts and lost connections fall to the message or the generic text.
                    if (error.networkResponse != null) {
                        errorMsg = "HTTP " + error.networkResponse.statusCode;
                        if (error.networkResponse.data != null) {
                            try {
                                // The error body is decoded as UTF-8 and shown to the user after
                                // the HTTP code.
                                String body = new String(error.networkResponse.data, "UTF-8");
                                Log.e("TaskDetail", "Error response body: " + body);
                                errorMsg += " - " + body;
                            } catch (Exception e) {
                                Log.e("TaskDetail", "Could not parse error body");
                            }
                        }
                    } else if (error.getMessage() != null) {
                        errorMsg = error.getMessage();
                    } else {
                        errorMsg = "Bilinmeyen hata";
                    }

                    Log.e("TaskDetail", "Network error: " + errorMsg);
                    showError("Bağlantı hatası: " + errorMsg);
                }
        );

        // 8 s timeout and one retry, so at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void saveCellChanges(Map<Integer, String> changedCells) {
        // Fixes the order of the ids once, so the chain below walks them by index.
        List<Integer> cellIds = new ArrayList<>(changedCells.keySet());
        saveCellBatch(cellIds, changedCells, 0);
    }

    /**
     * Saves one cell per request and starts the next request only from the previous one's
     * callback, so edits reach the server one at a time in cellIds order. For cells 5 and 9 it
     * posts 5, then 9, then at index 2 updates the cache; if 9 fails it is removed, the sizes are
     * 1 and 2, and no success message is shown.
     */
    private void saveCellBatch(List<Integer> cellIds, Map<Integer, String> changedCells, int index) {
        // An empty map ends here at once: the sizes are both 0, so the success message still
        // shows.
        if (index >= cellIds.size()) {
            // Refused cells were taken out of changedCells, so only saved values reach the cache.
            if (changedCells.size() == cellIds.size()) {
                showSuccess("Değişiklikler kaydedildi");
            }

            // Cell'leri güncelle
            for (Map.Entry<Integer, String> entry : changedCells.entrySet()) {
                int cellId = entry.getKey();
                String value = entry.getValue();

                // Cache'deki cell'i güncelle
                for (TaskCell cell : cellsMap.values()) {
                    if (cell.id == cellId) {
                        cell.value = value;
                        break;
                    }
                }
            }

            // Redraws every row because the changed cells can be in any row.
            adapter.notifyDataSetChanged();
            return;
        }

        int cellId = cellIds.get(index);
        String value = changedCells.get(cellId);

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", userId);
            postData.put("cell_id", cellId);
            postData.put("value", value);
        } catch (JSONException e) {
            // A body that cannot be built skips to the next cell without a request and without
            // removing this one.
            saveCellBatch(cellIds, changedCells, index + 1);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_BASE + "task_api.php?endpoint=update-cell",
                postData,
                response -> {
                    // A refusal with success false is not saved either.
                    if (!response.optBoolean("success")) {
                        changedCells.remove(cellId);
                        showError(response.optString("message", "Kayıt hatası oluştu"));
                    }
                    // Continues the chain after success or refusal, so one refused cell does not
                    // stop the rest.
                    saveCellBatch(cellIds, changedCells, index + 1);
                },
                error -> {
                    changedCells.remove(cellId);
                    showError("Kayıt hatası oluştu");
                    saveCellBatch(cellIds, changedCells, index + 1);
                }
        );

        // 8 s timeout and two retries per cell, so up to three attempts before the error callback
        // runs.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Sets each count in turn; a missing key stops at that point, leaving earlier counts new and
     * later ones as they were.
     */
    private void updateStats(JSONObject stats) {
        try {
            tvStatTotal.setText(String.valueOf(stats.getInt("total")));
            tvStatCompleted.setText(String.valueOf(stats.getInt("completed")));
            tvStatSkipped.setText(String.valueOf(stats.getInt("skipped")));
            tvStatPending.setText(String.valueOf(stats.getInt("pending")));
            tvStatProgress.setText(String.format("%.0f%%", stats.getDouble("progress")));
        } catch (JSONException ignored) {
        }
    }

    /* ================= UI HELPERS ================= */

    private String formatDate(String dateString) {
        // Turns a server time like "yyyy-MM-dd HH:mm:ss" into "dd.MM.yyyy HH:mm", dropping the
        // seconds; text that does not parse is returned unchanged.
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            if (date != null) {
                return outputFormat.format(date);
            }
            return dateString;
        } catch (Exception e) {
            return dateString;
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding only removes the stats card; showing also picks between the empty state and the list
     * from rows, which has the same size as sortedRows after applySort.
     */
    private void showContent(boolean show) {
        statsCard.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            if (rows.isEmpty()) {
                emptyState.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyState.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Errors stay on screen longer than success messages and use the error colour.
     */
    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getColor(R.color.error))
                .setTextColor(getColor(android.R.color.white))
                .show();
    }

    private void showSuccess(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setBackgroundTint(getColor(R.color.green_500))
                .setTextColor(getColor(android.R.color.white))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every pending request, so no response callback runs and touches views after
            // the activity is gone; stop then halts the queue's threads.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
