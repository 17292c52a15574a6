/*
 * Lets the user fill in a type, priority, subject, description and optional image, then posts them
 * as a multipart request and shows the server's answer. The flow runs from the button listeners
 * wired in setupUI, through permission and picker callbacks that copy the chosen image into the
 * cache, to validateAndSubmit, a confirmation dialog and submitComplaint. The picked file lives in
 * attachmentFile, shared by the picker result, removal, clearing and the request's byte-data hook,
 * and is deleted when it is replaced or removed. onCreate must run initializeComponents before
 * setupUI and setupSpinners, because those and later calls read the preferences, queue and views
 * they set.
 */
package com.ralrefen.dincerstok;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Şikayet & Öneri Gönderme Ekranı
 * Kullanıcıların yeni bir şikayet, öneri veya istek göndermesini sağlar
 */
public class SikayetOneriActivity extends AppCompatActivity {

    private static final String TAG = "SikayetOneriActivity";
    private static final String API_BASE = "https://stock-api.example/api/";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * Request codes passed to requestPermissions and startActivityForResult; the callbacks ignore
     * results whose code does not match.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int REQUEST_PICK_IMAGE = 101;

    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private TextView tvMyComplaints;
    private Spinner spinnerType, spinnerPriority;
    private EditText etSubject, etDescription;
    private MaterialCardView cardAttachment;
    private TextView tvAttachmentName;
    private ImageView ivRemoveAttachment;
    private Button btnSubmit;

