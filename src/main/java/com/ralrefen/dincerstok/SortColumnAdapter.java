/*
 * Shows a list of TaskColumn entries as cards with a single highlighted selection, held in
 * selectedPosition, where -1 means none. A tap does not change the highlight itself; it only
 * reports the column and its current adapter position to the listener, and the caller is expected
 * to call setSelectedPosition to redraw the old and new rows. onBindViewHolder decides each row's
 * look by comparing its position with selectedPosition.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class SortColumnAdapter extends RecyclerView.Adapter<SortColumnAdapter.ColumnViewHolder> {

    private List<TaskColumn> columns;
    private int selectedPosition = -1;
    private OnColumnSelectedListener listener;

    public interface OnColumnSelectedListener {
        void onColumnSelected(TaskColumn column, int position);
    }

    public SortColumnAdapter(List<TaskColumn> columns, OnColumnSelectedListener listener) {
        this.columns = columns;
        this.listener = listener;
    }

    /**
     * Only the two affected rows are rebound instead of the whole list; the old row is skipped
     * when nothing was selected before.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ColumnViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sort_column, parent, false);
        return new ColumnViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColumnViewHolder holder, int position) {
        TaskColumn column = columns.get(position);
        holder.bind(column, position == selectedPosition, position, listener);
    }

    @Override
    public int getItemCount() {
        return columns.size();
    }

    class ColumnViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardColumn;
        View indicator;
        TextView tvColumnName;
        ImageView ivSelected;

        public ColumnViewHolder(@NonNull View itemView) {
            super(itemView);
            cardColumn = itemView.findViewById(R.id.card_column);
            indicator = itemView.findViewById(R.id.indicator);
            tvColumnName = itemView.findViewById(R.id.tv_column_name);
            ivSelected = itemView.findViewById(R.id.iv_selected);
        }

        public void bind(TaskColumn column, boolean isSelected, int position,
                         OnColumnSelectedListener listener) {
            tvColumnName.setText(column.name);

            // Stroke widths are in dp converted to pixels: at density 2.0 the selected stroke is 3
            // × 2 = 6 px and the normal one 2 × 2 = 4 px.
            if (isSelected) {
                // Seçili durum
                cardColumn.setStrokeColor(itemView.getContext().getColor(R.color.primary));
                cardColumn.setStrokeWidth((int) (3 * itemView.getContext().getResources()
                        .getDisplayMetrics().density));
                indicator.setVisibility(View.VISIBLE);
                ivSelected.setVisibility(View.VISIBLE);
                tvColumnName.setTextColor(itemView.getContext().getColor(R.color.primary));
            } else {
                // Seçili olmayan durum
                cardColumn.setStrokeColor(itemView.getContext().getColor(R.color.gray_200));
                cardColumn.setStrokeWidth((int) (2 * itemView.getContext().getResources()
                        .getDisplayMetrics().density));
                // The indicator is INVISIBLE so it keeps its space and the text does not shift
                // between states, whereas the check icon is GONE and gives up its space.
                indicator.setVisibility(View.INVISIBLE);
                ivSelected.setVisibility(View.GONE);
                tvColumnName.setTextColor(itemView.getContext().getColor(R.color.gray_700));
            }

            // Tıklama olayı
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so it stays correct if rows moved since binding; RecyclerView can report
                    // NO_POSITION here for a row that is being removed.
                    listener.onColumnSelected(column, getBindingAdapterPosition());
                }
            });
        }
    }
}
