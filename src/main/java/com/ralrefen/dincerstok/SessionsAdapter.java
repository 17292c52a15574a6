/*
 * Binds a list of CycleCountSession objects to cards showing the name, a coloured status badge,
 * the creator, a reformatted creation time, counted/total progress and a percentage bar.
 * onBindViewHolder fills each row and passes styling to setStatusBadgeStyle, which picks colours
 * by status string, and to setProgressBarColor, which picks colours by percentage band. formatDate
 * converts the stored timestamp. The session list is kept by reference from the constructor, and a
 * card tap passes its session to the listener.
 */
package com.ralrefen.dincerstok;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionsAdapter extends RecyclerView.Adapter<SessionsAdapter.ViewHolder> {

    private List<CycleCountSession> sessions;
    private OnSessionClickListener listener;

    public interface OnSessionClickListener {
        void onSessionClick(CycleCountSession session);
    }

    /**
     * sessions must be non-null, because getItemCount calls size() on it directly.
     */
    public SessionsAdapter(List<CycleCountSession> sessions, OnSessionClickListener listener) {
        this.sessions = sessions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cycle_count_session, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CycleCountSession session = sessions.get(position);
        
        holder.tvSessionName.setText(session.getSessionName());
        // Uppercases with the device locale, so under a Turkish locale a lowercase i becomes a
        // dotted capital İ.
        holder.tvStatus.setText(session.getStatusText().toUpperCase(Locale.getDefault()));
        
        // Duruma göre badge rengini değiştir
        setStatusBadgeStyle(holder, session.getStatus());
        
        // Oluşturan bilgisi
        String created = "Oluşturan: " + session.getCreatedByName();
        // The sicil is appended in parentheses only when it is non-null and non-empty, e.g.
        // creator A with sicil 123 gives Oluşturan: A (123); otherwise the text is just Oluşturan:
        // A.
        if (session.getCreatedBySicil() != null && !session.getCreatedBySicil().isEmpty()) {
            created += " (" + session.getCreatedBySicil() + ")";
        }
        holder.tvCreatedBy.setText(created);
        
        // Tarih formatla
        String formattedDate = formatDate(session.getCreatedAt());
        holder.tvCreatedAt.setText(formattedDate);
        
        // İlerleme
        String progress = session.getCountedItems() + "/" + session.getTotalItems() + " ürün sayıldı";
        holder.tvProgress.setText(progress);
        
        // Yüzde
        int percentage = (int) session.getCompletionPercentage();
        holder.tvPercentage.setText(percentage + "%");
        holder.progressBar.setProgress(percentage);
        
        // Progress bar rengini yüzdeye göre ayarla
        setProgressBarColor(holder, percentage);
        
        // İsteğe bağlı: Toplam/Sayılan Ürün Sayısını ayarla
        if (holder.tvTotalItems != null) {
            holder.tvTotalItems.setText(String.valueOf(session.getTotalItems()));
        }
        if (holder.tvCountedItems != null) {
            holder.tvCountedItems.setText(String.valueOf(session.getCountedItems()));
        }
        
        // Tıklama listener
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSessionClick(session);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    /**
     * Status badge stilini duruma göre ayarla
     */
    private void setStatusBadgeStyle(ViewHolder holder, String status) {
        int backgroundColor;
        int textColor;
        
        switch (status) {
            case "aktif":
                backgroundColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_aktif_bg);
                textColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_aktif_text);
                break;
            case "tamamlandi":
                backgroundColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_tamamlandi_bg);
                textColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_tamamlandi_text);
                break;
            case "iptal":
                backgroundColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_iptal_bg);
                textColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_iptal_text);
                break;
            default:
                backgroundColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_default_bg);
                textColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.status_default_text);
                break;
        }
        
        // Rounded background drawable oluştur
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(holder.itemView.getContext().getResources().getDimension(R.dimen.badge_corner_radius));
        background.setColor(backgroundColor);
        
        // Status badge'e uygula
        if (holder.statusBadge != null) {
            holder.statusBadge.setBackground(background);
        }
        
        // Text rengini ayarla
        holder.tvStatus.setTextColor(textColor);
    }
    
    /**
     * Progress bar rengini yüzdeye göre ayarla
     * %0-49, %50-99 ve %100 için ayrı renkler
     */
    private void setProgressBarColor(ViewHolder holder, int percentage) {
        int color;
        
        if (percentage == 100) {
            // Tamamlandı
            color = ContextCompat.getColor(holder.itemView.getContext(), R.color.yuzde_tamamlandi);
        } else if (percentage >= 50) {
            // Orta seviyede ilerleme
            color = ContextCompat.getColor(holder.itemView.getContext(), R.color.yuzde_cok);
        } else {
            // Yeni başlamış
            color = ContextCompat.getColor(holder.itemView.getContext(), R.color.yuzde_az);
        }
        
        // Progress bar rengini ayarla
        holder.progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * Parses the stored text as yyyy-MM-dd HH:mm:ss in the device locale and re-renders it as day,
     * short Turkish month name, year, then hour:minute. Any exception, including one from null or
     * mismatched input, returns the original string unchanged.
     */
    private String formatDate(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", new Locale("tr"));
            Date date = inputFormat.parse(dateStr);
            return date != null ? outputFormat.format(date) : dateStr;
        } catch (Exception e) {
            return dateStr;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvSessionName, tvStatus;
        TextView tvTotalItems; // Opsiyonel: XML'de varsa kullanılır
        TextView tvCountedItems; // Opsiyonel: XML'de varsa kullanılır
        TextView tvCreatedBy, tvCreatedAt;
        TextView tvProgress, tvPercentage;
        ProgressBar progressBar;
        LinearLayout statusBadge;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The layout root itself must be a MaterialCardView, otherwise this cast throws
            // ClassCastException.
            cardView = (MaterialCardView) itemView;
            tvSessionName = itemView.findViewById(R.id.tv_session_name);
            
            // Status badge (LinearLayout - tv_status id'si ile)
            statusBadge = itemView.findViewById(R.id.tv_status);
            // tvStatus is used without a null check during binding, so tv_status_text must exist
            // in the layout.
            tvStatus = itemView.findViewById(R.id.tv_status_text);
            
            tvCreatedBy = itemView.findViewById(R.id.tv_created_by);
            tvCreatedAt = itemView.findViewById(R.id.tv_created_at);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            tvPercentage = itemView.findViewById(R.id.tv_percentage);
            progressBar = itemView.findViewById(R.id.progress_bar_session);
            
            // Opsiyonel alanlar - XML'de varsa bağla
            tvTotalItems = itemView.findViewById(R.id.tv_total_items);
            tvCountedItems = itemView.findViewById(R.id.tv_counted_items);
        }
    }
}