    /**
     * The URI is only the picker's reference; the form sends the cache copy in attachmentFile,
     * which this activity creates and deletes itself.
     */
    private Uri selectedImageUri;
    private File attachmentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sikayet_oneri);

        initializeComponents();
        setupUI();
        setupSpinners();
    }

    private void initializeComponents() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
    }

    private void setupUI() {
        toolbar = findViewById(R.id.top_app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Şikayet & Öneri");
        }

        progressBar = findViewById(R.id.progress_bar);
        spinnerType = findViewById(R.id.spinner_type);
        spinnerPriority = findViewById(R.id.spinner_priority);
        etSubject = findViewById(R.id.et_subject);
        etDescription = findViewById(R.id.et_description);
        cardAttachment = findViewById(R.id.card_attachment);
        tvAttachmentName = findViewById(R.id.tv_attachment_name);
        ivRemoveAttachment = findViewById(R.id.iv_remove_attachment);
        // The attachment card stays hidden until onActivityResult has made a copy, so the remove
        // icon can only be tapped when there is something to remove.
        cardAttachment.setVisibility(View.GONE);
        btnSubmit = findViewById(R.id.btn_submit);
        Button btnAddAttachment = findViewById(R.id.btn_add_attachment);
        tvMyComplaints = findViewById(R.id.tv_my_complaints);

        btnAddAttachment.setOnClickListener(v -> checkPermissionAndPickImage());
        ivRemoveAttachment.setOnClickListener(v -> removeAttachment());
        btnSubmit.setOnClickListener(v -> validateAndSubmit());
        tvMyComplaints.setOnClickListener(v -> openMyComplaints());
    }

    private void setupSpinners() {
        // The order of these labels is the contract with getTypeValue and getPriorityValue, which
        // turn a selected index back into the server value; reordering one side without the other
        // sends the wrong value.
        String[] types = {"Şikayet", "Öneri", "İstek"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);

        String[] priorities = {"Normal", "Düşük", "Yüksek", "Acil"};
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, priorities);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPriority.setAdapter(priorityAdapter);
    }

    private void checkPermissionAndPickImage() {
        // If the permission is missing, picking is deferred: onRequestPermissionsResult opens the
        // picker once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            pickImage();
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // grantResults can be empty when the permission request is interrupted, so the length
            // is checked before indexing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                showError("Dosya seçmek için izin gerekli");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                try {
                    // The old copy is deleted only after the new copy succeeds; if
                    // createFileFromUri throws, attachmentFile still points to the previous
                    // attachment and the card keeps showing it.
                    File replaced = attachmentFile;
                    attachmentFile = createFileFromUri(selectedImageUri);
                    if (replaced != null) replaced.delete();
                    String fileName = attachmentFile.getName();
                    tvAttachmentName.setText(fileName);
                    cardAttachment.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    showError("Dosya yüklenemedi");
                }
            }
        }
    }

    /**
     * Copies the picked content into a cache file named temp_attachment_<millis>.jpg. The name
     * always ends in .jpg whatever the source type is, so getMimeType reports image/jpeg for these
     * files. The streams are closed whether or not the copy succeeds.
     */
    private File createFileFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        File tempFile = new File(getCacheDir(), "temp_attachment_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream outputStream = new FileOutputStream(tempFile);

        byte[] buffer = new byte[4096];
        int bytesRead;
        // Both streams are declared before the try, so an exception while creating the output file
        // leaves the already opened input stream outside this block.
        try (inputStream; outputStream) {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        return tempFile;
    }

    /**
     * The references are dropped and the cached copy is deleted. getByteData skips sending it once
     * attachmentFile is null.
     */
    private void removeAttachment() {
        selectedImageUri = null;
        if (attachmentFile != null) attachmentFile.delete();
        attachmentFile = null;
        cardAttachment.setVisibility(View.GONE);
        tvAttachmentName.setText("");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so each field shows one error at
     * a time. Emptiness is tested before length to give a distinct message. Lengths count the
     * trimmed text: a subject typed as "  abcd " trims to 4 characters and fails, while "abcde"
     * passes; the description needs at least 10.
     */
    private void validateAndSubmit() {
        String subject = etSubject.getText().toString().trim();
        String description = etDescription.getText().toString().trim();

        if (subject.isEmpty()) {
            etSubject.setError("Konu zorunludur");
            etSubject.requestFocus();
            return;
        }

        if (description.isEmpty()) {
            etDescription.setError("Açıklama zorunludur");
            etDescription.requestFocus();
            return;
        }

        if (subject.length() < 5) {
            etSubject.setError("Konu en az 5 karakter olmalıdır");
            etSubject.requestFocus();
            return;
        }

        if (description.length() < 10) {
            etDescription.setError("Açıklama en az 10 karakter olmalıdır");
            etDescription.requestFocus();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Gönder")
                .setMessage("Kaydınızı göndermek istediğinize emin misiniz?")
                .setPositiveButton("Gönder", (dialog, which) -> submitComplaint())
                .setNegativeButton("İptal", null)
                .show();
    }

    private void submitComplaint() {
        showProgress(true);
        // The button stays disabled while the request is in flight, so repeated taps cannot queue
        // duplicate submissions; both the success and error callbacks re-enable it.
        btnSubmit.setEnabled(false);

        // 0 is sent when no user_id has been stored in the preferences.
        int userId = sharedPreferences.getInt("user_id", 0);
        String type = getTypeValue(spinnerType.getSelectedItemPosition());
        String priority = getPriorityValue(spinnerPriority.getSelectedItemPosition());
        // The text is read again here rather than passed from validateAndSubmit, so it is whatever
        // the fields hold when the user confirms; these locals are effectively final so the
        // anonymous overrides below can capture them.
        String subject = etSubject.getText().toString().trim();
        String description = etDescription.getText().toString().trim();

        Log.d(TAG, "=== Şikayet Gönderiliyor ===");
        Log.d(TAG, "URL: " + API_BASE + "complaint_api.php?endpoint=create");
        Log.d(TAG, "User ID: " + userId);
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "Dosya var mı: " + (attachmentFile != null));

        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                API_BASE + "complaint_api.php?endpoint=create",
                response -> {
                    showProgress(false);
                    btnSubmit.setEnabled(true);
                    Log.d(TAG, "Response: " + response.toString());
                    handleSubmitResponse(response);
                },
                error -> {
                    showProgress(false);
                    btnSubmit.setEnabled(true);
                    String errorMessage = "Gönderim başarısız";
                    // networkResponse is absent when no HTTP answer arrived, as with a timeout or
                    // no connection, so only the generic message is shown. With a response, the
                    // status code is shown, and a JSON body with a "message" field replaces it,
                    // for example a 400 with {"message":"Eksik alan"} shows "Eksik alan". A body
                    // that is not JSON is caught and the message with the code is kept.
                    if (error.networkResponse != null) {
                        errorMessage = "Gönderim başarısız (Kod: " + error.networkResponse.statusCode + ")";
                        try {
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            Log.e(TAG, "Error Response: " + responseBody);
                            JSONObject errorObj = new JSONObject(responseBody);
                            errorMessage = errorObj.optString("message", errorMessage);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing: " + e.getMessage());
                        }
                    }
                    Log.e(TAG, "Submit Error: " + error.toString());
                    showError(errorMessage);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(userId));
                params.put("type", type);
                params.put("priority", priority);
                params.put("subject", subject);
                params.put("description", description);
                Log.d(TAG, "Parametreler: " + params.toString());
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (attachmentFile != null && attachmentFile.exists()) {
                    try {
                        byte[] fileData = getBytesFromFile(attachmentFile);
                        String mimeType = getMimeType(attachmentFile);
                        Log.d(TAG, "=== Dosya Bilgileri ===");
                        Log.d(TAG, "Dosya adı: " + attachmentFile.getName());
                        Log.d(TAG, "Dosya yolu: " + attachmentFile.getAbsolutePath());
                        Log.d(TAG, "Dosya boyutu: " + fileData.length + " bytes");
                        Log.d(TAG, "MIME type: " + mimeType);
                        Log.d(TAG, "Dosya var mı: " + attachmentFile.exists());
                        Log.d(TAG, "Dosya okunabilir mi: " + attachmentFile.canRead());
                        params.put("attachment", new DataPart(attachmentFile.getName(), fileData, mimeType));
                        Log.d(TAG, "Dosya başarıyla DataPart'a eklendi");
                    } catch (IOException e) {
                        Log.e(TAG, "Dosya okuma hatası: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "Dosya yok veya mevcut değil");
                }
                return params;
            }
        };

        // 60 s timeout, no retries
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                60000,
                0,
                1.0f
        ));

        requestQueue.add(request);
    }

    /**
     * Reads the whole file into memory, because the part is built from a byte array.
     */
    private byte[] getBytesFromFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;

        try (inputStream) {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }

        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        Log.d(TAG, "Dosyadan " + bytes.length + " byte okundu");
        return bytes;
    }

    /**
     * Only the text after the last dot counts, lower-cased, so "temp_attachment_123.JPG" gives
     * "jpg" and image/jpeg. A dot at index 0 or no dot leaves the extension empty, which falls to
     * application/octet-stream.
     */
    private String getMimeType(File file) {
        String fileName = file.getName();
        String extension = "";
        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            extension = fileName.substring(i + 1).toLowerCase();
        }
        Log.d(TAG, "Dosya uzantısı: " + extension);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "pdf":
                return "application/pdf";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default:
                Log.w(TAG, "Bilinmeyen dosya uzantısı, varsayılan MIME type kullanılıyor");
                return "application/octet-stream";
        }
    }

    /**
     * Both "success" and "message" are required; if either is missing, the JSONException branch
     * shows a generic error instead of guessing. On success, the dialog cannot be dismissed, so
     * leaving the screen always goes through the OK button, which clears the form (deleting the
     * cached attachment) before finishing.
     */
    private void handleSubmitResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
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
        etSubject.setText("");
        etDescription.setText("");
        spinnerType.setSelection(0);
        spinnerPriority.setSelection(0);
        removeAttachment();
    }

    private void openMyComplaints() {
        Intent intent = new Intent(this, MyComplaintsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Maps the spinner index from setupSpinners to the server value. Any index outside 0 to 2,
     * including -1 when nothing is selected, falls back to "sikayet".
     */
    private String getTypeValue(int position) {
        switch (position) {
            case 0: return "sikayet";
            case 1: return "oneri";
            case 2: return "istek";
            default: return "sikayet";
        }
    }

    /**
     * Same scheme as getTypeValue: indexes 0 to 3 follow the priority labels, and anything else
     * sends "normal".
     */
    private String getPriorityValue(int position) {
        switch (position) {
            case 0: return "normal";
            case 1: return "dusuk";
            case 2: return "yuksek";
            case 3: return "acil";
            default: return "normal";
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.error))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's up arrow enabled in setupUI; it closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // The filter matches every request, so a submission still in flight is cancelled and
            // its callbacks do not touch the views of a destroyed activity.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
