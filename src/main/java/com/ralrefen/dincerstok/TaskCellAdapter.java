/*
 * Lists the cells of one task row, one label and input per column, and reports edits through
 * CellValueChangeListener. onBindViewHolder looks up the stored value in cellsMap and hands it to
 * CellViewHolder.bind, which attaches a fresh TextWatcher for editable columns. Edits are
 * debounced through one Handler and a map of pending Runnables that every holder of this adapter
 * shares. As a result, each cell delivers only the last value typed within 800 ms.
 */
package com.ralrefen.dincerstok;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskCellAdapter extends RecyclerView.Adapter<TaskCellAdapter.CellViewHolder> {
    private List<TaskColumn> columns;
    private Map<String, TaskCell> cellsMap;
    private int rowId;
    private CellValueChangeListener listener;
    /**
     * Bound to the main looper, so debounced saves run on the UI thread.
     */
    private Handler debounceHandler = new Handler(Looper.getMainLooper());
    private Map<Integer, Runnable> pendingRunnables = new HashMap<>();

    public interface CellValueChangeListener {
        void onCellValueChanged(int rowId, int columnId, String value);
    }

    public TaskCellAdapter(int rowId, List<TaskColumn> columns, Map<String, TaskCell> cellsMap, CellValueChangeListener listener) {
        this.rowId = rowId;
        this.columns = columns;
        this.cellsMap = cellsMap;
        this.listener = listener;
        // Stable ids come from column ids, so column ids must be unique within the row.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return columns.get(position).id;
    }

    @NonNull
    @Override
    public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_task_cell, parent, false);
        return new CellViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
        TaskColumn column = columns.get(position);
        // Keys take the form row_column, so row 5 and column 12 give "5_12". A cell missing from
        // the map binds as an empty string.
        String key = rowId + "_" + column.id;
        TaskCell cell = cellsMap.get(key);

        String value = (cell != null) ? cell.value : "";
        holder.bind(column, value, rowId, listener, debounceHandler, pendingRunnables);
    }

    @Override
    public int getItemCount() {
        return columns.size();
    }

    @Override
    public void onViewRecycled(@NonNull CellViewHolder holder) {
        super.onViewRecycled(holder);
        // Only the watcher is detached here; saves already queued for this holder's cell stay in
        // the shared map and still fire.
        holder.cleanup();
    }

    /**
     * Cancels every queued save, so edits made in the final 800 ms before this call never reach
     * the listener.
     */
    public void cleanup() {
        for (Runnable runnable : pendingRunnables.values()) {
            debounceHandler.removeCallbacks(runnable);
        }
        pendingRunnables.clear();
    }

    static class CellViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        EditText etValue;
        private TextWatcher textWatcher;

        public CellViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tv_column_label);
            etValue = itemView.findViewById(R.id.et_value);
        }

        public void bind(TaskColumn column, String value, int rowId, CellValueChangeListener listener, 
                         Handler debounceHandler, Map<Integer, Runnable> pendingRunnables) {
            // Remove existing watcher
            if (textWatcher != null) {
                // The old watcher must come off before setText below. Otherwise loading this
                // cell's value would be reported as an edit to the cell the holder showed before.
                etValue.removeTextChangedListener(textWatcher);
            }

            tvLabel.setText(column.name.toUpperCase());
            etValue.setText(value);
            etValue.setEnabled(column.isEditable);

            // Both branches set text color, alpha and background because a reused holder keeps
            // whatever the previous column applied.
            if (!column.isEditable) {
                etValue.setTextColor(itemView.getContext().getColor(R.color.gray_600));
                tvLabel.setAlpha(0.6f);
                etValue.setBackgroundColor(itemView.getContext().getColor(R.color.gray_50));
            } else {
                etValue.setTextColor(itemView.getContext().getColor(R.color.gray_900));
                tvLabel.setAlpha(1.0f);
                etValue.setBackgroundColor(itemView.getContext().getColor(android.R.color.transparent));
            }

            if (column.isEditable && listener != null) {
                textWatcher = new TextWatcher() {
                    // Starting from the bound value means a change event that leaves the text the
                    // same produces no save.
                    private String lastValue = value;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        String newValue = s.toString();
                        if (!newValue.equals(lastValue)) {
                            lastValue = newValue;
                            
                            // Değişikliği debounce ile kaydet (800ms bekle)
                            int cellKey = rowId * 10000 + column.id;
                            // The integer key packs row and column, so row 3 and column 42 give
                            // 30042. It stays distinct per cell only while column ids are below
                            // 10000.
                            Runnable existingRunnable = pendingRunnables.get(cellKey);
                            if (existingRunnable != null) {
                                // Cancelling the earlier runnable restarts the 800 ms wait, so
                                // typing "abc" quickly yields a single save of "abc".
                                debounceHandler.removeCallbacks(existingRunnable);
                            }
                            
                            Runnable newRunnable = () -> {
                                listener.onCellValueChanged(rowId, column.id, newValue);
                                // The runnable removes its own entry after running, so the map
                                // holds only saves still waiting.
                                pendingRunnables.remove(cellKey);
                            };
                            
                            pendingRunnables.put(cellKey, newRunnable);
                            debounceHandler.postDelayed(newRunnable, 800);
                        }
                    }
                };
                // The watcher is added after setText, so the value loaded during bind never
                // reaches it.
                etValue.addTextChangedListener(textWatcher);
            }
        }

        public void cleanup() {
            if (textWatcher != null) {
                etValue.removeTextChangedListener(textWatcher);
                textWatcher = null;
            }
        }
    }
}
