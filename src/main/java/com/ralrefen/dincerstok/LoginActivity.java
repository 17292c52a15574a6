package com.ralrefen.dincerstok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    private static final String API_BASE = "https://warehouse.example/api/";

    private TextInputLayout tilSicilNo, tilPassword;
    private TextInputEditText etSicilNo, etPassword;
    private CheckBox cbRememberMe;
    private Button btnLogin;
    private ProgressBar progressLogin;
    private TextView tvErrorMessage;

    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isUserLoggedIn(this)) {
            openWelcome();
            return;
        }

        setContentView(R.layout.activity_login);

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);

        tilSicilNo = findViewById(R.id.til_sicil_no);
        tilPassword = findViewById(R.id.til_password);
        etSicilNo = findViewById(R.id.et_sicil_no);
        etPassword = findViewById(R.id.et_password);
        cbRememberMe = findViewById(R.id.cb_remember_me);
        btnLogin = findViewById(R.id.btn_login);
        progressLogin = findViewById(R.id.progress_login);
        tvErrorMessage = findViewById(R.id.tv_error_message);

        if (sharedPreferences.getBoolean("remember_me", false)) {
            cbRememberMe.setChecked(true);
            etSicilNo.setText(sharedPreferences.getString("remembered_sicil", ""));
        }

        btnLogin.setOnClickListener(v -> validateAndLogin());
    }

    private void validateAndLogin() {
        String sicilNo = etSicilNo.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        tilSicilNo.setError(null);
        tilPassword.setError(null);
        tvErrorMessage.setVisibility(View.GONE);

        if (sicilNo.isEmpty()) {
            tilSicilNo.setError("Sicil no gerekli");
            etSicilNo.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            tilPassword.setError("Şifre gerekli");
            etPassword.requestFocus();
            return;
        }

        login(sicilNo, password);
    }

    private void login(String sicilNo, String password) {
        showProgress(true);

        String url = API_BASE + "auth_api.php?endpoint=login";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("sicil_no", sicilNo);
            requestBody.put("password", password);
        } catch (JSONException e) {
            showProgress(false);
            showError("İstek oluşturulamadı");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                response -> {
                    showProgress(false);
                    handleLoginResponse(response, sicilNo);
                },
                error -> {
                    showProgress(false);
                    String errorMessage = "Sunucuya bağlanılamadı. İnternet bağlantınızı kontrol edin.";
                    if (error.networkResponse != null) {
                        errorMessage = "Giriş başarısız";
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

    private void handleLoginResponse(JSONObject response, String sicilNo) {
        try {
            if (!response.getBoolean("success")) {
                showError(response.optString("message", "Giriş başarısız"));
                return;
            }

            JSONObject user = response.getJSONObject("user");
            String userSicil = user.getString("sicil_no");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("user_id", user.getInt("id"));
            editor.putString("user_name", user.getString("name"));
            editor.putString("user_sicil", userSicil);
            editor.putString("sicil_no", userSicil);
            editor.putString("user_role", user.getString("role"));
            editor.putInt("warehouse_id", user.optInt("warehouse_id", 0));
            editor.putString("warehouse_name",
                    user.isNull("warehouse_name") ? "" : user.getString("warehouse_name"));

            if (cbRememberMe.isChecked()) {
                editor.putBoolean("remember_me", true);
                editor.putString("remembered_sicil", sicilNo);
            } else {
                editor.putBoolean("remember_me", false);
                editor.remove("remembered_sicil");
            }
            editor.apply();

            openWelcome();
        } catch (JSONException e) {
            showError("Yanıt işlenemedi");
        }
    }

    private void openWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void showProgress(boolean show) {
        progressLogin.setVisibility(show ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!show);
    }

    private void showError(String message) {
        tvErrorMessage.setText(message);
        tvErrorMessage.setVisibility(View.VISIBLE);
    }

    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("user_id", 0) != 0;
    }

    public static void logoutUser(Activity activity) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove("user_id")
                .remove("user_name")
                .remove("user_sicil")
                .remove("sicil_no")
                .remove("user_role")
                .remove("warehouse_id")
                .remove("warehouse_name")
                .apply();

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
