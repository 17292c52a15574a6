/*
 * Shows the complaint records the signed-in user has sent, fetched once from the complaint API
 * using the user_id stored in preferences. onCreate builds the Volley queue and preferences, finds
 * the views, attaches the adapter to complaintsList, then starts the request. The response handler
 * refills that same list in place and redraws it, and updateEmptyState switches between the list
 * and the empty view. Tapping a row opens a dialog built from that item's fields. onDestroy
 * cancels any request still pending.
 */
package com.ralrefen.dincerstok;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyComplaintsActivity extends AppCompatActivity {
    private static final String TAG = "MyComplaintsActivity";
    private static final String API_BASE = "https://depot-app.example/api/";
    /**
     * Same preferences file MyTasksActivity reads; user_id is the only key used here.
     */
    private static final String PREFS_NAME = "DepoYonetimPrefs";

    // UI Components
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private RecyclerView recyclerView;
    private View emptyStateView;
    private TextView tvEmptyMessage;

    // Data
    private ComplaintsAdapter adapter;
    /**
     * The adapter keeps this exact list, so it is cleared and refilled rather than replaced;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<ComplaintItem> complaintsList = new ArrayList<>();

    // Volley
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_complaints);

        // The order matters: setupRecyclerView needs recyclerView from setupUI, and
        // loadMyComplaints goes last because its callbacks touch the progress bar and list views.
        initializeComponents();
        setupUI();
        setupRecyclerView();
        loadMyComplaints();
    }

    private void initializeComponents() {
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void setupUI() {
        toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Gönderdiğim Kayıtlar");
        }

        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_complaints);
        emptyStateView = findViewById(R.id.empty_state);
        tvEmptyMessage = findViewById(R.id.tv_empty_message);
    }

    private void setupRecyclerView() {
        adapter = new ComplaintsAdapter(complaintsList, this::onComplaintClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadMyComplaints() {
        showProgress(true);
        // getInt returns 0 when no user id is stored, and that 0 is still sent in the query.
        int userId = sharedPreferences.getInt("user_id", 0);

        String url = API_BASE + "complaint_api.php?endpoint=my-complaints&user_id=" + userId;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // Volley delivers this callback on the main thread, so views can be changed
                    // here directly.
                    showProgress(false);
                    handleComplaintsResponse(response);
                },
                error -> {
                    // On failure the list keeps whatever it held before, and the empty state is
                    // set from that.
                    showProgress(false);
                    showError("Kayıtlar yüklenemedi");
                    updateEmptyState();
                }
        );

        requestQueue.add(request);
    }

    private void handleComplaintsResponse(JSONObject response) {
        try {
            // A missing or non-boolean success field throws JSONException and ends in the generic
            // error below.
            boolean success = response.getBoolean("success");

            if (success) {
                JSONArray dataArray = response.getJSONArray("data");
                // Clearing happens only after data has been read as an array, so a response
                // without it leaves the old items in place.
                complaintsList.clear();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject complaintObj = dataArray.getJSONObject(i);
                    ComplaintItem complaint = ComplaintItem.fromJson(complaintObj);
                    complaintsList.add(complaint);
                }

                adapter.notifyDataSetChanged();

            } else {
                // getString throws when message is absent, which also lands in the catch.
                showError(response.getString("message"));
            }

        } catch (JSONException e) {
            showError("Veriler işlenemedi");
        }

        // Runs on every path (success, server refusal or parse error), so the empty view always
        // matches the list's current contents.
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (complaintsList.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The text is set only when the list is empty, because only then is the empty view
            // shown.
            tvEmptyMessage.setText("Henüz kayıt göndermediniz");
        } else {
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed to the adapter as a method reference and called with the tapped row's item.
     */
    private void onComplaintClick(ComplaintItem complaint) {
        showComplaintDetail(complaint);
    }

    private void showComplaintDetail(ComplaintItem complaint) {
        StringBuilder detail = new StringBuilder();
        detail.append("📌 Tür: ").append(complaint.getTypeDisplayName()).append("\n\n");
        detail.append("⚡ Öncelik: ").append(complaint.getPriorityDisplayName()).append("\n\n");
        detail.append("🏢 Depo: ").append(complaint.getWarehouseName()).append("\n\n");
        detail.append("📋 Konu:\n").append(complaint.getSubject()).append("\n\n");
        detail.append("📝 Açıklama:\n").append(complaint.getDescription()).append("\n\n");
        detail.append("📅 Gönderim: ").append(formatDate(complaint.getCreatedAt())).append("\n\n");
        detail.append("🔄 Durum: ").append(complaint.getStatusDisplayName()).append("\n\n");

        // YÖNETİCİ YANITI KONTROLÜ
        if (complaint.getAdminResponse() != null &&
                !complaint.getAdminResponse().isEmpty() &&
                !complaint.getAdminResponse().equals("null")) {

            // Reached only when the reply is non-null, non-empty and not the literal text "null",
            // which is treated as no reply.
            detail.append("💬 Yönetici Yanıtı:\n").append(complaint.getAdminResponse()).append("\n\n");
            detail.append("👤 Yanıtlayan: ").append(complaint.getRespondedByName()).append("\n");
            detail.append("📅 Yanıt Tarihi: ").append(formatDate(complaint.getRespondedAt()));

        } else {
            // DURUMA GÖRE KULLANICI DOSTU MESAJ
            String systemMessage;
            // The status must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (complaint.getStatus()) {
                case "beklemede":
                    systemMessage = "⏳ Kaydınız inceleme sırasında bekliyor.";
                    break;
                case "inceleniyor":
                    systemMessage = "🔍 Kaydınız şu anda inceleniyor.";
                    break;
                case "cozuldu":
                    systemMessage = "✅ Kaydınız çözüldü olarak işaretlendi.";
                    break;
                case "reddedildi":
                    systemMessage = "❌ Kaydınız reddedildi.";
                    break;
                // Any status other than the four listed, including unexpected values, gets this
                // message.
                default:
                    systemMessage = "📋 Henüz yönetici tarafından incelenmedi.";
                    break;
            }

            detail.append("💬 Yönetici Yanıtı:\n").append(systemMessage);
        }

        // The subject is used both as the dialog title and in the body; the OK button has a null
        // listener, so it only dismisses.
        new MaterialAlertDialogBuilder(this)
                .setTitle(complaint.getSubject())
                .setMessage(detail.toString())
                .setPositiveButton("Tamam", null)
                .show();
    }

    /**
     * Turns year-month-day hour:minute:second text into day.month.year hour:minute and drops the
     * seconds; null or empty gives "-", and text that fails to parse is returned unchanged.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "-";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        // The snackbar is attached to the activity's root content view, so it appears whatever
        // part of the layout is showing.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.error))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupUI arrives as android.R.id.home; finishing returns to the
        // previous screen.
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
            // The filter accepting every request cancels all queued calls, so their callbacks
            // never reach the views of a destroyed activity; stop then halts the queue's threads.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
