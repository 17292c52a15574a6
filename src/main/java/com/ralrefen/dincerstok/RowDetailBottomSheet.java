/*
 * Shows one task row at a time in a half-height bottom sheet. Each column becomes a labelled
 * field; some fields are editable and some show a QR code. The user can move to the previous or
 * next row, mark the row done or skipped, and save edits. setData must supply the rows, columns,
 * cell map and listener before the view is created, because loadRowData does nothing while any of
 * the three collections is null. Edits collect in pendingChanges and reach the listener through
 * saveChanges, which runs on Save, on close and before moving to another row. QR bitmaps are built
 * on one background thread and kept in a static cache shared by all instances.
 */
package com.ralrefen.dincerstok;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RowDetailBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument keys for the zero-based row index to open and for the number of rows; both are read
     * back in onViewCreated.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_TOTAL = "total";
    /**
     * Width and height in pixels requested from the QR writer, so each generated bitmap is 300 by
     * 300.
     */
    private static final int QR_CODE_SIZE = 300;

    private TextView tvRowPosition;
    private MaterialButton btnPrevious, btnNext, btnClose;
    private MaterialButton btnComplete, btnSkip, btnSave;
    private LinearLayout cellsContainer;

    private int currentPosition;
    private int totalRows;
    private List<TaskRow> rows;
    private List<TaskColumn> columns;
    /**
     * Cells keyed by row id and column id joined with an underscore, the same key that loadRowData
     * builds.
     */
    private Map<String, TaskCell> cellsMap;

    private BottomSheetListener listener;
    private Vibrator vibrator;

    /**
     * Static, so bitmaps outlive a single sheet instance. Keys are the encoded text, and
     * generateQRCode keeps the map at no more than MAX_CACHE_SIZE entries.
     */
    private static final ConcurrentHashMap<String, Bitmap> qrCodeCache = new ConcurrentHashMap<>();
    private static final int MAX_CACHE_SIZE = 50;

    // QR gösterilecek kolonlar
    private static final Set<String> QR_ENABLED_COLUMNS = new HashSet<>();

    static {
        // Entries are lowercase because createCellView lowercases the column name before looking
        // it up.
        QR_ENABLED_COLUMNS.add("barkod");
        QR_ENABLED_COLUMNS.add("sku");
        QR_ENABLED_COLUMNS.add("adres");
        QR_ENABLED_COLUMNS.add("sku kodu");
    }

    /**
     * A single worker thread, so the QR codes for a row are generated one after another and never
     * in parallel.
     */
    private ExecutorService qrExecutor = Executors.newSingleThreadExecutor();

    /**
     * New cell text keyed by cell id. An entry exists only while the field differs from the value
     * it was loaded with.
     */
    private Map<Integer, String> pendingChanges = new HashMap<>();

    /**
     * Only the position and the total go into the arguments; the row data itself is passed through
     * setData, which must be called on the same instance.
     */
    public static RowDetailBottomSheet newInstance(int position, int total) {
        RowDetailBottomSheet fragment = new RowDetailBottomSheet();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_TOTAL, total);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_row_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments both values stay 0, so the first row is shown and a total of zero is
        // displayed.
        if (getArguments() != null) {
            currentPosition = getArguments().getInt(ARG_POSITION);
            totalRows = getArguments().getInt(ARG_TOTAL);
        }

        vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);

        initViews(view);
        setupListeners();
        // Runs before the behaviour setup and does nothing if setData has not been called yet.
        loadRowData();

        setupBottomSheetBehavior();
    }

    private void setupBottomSheetBehavior() {
        if (getDialog() instanceof BottomSheetDialog) {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            FrameLayout bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet
            );

            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // With fit-to-contents off the sheet has a half-expanded state and opens in it.
                // The peek height is also half the screen, for example 960 pixels on a
                // 1920-pixel-high display.
                behavior.setFitToContents(false);
                behavior.setHalfExpandedRatio(0.5f);
                behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                behavior.setDraggable(true);
                behavior.setSkipCollapsed(false);
                behavior.setPeekHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.5f));

                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
            }
        }
    }

    private void initViews(View view) {
        tvRowPosition = view.findViewById(R.id.tv_row_position);
        btnPrevious = view.findViewById(R.id.btn_previous);
        btnNext = view.findViewById(R.id.btn_next);
        btnClose = view.findViewById(R.id.btn_close);
        btnComplete = view.findViewById(R.id.btn_complete);
        btnSkip = view.findViewById(R.id.btn_skip);
        btnSave = view.findViewById(R.id.btn_save);
        cellsContainer = view.findViewById(R.id.cells_container);
    }

    private void setupListeners() {
        btnClose.setOnClickListener(v -> {
            // Unsaved edits are sent to the listener before the sheet closes.
            if (!pendingChanges.isEmpty()) {
                saveChanges();
            }
            dismiss();
        });

        btnPrevious.setOnClickListener(v -> {
            // The bounds checks keep the index between 0 and totalRows - 1. loadRowData also
            // disables the buttons at either end.
            if (currentPosition > 0) {
                navigateToRow(currentPosition - 1);
            }
        });

        btnNext.setOnClickListener(v -> {
            if (currentPosition < totalRows - 1) {
                navigateToRow(currentPosition + 1);
            }
        });

        // Toggles between "tamamlandi" and "bekliyor". The row object is changed in place, so the
        // caller's list sees the new status even without a listener; it is changed after the
        // listener call, so the listener still reads the old status from the row.
        btnComplete.setOnClickListener(v -> {
            performHapticFeedback();
            TaskRow row = rows.get(currentPosition);
            String newStatus = row.status.equals("tamamlandi") ? "bekliyor" : "tamamlandi";

            updateStatusButtons(newStatus);
            if (listener != null) {
                listener.onStatusChanged(currentPosition, newStatus);
            }
            row.status = newStatus;
        });

        // Same toggle as the complete button, but between atlandi and bekliyor, with the same
        // order of listener call and in-place update. Pressing skip on a completed row sets it to
        // atlandi, since only a status already equal to atlandi toggles back.
        btnSkip.setOnClickListener(v -> {
            performHapticFeedback();
            TaskRow row = rows.get(currentPosition);
            String newStatus = row.status.equals("atlandi") ? "bekliyor" : "atlandi";

            updateStatusButtons(newStatus);
            if (listener != null) {
                listener.onStatusChanged(currentPosition, newStatus);
            }
            row.status = newStatus;
        });

        btnSave.setOnClickListener(v -> saveChanges());
    }

    private void navigateToRow(int newPosition) {
        // Edits of the row being left are reported with its old position, since currentPosition
        // changes only after this call.
        if (!pendingChanges.isEmpty()) {
            saveChanges();
        }

        currentPosition = newPosition;
        // Drops anything saveChanges did not hand over, so edits never carry from the old row into
        // the new one.
        pendingChanges.clear();

        // Rebuilds every cell view for the new row before the listener hears about the move.
        loadRowData();

        if (listener != null) {
            listener.onNavigate(newPosition);
        }
    }

    private void loadRowData() {
        if (rows == null || columns == null || cellsMap == null) return;

        TaskRow row = rows.get(currentPosition);
        // Shown one-based, for example index 4 of 10 rows reads 5 / 10.
        tvRowPosition.setText(String.format("%d / %d", currentPosition + 1, totalRows));

        btnPrevious.setEnabled(currentPosition > 0);
        btnNext.setEnabled(currentPosition < totalRows - 1);

        updateStatusButtons(row.status);

        // The old cell views are removed, so their text watchers stop adding to pendingChanges.
        cellsContainer.removeAllViews();

        for (TaskColumn column : columns) {
            // Cells are looked up by "rowId_columnId". A missing cell shows an empty value with
            // cellId 0; there is no cell to save an edit to, so createCellView keeps it read-only.
            String key = row.id + "_" + column.id;
            TaskCell cell = cellsMap.get(key);

            String value = cell != null ? cell.value : "";
            int cellId = cell != null ? cell.id : 0;

            View cellView = createCellView(column, value, cellId);
            cellsContainer.addView(cellView);
        }

        // Hidden because every new field starts equal to its loaded value.
        btnSave.setVisibility(View.GONE);
    }

    private View createCellView(TaskColumn column, String value, int cellId) {
        // Inflated with the container as parent for its layout params but not attached;
        // loadRowData adds the view itself.
        View cellView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_detail_cell, cellsContainer, false);

        TextView tvLabel = cellView.findViewById(R.id.tv_label);
        EditText etValue = cellView.findViewById(R.id.et_value);
        LinearLayout qrContainer = cellView.findViewById(R.id.qr_container);
        ImageView ivQRCode = cellView.findViewById(R.id.iv_qr_code);

        tvLabel.setText(column.name.toUpperCase());
        etValue.setText(value);

        // Editable only if the row has this cell, the column allows it and its lowercased name is
        // not in NON_EDITABLE_COLUMNS, which is defined at the end of the class.
        boolean isEditable = cellId != 0 && column.isEditable && !NON_EDITABLE_COLUMNS.contains(column.name.toLowerCase());
        etValue.setEnabled(isEditable);

        // Read-only fields get grey text on a light grey background.
        if (!isEditable) {
            etValue.setTextColor(requireContext().getColor(R.color.gray_600));
            etValue.setBackgroundColor(requireContext().getColor(R.color.gray_50));
        }

        if (isEditable) {
            // Captured once per field, so typing the loaded text back removes the entry. For
            // example, editing 5 to 6 and then back to 5 leaves nothing pending for that cell.
            String originalValue = value;
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    String newValue = s.toString();
                    // Orijinal değerden farklıysa bekleyen değişikliklere ekle, aynıysa çıkar
                    if (!newValue.equals(originalValue)) {
                        pendingChanges.put(cellId, newValue);
                        btnSave.setVisibility(View.VISIBLE);
                        // The count is the number of changed cells in this row, not the number of
                        // keystrokes.
                        btnSave.setText("Kaydet (" + pendingChanges.size() + ")");
                    } else {
                        pendingChanges.remove(cellId);
                        if (pendingChanges.isEmpty()) {
                            btnSave.setVisibility(View.GONE);
                        } else {
                            btnSave.setText("Kaydet (" + pendingChanges.size() + ")");
                        }
                    }
                }
            });
        }

        // QR Kod gösterimi
        String columnNameLower = column.name.toLowerCase();
        // An empty value gets no QR code, and the QR container keeps the visibility set by its
        // layout.
        if (QR_ENABLED_COLUMNS.contains(columnNameLower) && !value.isEmpty()) {
            qrContainer.setVisibility(View.VISIBLE);

            String qrContent = value;

            // For SKU columns, the product's barcode is looked up in the local database and
            // encoded instead. The SKU text itself is encoded when no product or no barcode is
            // found.
            if (column.name.equalsIgnoreCase("sku") || column.name.equalsIgnoreCase("sku kodu")) {
                BarcodeDatabase barcodeDB = new BarcodeDatabase(requireContext());
                BarcodeItem foundItem = barcodeDB.getProductBySkuKodu(value);
                barcodeDB.close();

                if (foundItem != null && foundItem.getBarkod() != null && !foundItem.getBarkod().isEmpty()) {
                    qrContent = foundItem.getBarkod();
                }
            } else if (column.name.equalsIgnoreCase("Adres")) {
                // For addresses only the text before the first "-" is encoded, e.g. "A12-03-B"
                // becomes "A12"; an address of dashes only leaves nothing to encode.
                if (value.contains("-")) {
                    String[] parts = value.split("-", -1);
                    qrContent = parts[0];
                }
            }

            // On a cache hit the image is set at once; otherwise the worker thread sets it later.
            generateQRCodeAsync(qrContent, ivQRCode);
        }

        return cellView;
    }

    private Bitmap generateQRCode(String content) {
        // Blank or whitespace-only content yields null, and the async caller then leaves the image
        // empty.
        if (content == null || content.trim().isEmpty()) return null;

        // Checked again here because an earlier task on the worker may have cached the same text
        // after the caller's own check.
        synchronized (qrCodeCache) {
            if (qrCodeCache.containsKey(content)) {
                return qrCodeCache.get(content);
            }
        }

        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            // Uses medium error correction and a one-module quiet zone. UTF-8 lets non-ASCII text
            // such as Turkish letters be encoded.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE,
                    QR_CODE_SIZE, QR_CODE_SIZE, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            // Each matrix cell is copied to one pixel, black for set modules and white otherwise.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ?
                            android.graphics.Color.BLACK : android.graphics.Color.WHITE);
                }
            }

            synchronized (qrCodeCache) {
                // When the cache is full, the entry the map's iterator returns first is dropped.
                // ConcurrentHashMap keeps no insertion order, so this is not necessarily the
                // oldest entry.
                if (qrCodeCache.size() >= MAX_CACHE_SIZE) {
                    String firstKey = qrCodeCache.keys().nextElement();
                    qrCodeCache.remove(firstKey);
                }
            }

            synchronized (qrCodeCache) {
                qrCodeCache.put(content, bitmap);
            }

            return bitmap;

        } catch (WriterException e) {
            // Encoding failures are logged and return null, so no image is shown for that cell.
            Log.e("QR_GENERATOR", "QR oluşturulamadı", e);
            return null;
        }
    }

    private void generateQRCodeAsync(String content, ImageView imageView) {
        if (imageView == null || content == null) return;

        synchronized (qrCodeCache) {
            if (qrCodeCache.containsKey(content)) {
                imageView.setImageBitmap(qrCodeCache.get(content));
                return;
            }
        }

        qrExecutor.execute(() -> {
            Bitmap qrBitmap = generateQRCode(content);

            if (qrBitmap != null) {
                Activity activity = getActivity();
                // The fragment may be detached while the code is being generated. The bitmap then
                // stays in the cache but is not shown.
                if (activity != null && isAdded()) {
                    activity.runOnUiThread(() -> {
                        if (isAdded() && imageView != null) {
                            // Fades the image in over 250 ms.
                            imageView.setAlpha(0f);
                            imageView.setImageBitmap(qrBitmap);
                            imageView.animate().alpha(1f).setDuration(250).start();
                        }
                    });
                }
            }
        });
    }

    private void updateStatusButtons(String status) {
        // Any status other than the two known ones, bekliyor included, shows both buttons in the
        // neutral grey style.
        switch (status) {
            case "tamamlandi":
                btnComplete.setIcon(requireContext().getDrawable(R.drawable.ic_check_filled));
                btnComplete.setIconTintResource(R.color.green_600);
                btnComplete.setStrokeColor(requireContext().getColorStateList(R.color.green_600));
                btnComplete.setBackgroundColor(requireContext().getColor(R.color.green_50));
                btnComplete.setTextColor(requireContext().getColor(R.color.green_700));

                btnSkip.setIcon(requireContext().getDrawable(R.drawable.ic_decline));
                btnSkip.setIconTintResource(R.color.gray_400);
                btnSkip.setStrokeColor(requireContext().getColorStateList(R.color.gray_300));
                btnSkip.setBackgroundColor(requireContext().getColor(android.R.color.white));
                btnSkip.setTextColor(requireContext().getColor(R.color.gray_600));
                break;

            case "atlandi":
                btnComplete.setIcon(requireContext().getDrawable(R.drawable.ic_check));
                btnComplete.setIconTintResource(R.color.gray_400);
                btnComplete.setStrokeColor(requireContext().getColorStateList(R.color.gray_300));
                btnComplete.setBackgroundColor(requireContext().getColor(android.R.color.white));
                btnComplete.setTextColor(requireContext().getColor(R.color.gray_600));

                btnSkip.setIcon(requireContext().getDrawable(R.drawable.ic_decline_filled));
                btnSkip.setIconTintResource(R.color.red_600);
                btnSkip.setStrokeColor(requireContext().getColorStateList(R.color.red_600));
                btnSkip.setBackgroundColor(requireContext().getColor(R.color.red_50));
                btnSkip.setTextColor(requireContext().getColor(R.color.red_700));
                break;

            default:
                btnComplete.setIcon(requireContext().getDrawable(R.drawable.ic_check));
                btnComplete.setIconTintResource(R.color.gray_400);
                btnComplete.setStrokeColor(requireContext().getColorStateList(R.color.gray_300));
                btnComplete.setBackgroundColor(requireContext().getColor(android.R.color.white));
                btnComplete.setTextColor(requireContext().getColor(R.color.gray_600));

                btnSkip.setIcon(requireContext().getDrawable(R.drawable.ic_decline));
                btnSkip.setIconTintResource(R.color.gray_400);
                btnSkip.setStrokeColor(requireContext().getColorStateList(R.color.gray_300));
                btnSkip.setBackgroundColor(requireContext().getColor(android.R.color.white));
                btnSkip.setTextColor(requireContext().getColor(R.color.gray_600));
                break;
        }
    }

    private void saveChanges() {
        // The edits are handed over and cleared only when a listener exists. A copy is passed, so
        // a later clear here does not empty the listener's map.
        if (pendingChanges.isEmpty()) return;

        if (listener != null) {
            listener.onCellsUpdated(currentPosition, new HashMap<>(pendingChanges));
            pendingChanges.clear();
            btnSave.setVisibility(View.GONE);
        }
    }

    private void performHapticFeedback() {
        // Vibrates for 50 ms at default strength, and only on devices that have a vibrator.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
            );
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the worker from taking further QR tasks and interrupts a running one.
        if (qrExecutor != null && !qrExecutor.isShutdown()) {
            qrExecutor.shutdownNow();
        }

        if (cellsContainer != null) {
            // Clears each cell's text and QR image before the views are released.
            for (int i = 0; i < cellsContainer.getChildCount(); i++) {
                View cellView = cellsContainer.getChildAt(i);
                if (cellView != null) {
                    EditText et = cellView.findViewById(R.id.et_value);
                    if (et != null) {
                        et.removeTextChangedListener(null);
                        et.setText(null);
                    }

                    ImageView iv = cellView.findViewById(R.id.iv_qr_code);
                    if (iv != null) {
                        iv.setImageBitmap(null);
                    }
                }
            }
        }

        if (pendingChanges != null) {
            pendingChanges.clear();
        }
    }

    /**
     * Keeps the caller's list and map references. Status changes made on a TaskRow here are
     * therefore visible to the caller.
     */
    public void setData(List<TaskRow> rows, List<TaskColumn> columns,
                        Map<String, TaskCell> cellsMap, BottomSheetListener listener) {
        this.rows = rows;
        this.columns = columns;
        this.cellsMap = cellsMap;
        this.listener = listener;
    }

    /**
     * Positions passed to these callbacks are zero-based row indices; onCellsUpdated receives cell
     * ids mapped to their new text.
     */
    public interface BottomSheetListener {
        void onNavigate(int newPosition);
        void onCellsUpdated(int rowPosition, Map<Integer, String> updates);
        void onStatusChanged(int rowPosition, String newStatus);
    }

    /**
     * Compared against lowercased column names. Barkod, sku and sku kodu appear here and in
     * QR_ENABLED_COLUMNS, so those fields are read-only but still show a QR code.
     */
    private static final Set<String> NON_EDITABLE_COLUMNS = new HashSet<>();
    static {
        NON_EDITABLE_COLUMNS.add("ürün adı");
        NON_EDITABLE_COLUMNS.add("barkod");
        NON_EDITABLE_COLUMNS.add("sku");
        NON_EDITABLE_COLUMNS.add("sku kodu");
        NON_EDITABLE_COLUMNS.add("sku tanımı");
    }
}
