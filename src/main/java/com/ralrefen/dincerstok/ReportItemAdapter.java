/*
 * Shows a list of report items as cards in a RecyclerView, each card holding stock, actual count,
 * a difference tinted by its sign, creator, time and sync state. The owner supplies a list and a
 * listener. onCreateViewHolder inflates a card, onBindViewHolder fills it through
 * ItemViewHolder.bind and may slide it in. The adapter fields are shared with the inner holder,
 * whose click handlers toggle selection in multi-select mode or otherwise hand the tapped item to
 * the listener. The add, remove and update methods change the list in place and then send a
 * matching notify call so RecyclerView redraws only the affected rows.
 */
package com.ralrefen.dincerstok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

public class ReportItemAdapter extends RecyclerView.Adapter<ReportItemAdapter.ItemViewHolder> {

    /**
     * The caller's list object itself is stored, not a copy, so addItem, removeItem and updateItem
     * change that same list, and it must allow add and remove.
     */
    private List<ReportItem> items;
    private Context context;
    private OnItemInteractionListener listener;
    /**
     * Highest position that has already played the slide-in animation. At -1, position 0 animates
     * on its first bind.
     */
    private int lastPosition = -1;
    private boolean isMultiSelectMode = false; // Çoklu seçim modu durumu

    /**
     * Each callback receives the model item rather than its position, looked up from items at the
     * moment of the click.
     */
    public interface OnItemInteractionListener {
        void onItemClick(ReportItem item);
        void onItemLongClick(ReportItem item);
        void onDeleteClick(ReportItem item);
    }

    /**
     * The context is used later to load animations and resolve colours during binding.
     */
    public ReportItemAdapter(List<ReportItem> items, Context context, OnItemInteractionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report_detail, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        ReportItem item = items.get(position);
        holder.bind(item);

        // Animasyon efekti
        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Kaydırma animasyonu uygula
     */
    private void setAnimation(View viewToAnimate, int position) {
        // Yalnızca daha önce gösterilmemiş konumlar için animasyon göster
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            // The start offset grows with position for a cascading effect, e.g. position 10 waits
            // 300 ms; it stops growing there, so rows reached by scrolling far down do not wait.
            animation.setStartOffset(Math.min(position, 10) * 30L); // Kademeli animasyon
            viewToAnimate.startAnimation(animation);
            // Recording the position stops replays: after rows 0 to 7 have been shown, scrolling
            // back to row 3 binds it again without sliding it in.
            lastPosition = position;
        }
    }

    /**
     * Görünüm ayrıldığında animasyonu temizle
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Delegates to the holder, which clears any animation on the card view when the row leaves
        // the window.
        holder.clearAnimation();
    }

    /**
     * Çoklu seçim modunun durumunu ayarla
     */
    public void setMultiSelectMode(boolean enabled) {
        this.isMultiSelectMode = enabled;
        // A full rebind is needed because every visible card must re-run bind to show or hide its
        // overlay and stroke for the new mode. Items' selected flags are left as they are.
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List<ReportItem> newItems) {
        this.items = newItems;
        // Resetting lets the new list slide in again starting from row 0.
        lastPosition = -1; // Animasyonu sıfırla
        notifyDataSetChanged();
    }

    /**
     * Yeni bir öğe eklendiğinde
     */
    public void addItem(ReportItem item) {
        // bind reads this flag to tint the card once and then clears it.
        item.setHighlighted(true); // Yeni eklenen öğeyi vurgulu olarak işaretle
        items.add(0, item); // Listenin başına ekle
        // Every existing row shifts down by one. Because lastPosition is not changed, the new row
        // at 0 only gets the slide-in when lastPosition is still -1.
        notifyItemInserted(0);
    }

