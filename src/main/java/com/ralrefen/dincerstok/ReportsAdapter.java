/*
 * Shows a list of Report objects as cards in a RecyclerView and passes taps and long presses to a
 * listener supplied by the caller. onCreateViewHolder inflates the card layout and keeps the
 * parent's Context, which bind and setAnimation later use for colors and animations.
 * onBindViewHolder fills each holder from the list, then plays a slide-in animation only for
 * positions past the furthest one already shown. When a view leaves the window, its holder's
 * clearAnimation is called.
 */
package com.ralrefen.dincerstok;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ReportViewHolder> {

    /**
     * The adapter reads this list on every bind, count and click, so callers that change it must
     * notify the adapter.
     */
    private List<Report> reports;
    private OnReportClickListener listener;
    /**
     * Null until the first onCreateViewHolder call; bind and setAnimation read colors and
     * animations through it.
     */
    private Context context;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;

    public interface OnReportClickListener {
        void onReportClick(Report report);
        void onReportLongClick(Report report);
    }

    /**
     * The click handlers call the listener without a null check, so a non-null listener is
     * expected.
     */
    public ReportsAdapter(List<Report> reports, OnReportClickListener listener) {
        this.reports = reports;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report_card, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        Report report = reports.get(position);
        holder.bind(report);
        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * For example, scrolling down binds positions 0 to 5, each animates and lastPosition becomes
     * 5; scrolling back to 3 shows no animation because 3 is not greater than 5. The value is
     * never reset, so earlier positions never slide in again.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Calls the holder's clearAnimation each time a view is detached, so a recycled holder can be
     * reused.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ReportViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clearAnimation();
    }

    class ReportViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        View statusIndicator;
        TextView tvReportName, tvCreatedBy, tvSicil, tvItemCount, tvDate, tvTime;
        TextView chipStatus, badgeNew;

        ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_report);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
            tvReportName = itemView.findViewById(R.id.tv_report_name);
            tvCreatedBy = itemView.findViewById(R.id.tv_created_by);
            tvSicil = itemView.findViewById(R.id.tv_sicil);
            tvItemCount = itemView.findViewById(R.id.tv_item_count);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvTime = itemView.findViewById(R.id.tv_time);
            chipStatus = itemView.findViewById(R.id.chip_status);
            badgeNew = itemView.findViewById(R.id.badge_new);

            // The position is looked up at click time so the report matches the current list after
            // inserts or removals. NO_POSITION, for example during a pending layout or after
            // removal, makes the click do nothing.
            cardView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onReportClick(reports.get(pos));
                }
            });

            // Returning true consumes the long press only when a report was passed on; otherwise
            // false lets the event continue.
            cardView.setOnLongClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onReportLongClick(reports.get(pos));
                    return true;
                }
                return false;
            });
        }

        void bind(Report report) {
            tvReportName.setText(report.getName());
            tvCreatedBy.setText(report.getCreatedByName());
            tvSicil.setText("Sicil: " + report.getCreatedBySicil());
            tvItemCount.setText(String.valueOf(report.getTotalItems()));

            // A new formatter is built on each bind using the device default locale, giving
            // day.month.four-digit-year and 24-hour hours:minutes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            tvDate.setText(dateFormat.format(report.getCreatedAt()));
            tvTime.setText(timeFormat.format(report.getCreatedAt()));

            // Set status colors and text
            switch (report.getStatus()) {
                // Status strings must match exactly. Any other value skips every case, so the
                // indicator and chip keep whatever an earlier bind on this recycled holder set. A
                // null status makes the String switch throw NullPointerException.
                case "aktif":
                    statusIndicator.setBackgroundColor(context.getColor(R.color.aktif));
                    chipStatus.setText("Aktif");
                    chipStatus.setTypeface(null, Typeface.BOLD);
                    chipStatus.setTextColor(context.getColor(R.color.aktif));
                    chipStatus.setBackgroundResource(R.drawable.status_background);
                    break;
                case "tamamlandi":
                    statusIndicator.setBackgroundColor(context.getColor(R.color.tamamlandi));
                    chipStatus.setText("Tamamland\u0131");
                    chipStatus.setTypeface(null, Typeface.BOLD);
                    chipStatus.setTextColor(context.getColor(R.color.tamamlandi));
                    chipStatus.setBackgroundResource(R.drawable.status_background);
                    break;
                case "iptal":
                    statusIndicator.setBackgroundColor(context.getColor(R.color.iptal));
                    chipStatus.setText("\u0130ptal");
                    chipStatus.setTypeface(null, Typeface.BOLD);
                    chipStatus.setTextColor(context.getColor(R.color.iptal));
                    chipStatus.setBackgroundResource(R.drawable.status_background);
                    break;
            }

            // Show/hide new badge
            badgeNew.setVisibility(report.hasUpdates() ? View.VISIBLE : View.GONE);

            // Card appearance based on whether the report is active
            if (report.isActive()) {
                // Both branches set elevation and alpha, so a recycled card never keeps the look
                // of the other state.
                cardView.setCardElevation(2);
                cardView.setAlpha(1.0f);
            } else {
                cardView.setCardElevation(1);
                cardView.setAlpha(0.8f);
            }
        }

        void clearAnimation() {
            cardView.clearAnimation();
        }
    }
}
