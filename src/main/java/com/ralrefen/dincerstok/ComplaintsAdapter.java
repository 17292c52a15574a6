/*
 * Shows a list of complaint records as cards in a RecyclerView, one card per entry in the list
 * given to the constructor. onCreateViewHolder inflates the card layout, and onBindViewHolder
 * looks up the complaint at the position and hands it to the ViewHolder. The ViewHolder fills in
 * the subject, description, date, warehouse and three colored chips, then decides what the
 * response area shows. The list is kept by reference, so the adapter always reads the caller's
 * current contents. Tapping a card passes that card's complaint to the click listener.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ComplaintsAdapter extends RecyclerView.Adapter<ComplaintsAdapter.ViewHolder> {

    /**
     * Shared with the caller. getItemCount and onBindViewHolder read it directly, so it must not
     * be null.
     */
    private List<ComplaintItem> complaints;
    /**
     * May be null, because bind checks it before every call.
     */
    private OnComplaintClickListener listener;

    public interface OnComplaintClickListener {
        void onComplaintClick(ComplaintItem complaint);
    }

    public ComplaintsAdapter(List<ComplaintItem> complaints, OnComplaintClickListener listener) {
        this.complaints = complaints;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the layout's own layout params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_complaint_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ComplaintItem complaint = complaints.get(position);
        holder.bind(complaint, listener);
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }

    /**
     * Looks up each child view once, when the holder is created. After that, bind only sets values
     * on a recycled card.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView cardView;
        private TextView tvSubject, tvDescription, tvDate, tvWarehouse;
        private Chip chipType, chipStatus, chipPriority;
        private TextView tvAdminResponse;
        private View adminResponseLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_complaint);
            tvSubject = itemView.findViewById(R.id.tv_subject);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvWarehouse = itemView.findViewById(R.id.tv_warehouse);
            chipType = itemView.findViewById(R.id.chip_type);
            chipStatus = itemView.findViewById(R.id.chip_status);
            chipPriority = itemView.findViewById(R.id.chip_priority);
            tvAdminResponse = itemView.findViewById(R.id.tv_admin_response);
            adminResponseLayout = itemView.findViewById(R.id.admin_response_layout);
        }

        /**
         * Every branch sets the visibility of the response area. A recycled card would otherwise
         * keep the previous complaint's state.
         */
        public void bind(ComplaintItem complaint, OnComplaintClickListener listener) {
            // Temel bilgiler
            tvSubject.setText(complaint.getSubject());
            tvDescription.setText(complaint.getDescription());
            tvDate.setText(formatDate(complaint.getCreatedAt()));
            tvWarehouse.setText(complaint.getWarehouseName());

            // Type chip
            chipType.setText(complaint.getTypeDisplayName());
            // getTypeColor must return a color resource id, not a packed ARGB value, because
            // setChipBackgroundColorResource resolves it as a resource. The same holds for the
            // status and priority colors.
            chipType.setChipBackgroundColorResource(complaint.getTypeColor());

            // Status chip
            chipStatus.setText(complaint.getStatusDisplayName());
            chipStatus.setChipBackgroundColorResource(complaint.getStatusColor());

            // Priority chip
            chipPriority.setText(complaint.getPriorityDisplayName());
            chipPriority.setChipBackgroundColorResource(complaint.getPriorityColor());

            // Admin response
            if (complaint.getAdminResponse() != null && !complaint.getAdminResponse().isEmpty() && !complaint.getAdminResponse().equals("null")) {
                adminResponseLayout.setVisibility(View.VISIBLE);
                tvAdminResponse.setText("💬 " + complaint.getAdminResponse());
            } else {
                // Admin yanıtı yoksa duruma göre mesaj göster
                String statusMessage = "";
                // getStatus() must not be null here, because a switch on a null String throws
                // NullPointerException. Example: status "inceleniyor" with no response shows the
                // search-icon message.
                switch (complaint.getStatus()) {
                    case "beklemede":
                        statusMessage = "⏳ İnceleme sırasında";
                        break;
                    case "inceleniyor":
                        statusMessage = "🔍 İnceleniyor";
                        break;
                                         case "cozuldu":
                     // A resolved or rejected complaint with no response ends with an empty
                     // message, and the check below also hides the area.
                     case "reddedildi":
                         // Çözüldü veya reddedildi ise admin response layout'unu gizle
                         adminResponseLayout.setVisibility(View.GONE);
                         statusMessage = ""; // Boş mesaj
                         break;
                    default:
                        // Any status not listed above, including other spellings, shows the
                        // not-yet-reviewed message.
                        statusMessage = "📋 Henüz incelenmedi";
                        break;
                }
                
                // An empty message means the area is hidden. Any other message reuses the response
                // text view.
                if (!statusMessage.isEmpty()) {
                    adminResponseLayout.setVisibility(View.VISIBLE);
                    tvAdminResponse.setText(statusMessage);
                } else {
                    adminResponseLayout.setVisibility(View.GONE);
                }
            }

            // Click listener
            cardView.setOnClickListener(v -> {
                // Each bind replaces the card's click handler. A tap therefore reports the
                // complaint most recently bound to this card.
                if (listener != null) {
                    listener.onComplaintClick(complaint);
                }
            });
        }

        /**
         * Reorders "yyyy-MM-dd HH:mm:ss" text to day-first "dd.MM.yyyy HH:mm" and drops the
         * seconds. Null or empty input gives an empty string.
         */
        private String formatDate(String dateString) {
            if (dateString == null || dateString.isEmpty()) {
                return "";
            }
            
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                // parse reads from the start of the text and may stop before the end. Extra
                // characters after the seconds therefore still produce a formatted date.
                java.util.Date date = inputFormat.parse(dateString);
                return outputFormat.format(date);
            } catch (Exception e) {
                // Any parse failure shows the raw input instead of an empty field.
                return dateString;
            }
        }
    }
}