    /**
     * Öğe silindiğinde
     */
    public void removeItem(int position) {
        // The position must lie between 0 and size minus 1; otherwise List.remove throws
        // IndexOutOfBoundsException before any notify call.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Öğe güncellendiğinde
     */
    public void updateItem(int position, ReportItem item) {
        // Same bounds as removeItem; the item at that position is replaced, not inserted.
        items.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Not static, so its handlers read the adapter's current items, isMultiSelectMode, listener
     * and context.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvTitle, tvBarcode, tvLocation, tvStokValue, tvKalanValue, tvFark, tvCreatedBy, tvTime;
        LinearLayout layoutFark;
        ImageButton btnDelete;
        View syncIndicator;
        View selectionOverlay; // Seçim overlay görünümü

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            tvTitle = itemView.findViewById(R.id.tv_item_title);
            tvBarcode = itemView.findViewById(R.id.tv_barcode);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvStokValue = itemView.findViewById(R.id.tv_stok_value);
            tvKalanValue = itemView.findViewById(R.id.tv_kalan_value);
            tvFark = itemView.findViewById(R.id.tv_fark);
            tvCreatedBy = itemView.findViewById(R.id.tv_created_by);
            tvTime = itemView.findViewById(R.id.tv_time);
            layoutFark = itemView.findViewById(R.id.layout_fark);
            btnDelete = itemView.findViewById(R.id.btn_delete);
            syncIndicator = itemView.findViewById(R.id.sync_indicator);
            selectionOverlay = itemView.findViewById(R.id.selection_overlay);

            // Tıklama olayları
            cardView.setOnClickListener(v -> {
                // getAdapterPosition returns NO_POSITION while a change is pending or after the
                // row is removed. The check keeps items.get from receiving -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ReportItem item = items.get(position);

                    // Çoklu seçim modunda tıklama işlevini değiştir
                    if (isMultiSelectMode) {
                        // The selection flag lives on the model item, and notifyItemChanged
                        // rebinds just this row so its overlay and stroke follow the new value.
                        item.setSelected(!item.isSelected());
                        notifyItemChanged(position);
                    } else {
                        listener.onItemClick(item);
                    }
                }
            });

            // Uzun tıklama
            cardView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(items.get(position));
                    // Returning true consumes the long press, so the card does not also deliver a
                    // normal click.
                    return true;
                }
                return false;
            });

            // Silme butonu
            btnDelete.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onDeleteClick(items.get(position));
                }
            });
        }

        @SuppressLint("SetTextI18n")
        void bind(ReportItem item) {
            // Metin alanlarını doldur
            tvTitle.setText(item.getDisplayTitle());
            tvBarcode.setText(item.getBarkod());
            tvLocation.setText(item.getLocationInfo());

            // Stok ve Fiili özet metni (kullanılmıyor)
            String stokText = String.format(Locale.getDefault(), "Stok: %d | Fiili: %d",
                    item.getStok(), item.getKalan());

            // Stok ve Fiili değerlerini ayrı TextView'lere ayarla
            tvStokValue.setText(String.valueOf(item.getStok()));
            tvKalanValue.setText(String.valueOf(item.getKalan()));

            // Fark değerini güncelle
            tvFark.setText(String.valueOf(item.getFark()));

            // Fark rengini ayarla
            int farkValue = item.getFark();
            // The sign of getFark picks the colour, while the visible text comes from getFarkText.
            // It replaces the plain number set just above: for example, a difference of -3 is
            // tinted with the error colour, +2 with success, and 0 with black.
            String farkText = item.getFarkText();
            SpannableString spannable = new SpannableString(farkText);

            int color;
            if (farkValue < 0) {
                color = ContextCompat.getColor(context, R.color.error);
            } else if (farkValue > 0) {
                color = ContextCompat.getColor(context, R.color.success);
            } else {
                color = ContextCompat.getColor(context, R.color.black);
            }

            // The span covers the whole string, from index 0 up to its length.
            spannable.setSpan(new ForegroundColorSpan(color), 0, farkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvFark.setText(spannable);

            // Aktarım bilgileri

            tvCreatedBy.setText("👤 " + item.getCreatedByName());
            tvTime.setText("🕒 " + item.getFormattedCreatedDate());

            // Senkronizasyon göstergesi
            if (item.isSynced()) {
                syncIndicator.setBackgroundResource(R.drawable.dot_green);
            } else {
                syncIndicator.setBackgroundResource(R.drawable.ic_sync_pending);
                // Sync bekliyor göstergeleri için nabız animasyonu ekle
                Animation pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.button_click);
                syncIndicator.startAnimation(pulseAnimation);
            }

            // Çoklu seçim modu durumu
            if (isMultiSelectMode) {
                // In multi-select mode both the overlay and a 4-pixel primary-coloured stroke
                // appear only for selected items.
                selectionOverlay.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

                // Seçim çerçevesi için Material Design stil özellikleri
                if (item.isSelected()) {
                    cardView.setStrokeWidth(4);
                    cardView.setStrokeColor(ContextCompat.getColor(context, R.color.primary_color));
                } else {
                    cardView.setStrokeWidth(0);
                }
            } else {
                // Both are reset here because a recycled holder may still show the overlay and
                // stroke of a selected item it displayed before.
                selectionOverlay.setVisibility(View.GONE);
                cardView.setStrokeWidth(0);
            }

            // Vurgulu olarak işaretlenmiş öğeyi vurgula
            if (item.isHighlighted()) {
                // The tint appears once per item: the flag is cleared right away, so later rebinds
                // of the same item skip this branch.
                cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.search_highlight));

                // Vurguyu kaldır
                item.setHighlighted(false);

                // Bir süre sonra normal arka plan rengine dön
                cardView.postDelayed(() -> {
                    // Runs about 2000 ms later on the card's view and sets a plain white
                    // background, not a theme colour.
                    cardView.setCardBackgroundColor(Color.WHITE);
                }, 2000); // 2 saniye sonra beyaz arka plana dön
            }
        }

        // Animasyonu temizle
        void clearAnimation() {
            // Cancels whatever animation is running on the card view itself.
            cardView.clearAnimation();
        }
    }
}
