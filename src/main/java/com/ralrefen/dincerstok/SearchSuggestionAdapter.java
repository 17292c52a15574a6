/*
 * Shows a list of BarcodeItem suggestions in a RecyclerView, with each row a card holding the SKU
 * code, the SKU description and the barcode. setItems replaces the whole list and clear empties
 * it, and both then trigger a full refresh. A tap on a card hands that row's item to the listener
 * given at construction.
 */
package com.ralrefen.dincerstok;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionAdapter extends RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder> {
    
    /**
     * Starts empty, so getItemCount returns 0 before any setItems call. After setItems this field
     * is the caller's own list object, not a copy.
     */
    private List<BarcodeItem> items = new ArrayList<>();
    private OnItemClickListener listener;
    
    public interface OnItemClickListener {
        void onItemClick(BarcodeItem item);
    }
    
    public SearchSuggestionAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_suggestion, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BarcodeItem item = items.get(position);
        holder.bind(item);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    public void setItems(List<BarcodeItem> newItems) {
        // A null argument is replaced by a fresh empty list, so getItemCount and onBindViewHolder
        // never see null.
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }
    
    public void clear() {
        // Empties in place the list stored by setItems, which is the same object the caller passed
        // in.
        items.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Non-static, so the click handler can read the adapter's listener field. The listener is
     * checked for null at click time, not at bind time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvSkuKodu;
        TextView tvSkuTanimi;
        TextView tvBarkod;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.suggestion_card);
            tvSkuKodu = itemView.findViewById(R.id.tv_sku_kodu);
            tvSkuTanimi = itemView.findViewById(R.id.tv_sku_tanimi);
            tvBarkod = itemView.findViewById(R.id.tv_barkod);
        }
        
        void bind(BarcodeItem item) {
            tvSkuKodu.setText(item.getSkuKodu());
            tvSkuTanimi.setText(item.getSkuTanimi());
            tvBarkod.setText("Barkod: " + item.getBarkod());
            
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
