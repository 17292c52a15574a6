/*
 * Shows cycle count entries as cards, one per CycleCountItem in the given list. Each bind shows
 * the SKU code, description, address and system quantity. It then switches between two states. The
 * counted state shows a check icon, the counted quantity and the difference colored by sign. The
 * pending state shows a pending icon and hides the count and the difference. Whole quantities
 * appear without decimals and others with two, followed by the unit when one is set. Taps report
 * the item and its bind-time position to the listener.
 */
package com.ralrefen.dincerstok;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class CountItemsAdapter extends RecyclerView.Adapter<CountItemsAdapter.ViewHolder> {

    /**
     * Captured from the parent in onCreateViewHolder and used in onBindViewHolder to resolve tint
     * colors. Binding therefore relies on a holder having been created first.
     */
    private Context context;
    /**
     * Kept by reference, so changes the caller makes to this list show up on the next bind.
     */
    private List<CycleCountItem> items;
    /**
     * May be null, because the click handler checks it before calling.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CycleCountItem item, int position);
    }

    public CountItemsAdapter(List<CycleCountItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_count_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CycleCountItem item = items.get(position);

        // SKU Kodu
        holder.tvSkuKodu.setText(item.getSkuKodu());
        
        // SKU Tanımı
        holder.tvSkuTanimi.setText(item.getSkuTanimi() != null ? item.getSkuTanimi() : "-");
        
        // Adres
        holder.tvAdres.setText(item.getAdres() != null ? item.getAdres() : "-");
        
        // Sistem Miktarı - Doğru format (long cast ile)
        double sistemMiktari = item.getSistemMiktari() != null ? item.getSistemMiktari() : 0;
        // A null system quantity shows as "-" with no unit. The 0 default above only keeps the
        // comparison below from unboxing null. Example: 12.0 with unit kg gives "12 kg", and 12.5
        // gives "12.50 kg". The decimal separator follows the device's default locale.
        String sistemMiktarText;
        if (item.getSistemMiktari() == null) {
            // Bilinmeyen miktar, modelin kendi biçimlendiricisindeki gibi "-" gösterilir
            sistemMiktarText = "-";
        } else if (sistemMiktari == (long)sistemMiktari) {
            // Eğer miktar tam sayı ise decimal kısmı göstermeden
            sistemMiktarText = String.valueOf((long)sistemMiktari);
        } else {
            // Eğer miktar ondalık ise 2 decimal göster
            sistemMiktarText = String.format("%.2f", sistemMiktari);
        }
        
        // The unit is added only when a quantity is shown, so an unknown amount stays a bare "-".
        if (item.getSistemMiktari() != null && item.getBirim() != null && !item.getBirim().isEmpty()) {
            sistemMiktarText += " " + item.getBirim();
        }
        holder.tvSistemMiktari.setText(sistemMiktarText);

        // Sayılma durumu
        if (item.isCounted()) {
            // ✅ Sayıldı - Yeşil checkmark
            holder.ivStatus.setImageResource(R.drawable.ic_check_circle);
            // Both branches set the icon and its tint, so a recycled card never keeps the other
            // state's look.
            holder.ivStatus.setColorFilter(ContextCompat.getColor(context, R.color.success_green));
            
            // Sayım miktarı - Doğru format
            if (item.getSayimMiktari() != null) {
                // The counted amount follows the same rule: no decimals when it is whole, two
                // decimals otherwise, then the unit.
                double sayimMiktari = item.getSayimMiktari();
                String sayimMiktarText;
                if (sayimMiktari == (long)sayimMiktari) {
                    sayimMiktarText = String.valueOf((long)sayimMiktari);
                } else {
                    sayimMiktarText = String.format("%.2f", sayimMiktari);
                }
                
                if (item.getBirim() != null && !item.getBirim().isEmpty()) {
                    sayimMiktarText += " " + item.getBirim();
                }
                holder.tvSayimMiktari.setText(sayimMiktarText);
                holder.sayimContainer.setVisibility(View.VISIBLE);
            } else {
                // An item marked as counted but with no counted amount hides this row instead of
                // showing a blank.
                holder.sayimContainer.setVisibility(View.GONE);
            }
            
            // Fark - Doğru format ve renk
            if (item.getFark() != null) {
                // The text and color come from the model, where a positive difference gets a plus
                // sign. The color is a packed ARGB int, so it goes to setTextColor directly.
                holder.tvFark.setText(item.getFarkText());
                holder.tvFark.setTextColor(item.getFarkColor());
                holder.farkContainer.setVisibility(View.VISIBLE);
            } else {
                holder.farkContainer.setVisibility(View.GONE);
            }
            
        } else {
            // ⏳ Bekliyor
            holder.ivStatus.setImageResource(R.drawable.ic_pending);
            // A pending item shows neither the count row nor the difference row, whatever values
            // the item holds.
            holder.ivStatus.setColorFilter(ContextCompat.getColor(context, R.color.text_secondary));
            
            // Sayılmamışsa hiçbir şey gösterme
            holder.sayimContainer.setVisibility(View.GONE);
            holder.farkContainer.setVisibility(View.GONE);
        }

        // Click listener
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the position captured at bind time. A caller that changes the list must
                // rebind for this value to stay current.
                listener.onItemClick(item, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView ivStatus;
        TextView tvSkuKodu;
        TextView tvSkuTanimi;
        TextView tvAdres;
        TextView tvSistemMiktari;
        LinearLayout sayimContainer;
        TextView tvSayimMiktari;
        LinearLayout farkContainer;
        TextView tvFark;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root is itself the card, so the layout's root element must be a
            // MaterialCardView. Any other root makes this cast throw ClassCastException.
            cardView = (MaterialCardView) itemView;
            ivStatus = itemView.findViewById(R.id.iv_status);
            tvSkuKodu = itemView.findViewById(R.id.tv_sku_kodu);
            tvSkuTanimi = itemView.findViewById(R.id.tv_sku_tanimi);
            tvAdres = itemView.findViewById(R.id.tv_adres);
            tvSistemMiktari = itemView.findViewById(R.id.tv_sistem_miktari);
            sayimContainer = itemView.findViewById(R.id.sayim_container);
            tvSayimMiktari = itemView.findViewById(R.id.tv_sayim_miktari);
            farkContainer = itemView.findViewById(R.id.fark_container);
            tvFark = itemView.findViewById(R.id.tv_fark);
        }
    }
}
