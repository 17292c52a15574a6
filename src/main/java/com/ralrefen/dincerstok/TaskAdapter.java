/*
 * Shows a list of task cards, filling each card from one TaskItem with its name, creator, dates,
 * optional description, status badge, counts, progress and optional due date. onCreateViewHolder
 * inflates a card and TaskViewHolder finds its child views once. onBindViewHolder then copies the
 * item at each position into those views and sets a click handler that passes the task to
 * OnTaskClickListener. The adapter keeps the list it was given, so getItemCount follows that
 * list's current size.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {
    private List<TaskItem> tasks;
    /**
     * May be null, in which case card clicks do nothing.
     */
    private OnTaskClickListener listener;

    public interface OnTaskClickListener {
        void onTaskClick(TaskItem task);
    }

    public TaskAdapter(List<TaskItem> tasks, OnTaskClickListener listener) {
        this.tasks = tasks;
        this.listener = listener;
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the card itself while still
        // applying the parent's layout params.
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_task_card, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
        TaskItem task = tasks.get(position);

        // Görev adı
        holder.tvTaskName.setText(task.getName());

        // Oluşturan
        holder.tvCreatedBy.setText(task.getCreatedByName());

        // Oluşturma tarihi
        holder.tvCreatedDate.setText(task.getFormattedCreatedAt());

        // Açıklama (varsa)
        if (task.getDescription() != null && !task.getDescription().isEmpty()) {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(task.getDescription());
        } else {
            // Hiding is needed because a reused holder may still show the previous task's
            // description.
            holder.tvDescription.setVisibility(View.GONE);
        }

        // Durum
        String statusText = task.getStatus().equals("aktif") ? "Devam Ediyor" : "Tamamlandı";
        // Any status other than "aktif" counts as completed, for both the label and the badge
        // below.
        holder.tvStatus.setText(statusText);

        // Background and text color are set in both branches so a reused card never keeps the
        // previous task's badge colors.
        if (task.getStatus().equals("aktif")) {
            holder.tvStatus.setBackgroundResource(R.drawable.badge_status_active);
            // Yeşil yazı
            holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#22c55e"));
        } else {
            holder.tvStatus.setBackgroundResource(R.drawable.badge_status_completed);
            // Mavi yazı
            holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#2563eb"));
        }

        // The counts go through String.valueOf because setText with a bare int would be read as a
        // string resource id.
        holder.tvRowCount.setText(String.valueOf(task.getRowCount()));
        holder.tvCompletedCount.setText(String.valueOf(task.getCompletedCount()));
        holder.tvSkippedCount.setText(String.valueOf(task.getSkippedCount()));

        // Progress bar
        int progress = (int) task.getProgress();
        // If getProgress returns a fraction, the cast truncates it: 66.9 becomes 66, and that same
        // integer drives both the bar and the "66%" label.
        holder.progressBar.setProgress(progress);
        holder.tvProgress.setText(progress + "%");

        // Due date
        String dueDate = task.getFormattedDueDate();
        // A null due date hides the line. Otherwise it reads "Bitiş: " plus the date, red when
        // isOverdue is true and slate gray when it is not.
        if (dueDate != null) {
            holder.tvDueDate.setVisibility(View.VISIBLE);
            holder.tvDueDate.setText("Bitiş: " + dueDate);
            if (task.isOverdue()) {
                holder.tvDueDate.setTextColor(android.graphics.Color.parseColor("#ef4444"));
            } else {
                holder.tvDueDate.setTextColor(android.graphics.Color.parseColor("#64748b"));
            }
        } else {
            holder.tvDueDate.setVisibility(View.GONE);
        }

        // Click listener
        holder.cardView.setOnClickListener(v -> {
            // The lambda captures the task bound at this position, and rebinding replaces the
            // listener, so a click reports the task the card currently shows.
            if (listener != null) {
                listener.onTaskClick(task);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvTaskName;
        TextView tvCreatedBy;

        TextView tvCreatedDate;
        TextView tvDescription;
        TextView tvStatus;
        TextView tvRowCount;
        TextView tvCompletedCount;

        TextView tvSkippedCount;
        ProgressBar progressBar;
        TextView tvProgress;
        TextView tvDueDate;

        public TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root is cast directly, so item_task_card's root element must be a
            // MaterialCardView or this throws ClassCastException.
            cardView = (MaterialCardView) itemView;
            tvTaskName = itemView.findViewById(R.id.tv_task_name);
            tvCreatedBy = itemView.findViewById(R.id.tv_created_by);
            tvCreatedDate = itemView.findViewById(R.id.tv_created_date);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvRowCount = itemView.findViewById(R.id.tv_row_count);
            tvCompletedCount = itemView.findViewById(R.id.tv_completed_count);
            tvSkippedCount = itemView.findViewById(R.id.tv_skipped_count);
            progressBar = itemView.findViewById(R.id.progress_bar);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            tvDueDate = itemView.findViewById(R.id.tv_due_date);
        }
    }
}
