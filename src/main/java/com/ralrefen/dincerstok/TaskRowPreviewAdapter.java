/*
 * Renders task rows in a RecyclerView as preview cards. Each bind looks up every column's cell for
 * the row in a map keyed by row id and column id. The first column's value becomes the card title.
 * The other non-empty values are joined into a "name: value" subtitle with bullets between them,
 * and the row's status picks a coloured label. updateRowStatus changes the shared TaskRow in place
 * and redraws only that item. A click reports the holder's current adapter position to the
 * listener.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

/**
 * One card per row: the first column's value as the title and the other columns as
 * "COLUMN: value" pairs below it. Rows, columns and cells are held by reference.
 */
public class TaskRowPreviewAdapter extends RecyclerView.Adapter<TaskRowPreviewAdapter.RowViewHolder> {
    /**
     * Indexed by adapter position; getItemCount and onBindViewHolder read it directly.
     */
    private List<TaskRow> rows;
    /**
     * Column order matters: index 0 supplies the card title and every later column can feed the
     * subtitle.
     */
    private List<TaskColumn> columns;
    /**
     * Keyed as row id, underscore, column id, e.g. row 5 and column 2 give "5_2"; a missing key is
     * shown as an empty value.
     */
    private Map<String, TaskCell> cellsMap;
    /**
     * May be null, in which case clicks do nothing.
     */
    private OnRowClickListener listener;

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public TaskRowPreviewAdapter(List<TaskRow> rows, List<TaskColumn> columns,
                                 Map<String, TaskCell> cellsMap, OnRowClickListener listener) {
        this.rows = rows;
        this.columns = columns;
        this.cellsMap = cellsMap;
        this.listener = listener;
    }

    /**
     * Replaces the list reference only; redrawing needs a separate notify call.
     */
    public void updateRows(List<TaskRow> rows) {
        this.rows = rows;
    }

    /**
     * Writes into the TaskRow held in the list, so anyone sharing that list sees the new status
     * too; position must be inside rows or get throws.
     */
    public void updateRowStatus(int position, String status) {
        rows.get(position).status = status;
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_task_row_preview, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        TaskRow row = rows.get(position);

        // The shown number is one-based and comes from the position, not from row.order or row.id.
        holder.tvRowNumber.setText(String.valueOf(position + 1));

        String title = "";
        StringBuilder subtitle = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            TaskColumn column = columns.get(i);
            TaskCell cell = cellsMap.get(row.id + "_" + column.id);
            String value = cell != null ? cell.value : "";

            // Example: columns Ürün, Adet and Not with values "Un", "3" and "" give the title "Un"
            // and the subtitle "Adet: 3"; the empty Not is skipped and adds no separator.
            if (i == 0) {
                title = value;
            } else if (!value.isEmpty()) {
                if (subtitle.length() > 0) {
                    subtitle.append("  •  ");
                }
                subtitle.append(column.name).append(": ").append(value);
            }
        }
        holder.tvPreviewTitle.setText(title);
        holder.tvPreviewSubtitle.setText(subtitle.toString());
        // Hides the subtitle when no column after the first had a value, so an empty line takes no
        // space.
        holder.tvPreviewSubtitle.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);

        // Durum
        switch (row.status) {
            case "tamamlandi":
                holder.tvStatus.setText("Tamamlandı");
                holder.tvStatus.setTextColor(holder.itemView.getContext().getColor(R.color.green_600));
                break;
            case "atlandi":
                holder.tvStatus.setText("Atlandı");
                holder.tvStatus.setTextColor(holder.itemView.getContext().getColor(R.color.red_600));
                break;
            // Any other status, "bekliyor" included, shows as pending in gray; a null status
            // throws at the String switch before any case is reached.
            default:
                holder.tvStatus.setText("Bekliyor");
                holder.tvStatus.setTextColor(holder.itemView.getContext().getColor(R.color.gray_600));
                break;
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind, so it stays correct after
            // items above are inserted or removed; NO_POSITION appears while the item is being
            // removed.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                listener.onRowClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Looks up the four text views once per inflated card, so binding does no view searches.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView tvRowNumber;
        TextView tvPreviewTitle;
        TextView tvPreviewSubtitle;
        TextView tvStatus;

        public RowViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRowNumber = itemView.findViewById(R.id.tv_row_number);
            tvPreviewTitle = itemView.findViewById(R.id.tv_preview_title);
            tvPreviewSubtitle = itemView.findViewById(R.id.tv_preview_subtitle);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
