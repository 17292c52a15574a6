/*
 * Binds a list of HistoryItem records to card rows in a RecyclerView. Each bind asks the item for
 * its icon and color resource, which the item picks from its type code. It then tints the icon,
 * the card stroke and the type label with that color, and shows a Turkish label for the code. The
 * adapter keeps the caller's list object, so changes must be made to that list and followed by the
 * usual notify calls.
 */
package com.ralrefen.dincerstok;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Read by position in onBindViewHolder and sized in getItemCount; the adapter never modifies
     * it.
     */
    private List<HistoryItem> items;
    private Context context;

    public HistoryAdapter(List<HistoryItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here because onBindViewHolder needs a Context to resolve color resources.
        // RecyclerView always creates a holder before binding it.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        HistoryItem item = items.get(position);

        // İkon
        holder.ivIcon.setImageResource(item.getTypeIcon());
        // getTypeColor returns a resource id, not a color, so it must go through
        // ContextCompat.getColor before use as a tint.
        holder.ivIcon.setColorFilter(ContextCompat.getColor(context, item.getTypeColor()));

        // Kart kenar rengi
        holder.cardView.setStrokeColor(ContextCompat.getColor(context, item.getTypeColor()));

        // İşlem tipi
        holder.tvType.setText(getTypeText(item.getType()));

        // Tarih
        holder.tvDate.setText(item.getDate());

        // Kullanıcı
        holder.tvUser.setText("👤 " + item.getUser());

        // Açıklama
        String description = item.getDescription();
        holder.tvDescription.setText(description);

        // İşlem tipi rengi
        holder.tvType.setTextColor(ContextCompat.getColor(context, item.getTypeColor()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps the four known codes to Turkish labels and shows any other code unchanged. A null type
     * throws NullPointerException from the string switch.
     */
    private String getTypeText(String type) {
        switch (type) {
            case "CREATE":
                return "Ekleme";
            case "UPDATE":
                return "Güncelleme";
            case "DELETE":
                return "Silme";
            case "TRANSFER":
                return "Transfer";
            default:
                return type;
        }
    }

    /**
     * Looks up its child views once in the constructor so each bind only sets values.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView ivIcon;
        TextView tvType;
        TextView tvDate;
        TextView tvUser;
        TextView tvDescription;

        HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_history);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvType = itemView.findViewById(R.id.tv_type);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvUser = itemView.findViewById(R.id.tv_user);
            tvDescription = itemView.findViewById(R.id.tv_description);
        }
    }
}
