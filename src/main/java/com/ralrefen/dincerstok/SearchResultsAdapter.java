/*
 * Lists products found by a search in a RecyclerView. Each card shows the item's description,
 * barcode, SKU and unit, and every match of the query is highlighted in the first three.
 * updateItems swaps in a new list and query and redraws all rows. A tap passes the item at the
 * card's current adapter position to the listener.
 */
package com.ralrefen.dincerstok;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchViewHolder> {

    private List<BarcodeItem> items;
    private OnItemClickListener listener;
    /**
     * Stored lowercased. The empty default means nothing is highlighted until updateItems sets a
     * query.
     */
    private String searchQuery = "";

    public interface OnItemClickListener {
        void onItemClick(BarcodeItem item);
    }

    public SearchResultsAdapter(List<BarcodeItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        BarcodeItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list and the query together and rebinds every row, so the highlights always
     * match the current query. The query must not be null.
     */
    public void updateItems(List<BarcodeItem> newItems, String query) {
        this.items = newItems;
        this.searchQuery = query.toLowerCase(Locale.getDefault());
        notifyDataSetChanged();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView cardView;
        TextView tvTitle;
        TextView tvBarcode;
        TextView tvSku;
        TextView tvBirim;
        View divider;

        SearchViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_search_result);
            tvTitle = itemView.findViewById(R.id.tv_search_title);
            tvBarcode = itemView.findViewById(R.id.tv_search_barcode);
            tvSku = itemView.findViewById(R.id.tv_search_sku);
            tvBirim = itemView.findViewById(R.id.tv_search_birim);
            divider = itemView.findViewById(R.id.divider);

            // The position is read at click time, so a card rebound to another item reports that
            // item. NO_POSITION, returned while the layout is changing, is ignored.
            cardView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(items.get(position));
                }
            });
        }

        void bind(BarcodeItem item) {
            // Başlık (Ürün Adı) - Aranmaya göre highlight
            String title = item.getSkuTanimi() != null ? item.getSkuTanimi() : "Tanım yok";
            tvTitle.setText(highlightText(title));

            // Barkod - Aranmaya göre highlight
            String barcodeText = "Barkod: " + item.getBarkod();
            // The label prefix can be highlighted too when it contains the query; for example, a
            // query of bar marks part of Barkod.
            tvBarcode.setText(highlightText(barcodeText));

            // SKU - Aranmaya göre highlight
            String skuText = "SKU: " + (item.getSkuKodu() != null ? item.getSkuKodu() : "-");
            tvSku.setText(highlightText(skuText));

            // Birim
            String birim = item.getBirim() != null ? item.getBirim() : "";
            // A missing or empty unit hides the unit line entirely.
            if (!birim.isEmpty()) {
                tvBirim.setText("Birim: " + birim);
                tvBirim.setVisibility(View.VISIBLE);
            } else {
                tvBirim.setVisibility(View.GONE);
            }

            // Son öğede divider'ı gizle
            if (getAdapterPosition() == items.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            // Animasyon
            cardView.setAlpha(0f);
            // Every bind fades the card in over 200 ms, including when a recycled card is rebound
            // during scrolling.
            cardView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start();
        }

        private SpannableString highlightText(String text) {
            // With no query the text is returned without spans.
            if (searchQuery.isEmpty()) {
                return new SpannableString(text);
            }

            SpannableString spannableString = new SpannableString(text);
            // Outside Turkish, İ lowercases to two characters; it is lowered to i first, so the
            // lowercased text keeps the length and the indices of the original.
            String lowerText = text.replace('İ', 'i').toLowerCase(Locale.getDefault());
            int startIndex = 0;

            // The search resumes at the end of each match, so matches do not overlap, e.g. "aa" in
            // "aaaa" marks two spans.
            while ((startIndex = lowerText.indexOf(searchQuery, startIndex)) != -1) {
                // Both spans below cover the same range, giving black text on a yellow background.
                int endIndex = startIndex + searchQuery.length();

                // Sarı arka plan
                spannableString.setSpan(
                        new BackgroundColorSpan(Color.parseColor("#FFEB3B")),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // Siyah yazı
                spannableString.setSpan(
                        new ForegroundColorSpan(Color.BLACK),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                startIndex = endIndex;
            }

            return spannableString;
        }
    }
}
