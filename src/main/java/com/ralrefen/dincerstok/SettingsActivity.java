/*
 * Shows the signed-in user's name, sicil number and warehouse read from shared preferences, and
 * lets the user set a new password. onCreate runs initializeComponents, setupUI and loadUserInfo
 * in that order, because loading needs both the preference values and the bound views. A password
 * change passes local validation and a confirmation dialog, then goes out as a JSON POST on a
 * Volley queue. The Volley callbacks restore the button and progress bar before reporting the
 * result, and onDestroy cancels every request still queued.
 */
package com.ralrefen.dincerstok;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    private static final String API_BASE = "https://warehouse.example/api/";
    
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private TextView tvUserName, tvUserSicil, tvWarehouse;
    private TextInputLayout  tilNewPassword, tilConfirmPassword;
    private TextInputEditText  etNewPassword, etConfirmPassword;
    private Button btnChangePassword;
    
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;
    
    /**
     * Read once in initializeComponents. userId falls back to 0 and the strings fall back to empty
     * when the keys are absent.
     */
    private int userId;
    private String userName, userSicil, warehouseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initializeComponents();
        setupUI();
        loadUserInfo();
    }

    private void initializeComponents() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // One queue per activity instance; it is cancelled and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        
        userId = sharedPreferences.getInt("user_id", 0);
        userName = sharedPreferences.getString("user_name", "");
        userSicil = sharedPreferences.getString("user_sicil", "");
        warehouseName = sharedPreferences.getString("warehouse_name", "");
        
        Log.d(TAG, "User ID: " + userId);
        Log.d(TAG, "User Name: " + userName);
        Log.d(TAG, "User Sicil: " + userSicil);
        Log.d(TAG, "Warehouse: " + warehouseName);
    }

    private void setupUI() {
        // Toolbar
        toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Ayarlar");
        }

        progressBar = findViewById(R.id.progress_bar);
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserSicil = findViewById(R.id.tv_user_sicil);
        tvWarehouse = findViewById(R.id.tv_warehouse);
        tilNewPassword = findViewById(R.id.til_new_password);
        tilConfirmPassword = findViewById(R.id.til_confirm_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnChangePassword = findViewById(R.id.btn_change_password);

        btnChangePassword.setOnClickListener(v -> validateAndChangePassword());
    }

    private void loadUserInfo() {
        tvUserName.setText(userName);
        
        // Hem user_sicil hem de sicil_no kontrol et
        if (userSicil.isEmpty()) {
            userSicil = sharedPreferences.getString("sicil_no", "");
        }
        
        if (!userSicil.isEmpty()) {
            tvUserSicil.setText("Sicil No: " + userSicil);
        } else {
            tvUserSicil.setText("Sicil No: -");
        }
        
        tvWarehouse.setText(warehouseName);
    }

    /**
     * Checks run in order and stop at the first failure, marking only that field: new password
     * present, at least 4 characters, confirmation present, then both equal. Both inputs are
     * trimmed first, so a typed value of two spaces, ab, two spaces counts as 2 characters and
     * fails the length check. The trimmed value is what gets sent.
     */
    private void validateAndChangePassword() {
        String newPassword = etNewPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // Reset errors
        tilNewPassword.setError(null);
        tilConfirmPassword.setError(null);

        if (newPassword.isEmpty()) {
            tilNewPassword.setError("Yeni şifre gerekli");
            etNewPassword.requestFocus();
            return;
        }

        if (newPassword.length() < 4) {
            tilNewPassword.setError("Şifre en az 4 karakter olmalı");
            etNewPassword.requestFocus();
            return;
        }

        if (confirmPassword.isEmpty()) {
            tilConfirmPassword.setError("Şifre tekrarı gerekli");
            etConfirmPassword.requestFocus();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            tilConfirmPassword.setError("Şifreler eşleşmiyor");
            etConfirmPassword.requestFocus();
            return;
        }

        // Confirm dialog
        new MaterialAlertDialogBuilder(this)
                .setTitle("Şifre Değiştir")
                .setMessage("Şifrenizi değiştirmek istediğinize emin misiniz?")
                .setPositiveButton("Değiştir", (dialog, which) -> changePassword(newPassword))
                .setNegativeButton("İptal", null)
                .show();
    }

    private void changePassword(String newPassword) {
        // The button stays disabled while the request is in flight, so the form cannot be
        // submitted twice. Every exit path below re-enables it.
        showProgress(true);
        btnChangePassword.setEnabled(false);

        String url = API_BASE + "settings_api.php?endpoint=change-password";

        // The body has the form {user_id: id, new_password: text}.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("user_id", userId);
            requestBody.put("new_password", newPassword);
        } catch (JSONException e) {
            // A failure here is reported like a request failure and the UI is restored, since no
            // request was queued.
            showError("İstek oluşturulamadı");
            showProgress(false);
            btnChangePassword.setEnabled(true);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                response -> {
                    showProgress(false);
                    btnChangePassword.setEnabled(true);
                    handleChangePasswordResponse(response);
                },
                error -> {
                    showProgress(false);
                    btnChangePassword.setEnabled(true);
                    String errorMessage = "Şifre değiştirilemedi";
                    // When the server answered with an error status, its body is read as UTF-8
                    // JSON and its message field replaces the default text. A body that is not
                    // JSON keeps the default and is only logged.
                    if (error.networkResponse != null) {
                        try {
                            String body = new String(error.networkResponse.data, "UTF-8");
                            JSONObject errorJson = new JSONObject(body);
                            errorMessage = errorJson.optString("message", errorMessage);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing: " + e.getMessage());
                        }
                    }
                    showError(errorMessage);
                });

        requestQueue.add(request);
    }

    /**
     * Both success and message must be present. If either is missing, getBoolean or getString
     * throws JSONException and a generic error is shown instead.
     */
    private void handleChangePasswordResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
                // The dialog cannot be dismissed by back or outside taps, so the only way out is
                // the button, which clears both fields and closes the screen.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Başarılı")
                        .setMessage(message)
                        .setPositiveButton("Tamam", (dialog, which) -> {
                            clearForm();
                            finish();
                        })
                        .setCancelable(false)
                        .show();
            } else {
                showError(message);
            }
        } catch (JSONException e) {
            showError("Yanıt işlenemedi");
        }
    }

    private void clearForm() {
        etNewPassword.setText("");
        etConfirmPassword.setText("");
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        // Request and response failures are reported here as a long Snackbar on the content root,
        // while validation failures appear on the text fields instead.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.error))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in setupUI, simply closes the activity.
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
            // Cancelling every request stops Volley from delivering responses to callbacks that
            // would touch the views of a destroyed activity.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
