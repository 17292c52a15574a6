/*
 * Shows a list of stock items as rows with a checkbox each and keeps each row's selected flag on
 * its StockItem, not in the adapter. Binding detaches the checkbox listener, sets the checked
 * state from the item, fills the text fields and then attaches new listeners. The checkbox and a
 * tap anywhere on the row both update the item at the holder's current position and tell the
 * listener.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Stok seçim listesi için adapter
 */
public class StockItemAdapter extends RecyclerView.Adapter<StockItemAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so selection changes land directly in the
     * caller's StockItem objects.
     */
    private List<StockItem> items;
    private OnSelectionChangedListener listener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    public StockItemAdapter(List<StockItem> items, OnSelectionChangedListener listener) {
        this.items = items;
        this.listener = listener;
        // Stable ids must be turned on before the adapter is attached, so it happens here in the
        // constructor; getItemId then supplies the id.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Kararlı kimlik olarak satırın konumu kullanılır: aynı SKU birden çok adreste olabilir
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stock_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StockItem item = items.get(position);

        // CheckBox listener'ını kaldır (recycling hatası önlemi)
        holder.checkBox.setOnCheckedChangeListener(null);

        // Durumu güncelle
        holder.checkBox.setChecked(item.isSelected());
        holder.tvSkuKodu.setText(item.getSkuKodu());
        holder.tvSkuTanimi.setText(item.getSkuTanimi());

        // Grup kodu
        String grup = item.getGrupKodu();
        // Both null and an empty group code show "-" instead of a blank field.
        holder.tvGrupKodu.setText(grup != null && !grup.isEmpty() ? grup : "-");

        // Adres
        String adr = item.getAdres();
        holder.tvAdres.setText(adr != null && !adr.isEmpty() ? adr : "-");

        // Miktar
        holder.tvMiktar.setText(item.getFormattedMiktar());

        // CheckBox tıklandığında
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read when the click happens, not the position captured at bind time,
            // because the row may have moved since; NO_POSITION means a layout change is pending,
            // so the click is ignored.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                items.get(pos).setSelected(isChecked);
                if (listener != null) listener.onSelectionChanged();
            }
        });

        // Satıra tıklandığında
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                StockItem currentItem = items.get(pos);
                currentItem.setSelected(!currentItem.isSelected());
                // The checkbox listener is attached at this point, so this setChecked fires it
                // too; it writes the same value back and notifies again, which means
                // onSelectionChanged can run twice for one tap.
                holder.checkBox.setChecked(currentItem.isSelected());
                if (listener != null) listener.onSelectionChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView tvSkuKodu, tvSkuTanimi, tvGrupKodu, tvAdres, tvMiktar;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            tvSkuKodu = itemView.findViewById(R.id.tv_sku_kodu);
            tvSkuTanimi = itemView.findViewById(R.id.tv_sku_tanimi);
            tvGrupKodu = itemView.findViewById(R.id.tv_grup_kodu);
            tvAdres = itemView.findViewById(R.id.tv_adres);
            tvMiktar = itemView.findViewById(R.id.tv_miktar);
        }
    }
}
