/*
 * Shows barcode records in a RecyclerView, one row per item, with search-term highlighting and a
 * bookmark button on each row. The adapter holds the current list and query; updateItems swaps
 * both and rebinds every row, while each view holder fills its text views from a BarcodeItem and
 * hides empty fields. Tapping the bookmark toggles the favorite through BarcodeDatabase, writes
 * the new state back onto the item and requests a payload-only rebind so just the icon changes.
 * Row taps go to the OnItemClickListener, and cleanup closes the database helper the constructor
 * created.
 */
package com.ralrefen.dincerstok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BarcodeAdapter extends RecyclerView.Adapter<BarcodeAdapter.BarcodeViewHolder> {
    /**
     * Payload marker passed to notifyItemChanged by the favorite click; the three-argument
     * onBindViewHolder looks for it so it can skip a full rebind.
     */
    private static final String PAYLOAD_FAVORITE = "favorite_changed";

    /**
     * Indexed directly by adapter position, so it must match the data the RecyclerView was last
     * notified about.
     */
    private List<BarcodeItem> items;
    private OnItemClickListener listener;
    /**
     * Never null after construction or updateItems; an empty value turns highlighting off.
     */
    private String searchQuery;
    private Context context;
    /**
     * Created in the constructor and closed only by cleanup; the favorite button uses it to
     * persist toggles.
     */
    private BarcodeDatabase database;

    public interface OnItemClickListener {
        void onItemClick(BarcodeItem item);
    }

    /**
     * A null list becomes an empty one so getItemCount and items.get never meet null.
     */
    public BarcodeAdapter(List<BarcodeItem> items, OnItemClickListener listener, Context context) {
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
        this.searchQuery = "";
        this.context = context;
        this.database = new BarcodeDatabase(context);

        // StableIds'i etkinleştir
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public BarcodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_barcode_item, parent, false);
        return new BarcodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BarcodeViewHolder holder, int position) {
        BarcodeItem item = items.get(position);
        // A full bind always uses the adapter-wide query, so highlighting follows the latest
        // updateItems call.
        holder.bind(item, searchQuery);
    }

    @Override
    public void onBindViewHolder(@NonNull BarcodeViewHolder holder, int position, @NonNull List<Object> payloads) {
        // If any payload equals PAYLOAD_FAVORITE, only the icon is refreshed from the item's state
        // and the method returns early. Other or empty payloads fall through to the default, which
        // runs the two-argument full bind.
        if (!payloads.isEmpty()) {
            // Partial update - sadece favorite durumu değişmiş
            for (Object payload : payloads) {
                if (PAYLOAD_FAVORITE.equals(payload)) {
                    BarcodeItem item = items.get(position);
                    holder.updateFavoriteIcon(item.isFavorite());
                    return;
                }
            }
        }
        // Full update
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Two items with the same barcode string get the same id.
     */
    @Override
    public long getItemId(int position) {
        // Stable ID için barkod hash kodunu kullan
        return items.get(position).getBarkod().hashCode();
    }

    /**
     * Replaces the list and the query together and rebinds every row; a null query becomes empty,
     * which disables highlighting.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List<BarcodeItem> newItems, String searchQuery) {
        this.items = newItems != null ? newItems : new ArrayList<>();
        this.searchQuery = searchQuery != null ? searchQuery : "";
        notifyDataSetChanged();
    }

    /**
     * Releases the helper that favorite taps write through.
     */
    public void cleanup() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Non-static so it can reach the adapter's items, database, listener and context.
     */
    class BarcodeViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBarkod, tvSkuKodu, tvSkuTanimi, tvGrupKodu, tvBirim;
        private TextView tvWeightInfo, tvDimensionInfo, tvAdditionalInfo;
        private ImageButton btnFavorite;

        public BarcodeViewHolder(@NonNull View itemView) {
            super(itemView);

            tvBarkod = itemView.findViewById(R.id.tv_barkod);
            tvSkuKodu = itemView.findViewById(R.id.tv_sku_kodu);
            tvSkuTanimi = itemView.findViewById(R.id.tv_sku_tanimi);
            tvGrupKodu = itemView.findViewById(R.id.tv_grup_kodu);
            tvBirim = itemView.findViewById(R.id.tv_birim);
            tvWeightInfo = itemView.findViewById(R.id.tv_weight_info);
            tvDimensionInfo = itemView.findViewById(R.id.tv_dimension_info);
            tvAdditionalInfo = itemView.findViewById(R.id.tv_additional_info);
            btnFavorite = itemView.findViewById(R.id.btn_favorite);
        }

        /**
         * The icon is set first, then the texts, then the listeners. The listeners read the
         * barcode and the item from view tags set here, so they follow each rebind.
         */
        public void bind(BarcodeItem item, String searchQuery) {
            updateFavoriteIcon(item.isFavorite());
            bindTextViews(item, searchQuery);
            setupClickListeners(item);
        }

        /**
         * Barcode and SKU code are hidden when empty, the description always stays visible and
         * falls back to a placeholder, and the remaining fields are hidden through setTextOrHide.
         */
        private void bindTextViews(BarcodeItem item, String searchQuery) {
            // Barkod
            String barkodText = item.getBarkod();
            if (barkodText != null && !barkodText.isEmpty()) {
                tvBarkod.setText(highlightSearchTerm(barkodText, searchQuery));
                tvBarkod.setVisibility(View.VISIBLE);
            } else {
                tvBarkod.setVisibility(View.GONE);
            }

            // SKU Kodu
            String skuKodu = item.getSkuKodu();
            if (skuKodu != null && !skuKodu.isEmpty()) {
                tvSkuKodu.setText(highlightSearchTerm("SKU: " + skuKodu, searchQuery));
                tvSkuKodu.setVisibility(View.VISIBLE);
            } else {
                tvSkuKodu.setVisibility(View.GONE);
            }

            // SKU Tanımı
            String skuTanimi = item.getSkuTanimi();
            if (skuTanimi != null && !skuTanimi.isEmpty()) {
                tvSkuTanimi.setText(highlightSearchTerm(skuTanimi, searchQuery));
            } else {
                tvSkuTanimi.setText("Tanım belirtilmemiş");
            }
            tvSkuTanimi.setVisibility(View.VISIBLE);

            // Grup Kodu
            String grupKodu = item.getGrupKodu();
            if (grupKodu != null && !grupKodu.isEmpty()) {
                tvGrupKodu.setText("Grup: " + grupKodu);
                tvGrupKodu.setVisibility(View.VISIBLE);
            } else {
                tvGrupKodu.setVisibility(View.GONE);
            }

            // Birim bilgileri
            String birimInfo = getBirimInfo(item);
            setTextOrHide(tvBirim, birimInfo);

            // Diğer bilgiler
            setTextOrHide(tvWeightInfo, item.getWeightInfo());
            setTextOrHide(tvDimensionInfo, item.getDimensionInfo());
            setTextOrHide(tvAdditionalInfo, getAdditionalInfo(item));
        }

        private void setupClickListeners(BarcodeItem item) {
            // Favorite button - barkod tag'de tutulur
            btnFavorite.setTag(item.getBarkod());
            btnFavorite.setOnClickListener(v -> {
                // The position is read at click time rather than bind time because rows can move
                // after binding; NO_POSITION means the holder has no valid adapter position, so
                // the click is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    BarcodeItem currentItem = items.get(position);
                    String tag = (String) v.getTag();
                    // The tag holds the barcode set at bind. Comparing it with the item now at
                    // this position ignores the click when the row shows a different barcode.
                    if (currentItem.getBarkod().equals(tag)) {
                        // toggleFavorite returns the new state, which is copied into the in-memory
                        // item before the payload rebind reads it.
                        boolean newFavoriteState = database.toggleFavorite(currentItem.getBarkod());
                        currentItem.setFavorite(newFavoriteState);

                        // Partial update kullan
                        notifyItemChanged(position, PAYLOAD_FAVORITE);

                        String message = newFavoriteState ? "✅ Favoriye eklendi" : "❌ Favoriden çıkarıldı";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Item click - item tag'de tutulur
            itemView.setTag(item);
            // The item comes from the view tag set during bind, not from items, so the listener
            // receives whatever this row last displayed.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    BarcodeItem clickedItem = (BarcodeItem) v.getTag();
                    if (clickedItem != null) {
                        listener.onItemClick(clickedItem);
                    }
                }
            });
        }

        /**
         * Called from both the full bind and the payload path. Favorites get a filled gold icon;
         * other items get an outline icon in the text color.
         */
        void updateFavoriteIcon(boolean isFavorite) {
            if (isFavorite) {
                btnFavorite.setImageResource(R.drawable.ic_bookmark_filled);
                btnFavorite.setColorFilter(ContextCompat.getColor(context, R.color.gold));
            } else {
                btnFavorite.setImageResource(R.drawable.ic_bookmark);
                btnFavorite.setColorFilter(ContextCompat.getColor(context, R.color.textColor));
            }
        }

        /**
         * Null and empty text both hide the view, and View.GONE also frees its layout space.
         */
        private void setTextOrHide(TextView textView, String text) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        /**
         * Example: small "ADET", large "KOLI", unit "KG" and SIM "5" give "Küçük: ADET • Büyük:
         * KOLI • SİM: 5". The plain unit appears only when both small and large are missing. An
         * empty list joins to "", which hides the row.
         */
        private String getBirimInfo(BarcodeItem item) {
            List<String> birimler = new ArrayList<>();

            if (item.getKucukBirim() != null && !item.getKucukBirim().isEmpty()) {
                birimler.add("Küçük: " + item.getKucukBirim());
            }
            if (item.getBuyukBirim() != null && !item.getBuyukBirim().isEmpty()) {
                birimler.add("Büyük: " + item.getBuyukBirim());
            }
            if (birimler.isEmpty() && item.getBirim() != null && !item.getBirim().isEmpty()) {
                birimler.add("Birim: " + item.getBirim());
            }

            // SİM bilgisini ekle
            if (item.getSim() != null && !item.getSim().isEmpty()) {
                birimler.add("SİM: " + item.getSim());
            }

            return String.join(" • ", birimler);
        }

        /**
         * Joins SAP code, storage type and shelf life in that order and adds " • " only when
         * something comes before. Returns "" when all three are empty.
         */
        private String getAdditionalInfo(BarcodeItem item) {
            StringBuilder info = new StringBuilder();

            if (item.getSapItemCode() != null && !item.getSapItemCode().isEmpty()) {
                info.append("SAP: ").append(item.getSapItemCode());
            }

            if (item.getStorageType() != null && !item.getStorageType().isEmpty()) {
                if (info.length() > 0) info.append(" • ");
                info.append("Depo: ").append(item.getStorageType());
            }

            if (item.getRafOmru() != null && !item.getRafOmru().isEmpty()) {
                if (info.length() > 0) info.append(" • ");
                info.append("Raf ömrü: ").append(item.getRafOmru());
            }

            return info.toString();
        }

        private Spanned highlightSearchTerm(String text, String query) {
            // Without a usable query the text is only HTML-escaped, so characters like < and &
            // display literally; null text becomes an empty result.
            if (query == null || query.trim().isEmpty() || text == null) {
                return Html.fromHtml(text != null ? TextUtils.htmlEncode(text) : "");
            }

            try {
                String searchTerm = query.trim();
                // A lowercase contains check in the default locale decides whether any
                // highlighting is attempted at all.
                String lowerText = text.toLowerCase(Locale.getDefault());
                String lowerQuery = searchTerm.toLowerCase(Locale.getDefault());

                if (!lowerText.contains(lowerQuery)) {
                    return Html.fromHtml(TextUtils.htmlEncode(text));
                }

                // Büyük/küçük harf duyarsız, arama terimi düz metin olarak eşleşir; metin ve terim
                // işaretleme olarak okunmasın diye önce kaçışlanır
                String highlightedText = TextUtils.htmlEncode(text).replaceAll(
                        "(?i)" + Pattern.quote(TextUtils.htmlEncode(searchTerm)),
                        "<span style='background-color: #FFEB3B; color: #000; font-weight: bold;'>$0</span>"
                );

                // Example: text "A&B" with query "&b". The escaped text "A&amp;B" contains the
                // escaped term "&amp;b" ignoring case, so "&amp;B" is wrapped in the span, and
                // fromHtml turns it back into a highlighted "A&B"; $0 keeps the text's original
                // casing.
                return Html.fromHtml(highlightedText);
            } catch (Exception e) {
                // Any failure while matching or parsing falls back to the plain escaped text with
                // no highlight.
                return Html.fromHtml(TextUtils.htmlEncode(text));
            }
        }
    }
}
