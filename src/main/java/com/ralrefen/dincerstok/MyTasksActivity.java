/*
 * Lists the tasks assigned to the signed-in user, with total, completed and active counts and
 * three filter chips. When no user_id is stored, initializeComponents sends the user to
 * LoginActivity and finishes, and onCreate stops there. Otherwise the task API is called in
 * onCreate, on every onResume and every 30 seconds through a Runnable that re-posts itself on a
 * main-thread Handler. Each response replaces allTasks, recomputes the counts from it and
 * re-applies currentFilter to fill filteredTasks, which is the list the adapter shows. Tapping a
 * task opens TaskDetailActivity with its id, and onDestroy stops the refresh loop and cancels
 * queued requests.
 */
package com.ralrefen.dincerstok;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTasksActivity extends AppCompatActivity implements TaskAdapter.OnTaskClickListener {
    private static final String TAG = "MyTasksActivity";
    private static final String API_BASE = "https://depot-app.example/api/";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * A postDelayed interval in milliseconds, so 30000 means one reload every 30 seconds.
     */
    private static final int REFRESH_INTERVAL = 30000;

    // UI Components
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private TextView tvTotalTasks, tvCompletedTasks, tvActiveTasks;
    private View emptyStateView;
    private TextView tvEmptyMessage;
    private RecyclerView recyclerView;
    private ChipGroup chipFilterGroup;

    // Data
    private TaskAdapter taskAdapter;
    /**
     * allTasks holds the full server result, and filteredTasks is the adapter's own list, refilled
     * in place from it.
     */
    private List<TaskItem> allTasks = new ArrayList<>();
    private List<TaskItem> filteredTasks = new ArrayList<>();
    /**
     * Either "all", "active" or "completed"; it is kept so that each refresh re-applies the chip
     * the user last picked.
     */
    private String currentFilter = "all";

    // Volley
    private RequestQueue requestQueue;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private SharedPreferences sharedPreferences;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tasks);

        initializeComponents();
        // finish() makes isFinishing return true, so the views, filters, first load and refresh
        // loop are never set up.
        if (isFinishing()) return; // no user: sent to sign-in
        setupUI();
        setupRecyclerView();
        setupFilters();
        loadMyTasks();
        startAutoRefresh();
    }

    private void initializeComponents() {
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Bound to the main looper so the refresh Runnable runs on the UI thread, where the views
        // can be updated.
        refreshHandler = new Handler(Looper.getMainLooper());

        int userId = sharedPreferences.getInt("user_id", 0);
        Log.d(TAG, "=== MyTasksActivity Init ===");
        Log.d(TAG, "User ID: " + userId);

        // 0 is the getInt default, so a missing key and a stored 0 both count as no user.
        if (userId == 0) {
            Log.e(TAG, "User ID yok! LoginActivity'ye yönlendiriliyor");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private void setupUI() {
        toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Görevlerim");
        }

        progressBar = findViewById(R.id.progress_bar);
        tvTotalTasks = findViewById(R.id.tv_total_tasks);
        tvCompletedTasks = findViewById(R.id.tv_completed_tasks);
        tvActiveTasks = findViewById(R.id.tv_active_tasks);
        emptyStateView = findViewById(R.id.empty_state);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
        recyclerView = findViewById(R.id.recycler_tasks);
        chipFilterGroup = findViewById(R.id.chip_filter_group);
    }

    private void setupRecyclerView() {
        // The activity is the click listener and receives taps through onTaskClick.
        taskAdapter = new TaskAdapter(filteredTasks, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(taskAdapter);
    }

    private void setupFilters() {
        Chip chipAll = findViewById(R.id.chip_all);
        Chip chipActive = findViewById(R.id.chip_active);
        Chip chipCompleted = findViewById(R.id.chip_completed);

        chipAll.setOnClickListener(v -> applyFilter("all"));
        chipActive.setOnClickListener(v -> applyFilter("active"));
        chipCompleted.setOnClickListener(v -> applyFilter("completed"));
    }

    /**
     * An unrecognised filter matches no case and leaves filteredTasks empty.
     */
    private void applyFilter(String filter) {
        currentFilter = filter;
        filteredTasks.clear();

        // Only the statuses "aktif" and "tamamlandi" are filtered; for tasks with statuses aktif,
        // tamamlandi and beklemede, "all" shows 3, "active" shows 1 and "completed" shows 1.
        switch (filter) {
            case "all":
                filteredTasks.addAll(allTasks);
                break;
            case "active":
                for (TaskItem task : allTasks) {
                    // Calling equals on the constant means a task with a null status just fails to
                    // match.
                    if ("aktif".equals(task.getStatus())) {
                        filteredTasks.add(task);
                    }
                }
                break;
            case "completed":
                for (TaskItem task : allTasks) {
                    if ("tamamlandi".equals(task.getStatus())) {
                        filteredTasks.add(task);
                    }
                }
                break;
        }

        taskAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void loadMyTasks() {
        showProgress(true);

        int userId = sharedPreferences.getInt("user_id", 0);
        // Sent as 0 when no warehouse is stored.
        int warehouseId = sharedPreferences.getInt("warehouse_id", 0);
        String url = API_BASE + "task_api.php?endpoint=my-tasks&user_id=" + userId + "&warehouse_id=" + warehouseId;

        Log.d(TAG, "API URL: " + url);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    showProgress(false);
                    Log.d(TAG, "Tasks Response: " + response.toString());
                    handleTasksResponse(response);
                },
                error -> {
                    showProgress(false);
                    Log.e(TAG, "Tasks Error: " + error.toString());
                    showError("Görevler yüklenemedi");
                    updateEmptyState();
                }
        );

        requestQueue.add(request);
    }

    private void handleTasksResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");

            if (success) {
                JSONArray dataArray = response.getJSONArray("data");
                // Cleared only after data has been read as an array, so a malformed response keeps
                // the previous tasks.
                allTasks.clear();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject taskObj = dataArray.getJSONObject(i);
                    TaskItem task = TaskItem.fromJson(taskObj);
                    allTasks.add(task);
                }

                // Counts come from allTasks before filtering, so they do not change when the user
                // picks a chip.
                updateStats();
                applyFilter(currentFilter);

            } else {
                showError(response.getString("message"));
            }

        } catch (JSONException e) {
            showError("Veriler işlenemedi");
        }

        // On success applyFilter has already done this; this call covers the refusal and
        // parse-error paths.
        updateEmptyState();
    }

    private void updateStats() {
        // For example, 5 tasks with 2 tamamlandi, 2 aktif and 1 other status give total 5,
        // completed 2 and active 2; the other task appears only in the total.
        int totalTasks = allTasks.size();
        int completedTasks = 0;
        int activeTasks = 0;

        for (TaskItem task : allTasks) {
            if ("tamamlandi".equals(task.getStatus())) {
                completedTasks++;
            } else if ("aktif".equals(task.getStatus())) {
                activeTasks++;
            }
        }

        tvTotalTasks.setText(String.valueOf(totalTasks));
        tvCompletedTasks.setText(String.valueOf(completedTasks));
        tvActiveTasks.setText(String.valueOf(activeTasks));
    }

    private void updateEmptyState() {
        if (filteredTasks.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            String message;
            // The message names the chip in effect, so an empty "completed" view reads differently
            // from having no tasks at all.
            switch (currentFilter) {
                case "active":
                    message = "Devam eden görev yok";
                    break;
                case "completed":
                    message = "Tamamlanmış görev yok";
                    break;
                default:
                    message = "Size atanmış görev yok";
                    break;
            }
            tvEmptyMessage.setText(message);
        } else {
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskClick(TaskItem task) {
        Intent intent = new Intent(this, TaskDetailActivity.class);
        // TaskDetailActivity receives the task id under the key "task_id".
        intent.putExtra("task_id", task.getId());
        startActivity(intent);
    }

    private void startAutoRefresh() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                loadMyTasks();
                // Re-posting itself after each run keeps the loop going until removeCallbacks in
                // onDestroy.
                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        // The first automatic reload comes one interval after start, since onCreate and onResume
        // already load immediately.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.error))
                .show();
    }

    /**
     * Same as showError but with a shorter duration and a green tint.
     */
    private void showSuccess(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setBackgroundTint(getResources().getColor(R.color.green_500))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first open as well, right after onCreate, and again whenever the user returns,
        // for example from TaskDetailActivity, so the list is fetched again each time the screen
        // comes back into view.
        loadMyTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null && refreshRunnable != null) {
            // Without removing it, the Handler would keep running loadMyTasks against this
            // destroyed activity every 30 seconds.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        if (requestQueue != null) {
            // Cancelling every queued request keeps late responses from updating the views of the
            // finished screen.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
