/*
 * Fetches one snapshot of price statistics from a remote JSON endpoint with Volley and renders it
 * into fixed TextViews plus cards built at runtime. onCreate binds the views, then loadStatistics
 * sends a GET request. On success, the response's data object is stored in currentStats, which
 * every display method then reads. displayStatistics fills the fixed quick, inflation and discount
 * fields, then clears and rebuilds the dynamic container in a fixed card order. The refresh button
 * reruns the same path, so each load replaces the earlier cards instead of appending to them.
 */
package com.ralrefen.dincerstok;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.card.MaterialCardView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetirStatsActivity extends AppCompatActivity {

    /**
     * Base endpoint; loadStatistics appends the query string that selects the action.
     */
    private static final String API_BASE_URL = "https://stats.example/getir/getir_api.php";

    // UI Components
    private TextView lastUpdateText;
    /**
     * loadingView and scrollView are always shown as opposites by showLoading: one VISIBLE, the
     * other GONE.
     */
    private View loadingView;
    private NestedScrollView scrollView;
    private LinearLayout mainContainer;

    // Quick Stats
    private TextView tvTotalProducts, tvAvgPrice, tvTotalCategories, tvTotalBrands;

    // Inflation Metrics
    private TextView tvMonthlyInflation, tvDailyInflation, tvCoreInflation, tvWeightedInflation;

    // Discount Stats
    private TextView tvDiscountedCount, tvAvgDiscount, tvMaxDiscount;

    // Data
    private JSONObject currentStats;

    // Formatters
    private DecimalFormat numberFormat = new DecimalFormat("#,###");
    /**
     * Always prints two decimals but has no mandatory integer digit, so 1234.5 prints as 1,234.50
     * and 0.5 as .50. Separators follow the device's default locale.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("#,###.00");
    /**
     * Prints at most two decimals and drops trailing zeros, so 2.0 prints as 2 and 12.5 as 12.5.
     */
    private DecimalFormat percentFormat = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getir_stats);

        // Must run before loadStatistics, because showLoading and the response handlers use the
        // fields that initViews assigns.
        initViews();
        loadStatistics();
    }

    private void initViews() {
        mainContainer = findViewById(R.id.mainContainer);
        lastUpdateText = findViewById(R.id.lastUpdate);
        loadingView = findViewById(R.id.loadingView);
        scrollView = findViewById(R.id.scrollView);

        // Quick stats
        tvTotalProducts = findViewById(R.id.tvTotalProducts);
        tvAvgPrice = findViewById(R.id.tvAvgPrice);
        tvTotalCategories = findViewById(R.id.tvTotalCategories);
        tvTotalBrands = findViewById(R.id.tvTotalBrands);

        // Inflation
        tvMonthlyInflation = findViewById(R.id.tvMonthlyInflation);
        tvDailyInflation = findViewById(R.id.tvDailyInflation);
        tvCoreInflation = findViewById(R.id.tvCoreInflation);
        tvWeightedInflation = findViewById(R.id.tvWeightedInflation);

        // Discount
        tvDiscountedCount = findViewById(R.id.tvDiscountedCount);
        tvAvgDiscount = findViewById(R.id.tvAvgDiscount);
        tvMaxDiscount = findViewById(R.id.tvMaxDiscount);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Refresh reruns the full load, and displayStatistics clears the dynamic cards, so
        // repeated taps do not stack duplicates.
        findViewById(R.id.refreshButton).setOnClickListener(v -> loadStatistics());
    }

    /**
     * Shows the spinner, then sends the request asynchronously. Every outcome ends in
     * showLoading(false), either in the success handler after its try/catch or in the error
     * handler.
     */
    private void loadStatistics() {
        showLoading(true);

        String url = API_BASE_URL + "?action=get_latest_stats";
        // The null body makes this a plain GET. Volley delivers both callbacks on the main thread,
        // so they can touch views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // getBoolean and getJSONObject throw when the key is missing or has the
                        // wrong type. The catch below turns that into a toast carrying the
                        // exception message.
                        if (response.getBoolean("success")) {
                            // Replaces any earlier snapshot. Every display method reads this field
                            // instead of taking a parameter.
                            currentStats = response.getJSONObject("data");
                            displayStatistics();
                        } else {
                            showError("Veri yüklenemedi");
                        }
                    } catch (Exception e) {
                        showError("Hata: " + e.getMessage());
                    }
                    // Runs after the try/catch, so the spinner is hidden even when parsing or
                    // display throws.
                    showLoading(false);
                },
                error -> {
                    showError("Bağlantı hatası");
                    showLoading(false);
                }
        );

        // A new request queue is created for each load and stopped once its request is done.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Runs the fixed-field fillers first, then rebuilds the card area. Each sub-method swallows
     * its own exceptions, so one failing section does not stop the others. The outer catch mainly
     * covers the container lookup and the date update.
     */
    private void displayStatistics() {
        try {
            displayQuickStats();
            displayInflationMetrics();
            displayDiscountStats();

            LinearLayout dynamicContainer = findViewById(R.id.dynamicStatsContainer);
            // Clearing first is what keeps a refresh from appending a second copy of every card.
            dynamicContainer.removeAllViews();

            // Cards appear top to bottom in the order of these calls.
            displayShockDiscounts(dynamicContainer);
            displayPriceExtremes(dynamicContainer);
            displayProductMovements(dynamicContainer);
            displayBrandAnalysis(dynamicContainer);
            displayVolatilityMetrics(dynamicContainer);

            updateLastUpdateTime();
        } catch (Exception e) {
            showError("Görüntüleme hatası: " + e.getMessage());
        }
    }

    private void displayQuickStats() {
        try {
            // optInt returns 0 when a key is missing, so absent counts show as 0 instead of
            // failing.
            tvTotalProducts.setText(formatNumber(currentStats.optInt("totalProducts")));
            tvAvgPrice.setText("₺" + moneyFormat.format(currentStats.optDouble("avgPrice")));
            tvTotalCategories.setText(formatNumber(currentStats.optInt("totalCategories")));
            tvTotalBrands.setText(formatNumber(currentStats.optInt("totalBrands")));

            TextView tvTotalSum = findViewById(R.id.tvTotalSum);
            // formatMoney abbreviates large totals, for example 2,500,000 becomes Toplam: ₺2.5M.
            tvTotalSum.setText("Toplam: ₺" + formatMoney(currentStats.optDouble("totalSum")));

            TextView tvSubcatCount = findViewById(R.id.tvSubcatCount);
            tvSubcatCount.setText(formatNumber(currentStats.optInt("totalSubcats")) + " alt kategori");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each metric reads a primary key first and falls back to a second source when the result is
     * exactly 0. An actual 0 from the primary key therefore also triggers the fallback.
     */
    private void displayInflationMetrics() {
        try {
            // Aylık Enflasyon - monthBasketData'dan al
            JSONObject monthBasket = currentStats.optJSONObject("monthBasketData");
            // When monthBasketData is absent, this TextView keeps whatever text and color it
            // already had, either from the layout or from the previous load.
            if (monthBasket != null) {
                double monthlyInflation = monthBasket.optDouble("basket_inflation_pct", 0.0);
                // Applies both to a missing key (default 0.0) and to a real 0, so rate wins in
                // either case.
                if (monthlyInflation == 0) {
                    // Fallback
                    monthlyInflation = monthBasket.optDouble("rate", 0.0);
                }
                tvMonthlyInflation.setText(formatPercentage(monthlyInflation));
                setInflationColor(tvMonthlyInflation, monthlyInflation);
            }

            // Günlük Değişim - dayBasketData'dan al
            JSONObject dayBasket = currentStats.optJSONObject("dayBasketData");
            // Same pattern as the monthly block. With dayBasketData absent, the daily field is
            // left untouched.
            if (dayBasket != null) {
                double dailyChange = dayBasket.optDouble("basket_change_pct", 0.0);
                if (dailyChange == 0) {
                    // Fallback
                    dailyChange = dayBasket.optDouble("rate", 0.0);
                }
                tvDailyInflation.setText(formatPercentage(dailyChange));
                setInflationColor(tvDailyInflation, dailyChange);
            }

            // Çekirdek Enflasyon - coreInflation objesinden al
            JSONObject coreObj = currentStats.optJSONObject("coreInflation");
            double coreInflation = 0.0;
            if (coreObj != null) {
                coreInflation = coreObj.optDouble("core_inflation_pct", 0.0);
            }
            // The same key is read both ways. If top-level coreInflation is an object, optDouble
            // on it yields the 0.0 default; if it is a plain number, its value is used.
            if (coreInflation == 0) {
                // Fallback - direkt number olabilir
                coreInflation = currentStats.optDouble("coreInflation", 0.0);
            }
            // Unlike the basket metrics, core inflation is always written, showing 0% and the
            // last-branch color when both sources give 0.
            tvCoreInflation.setText(formatPercentage(coreInflation));
            setInflationColor(tvCoreInflation, coreInflation);

            // Ağırlıklı Enflasyon - weightedInflation objesinden al
            JSONObject weightedObj = currentStats.optJSONObject("weightedInflation");
            double weightedInflation = 0.0;
            if (weightedObj != null) {
                weightedInflation = weightedObj.optDouble("weighted_inflation_pct", 0.0);
            }
            if (weightedInflation == 0) {
                // Fallback - direkt number olabilir
                weightedInflation = currentStats.optDouble("weightedInflation", 0.0);
            }
            // Same two-step lookup as core inflation, and likewise always written.
            tvWeightedInflation.setText(formatPercentage(weightedInflation));
            setInflationColor(tvWeightedInflation, weightedInflation);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the three discount TextViews and, when shock discounts exist, the shock count label.
     */
    private void displayDiscountStats() {
        try {
            // İndirimli ürün sayısı
            tvDiscountedCount.setText(formatNumber(currentStats.optInt("discountedCount")));

            // Ortalama indirim oranı
            double avgDiscount = currentStats.optDouble("avgDiscount", 0.0);
            // Keeps the formatter from printing NaN or Infinity text; such values show as %0.
            if (Double.isNaN(avgDiscount) || Double.isInfinite(avgDiscount)) {
                avgDiscount = 0.0;
            }
            // The percent sign goes before the number, so 12.5 becomes %12.5.
            tvAvgDiscount.setText("%" + percentFormat.format(avgDiscount));

            // En yüksek indirim - maxDiscount objesinden al
            double maxDiscount = 0.0;
            JSONObject maxDiscountObj = currentStats.optJSONObject("maxDiscount");
            if (maxDiscountObj != null) {
                maxDiscount = maxDiscountObj.optDouble("discount", 0.0);
            }
            // Tries the nested discount field first, then a plain top-level number under the same
            // key.
            if (maxDiscount == 0) {
                // Fallback - direkt number olabilir
                maxDiscount = currentStats.optDouble("maxDiscount", 0.0);
            }

            // Non-positive results collapse to 0 as well, so a negative maximum shows as %0.
            if (Double.isNaN(maxDiscount) || Double.isInfinite(maxDiscount) || maxDiscount <= 0) {
                maxDiscount = 0.0;
            }
            tvMaxDiscount.setText("%" + percentFormat.format(maxDiscount));

            // Şok indirim sayısı - TextView'ı bul ve güncelle
            JSONArray shockDiscounts = currentStats.optJSONArray("shockDiscounts");
            // With no shock discounts, tvShockCount is not updated and keeps its previous text and
            // color after a refresh.
            if (shockDiscounts != null && shockDiscounts.length() > 0) {
                TextView tvShockCount = findViewById(R.id.tvShockCount);
                tvShockCount.setText(shockDiscounts.length() + " şok indirim");
                tvShockCount.setTextColor(Color.parseColor("#EF4444"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a card with at most the first five entries, and skips the card entirely when the array
     * is absent or empty.
     */
    private void displayShockDiscounts(LinearLayout container) {
        try {
            JSONArray shockDiscounts = currentStats.optJSONArray("shockDiscounts");
            if (shockDiscounts != null && shockDiscounts.length() > 0) {
                MaterialCardView card = createCard("🔥 Şok İndirimler");
                // createCard always makes its vertical LinearLayout the card's first child. Rows
                // are appended below the title it already holds.
                LinearLayout content = (LinearLayout) card.getChildAt(0);

                for (int i = 0; i < Math.min(5, shockDiscounts.length()); i++) {
                    // getJSONObject throws if an element is not an object. The catch then drops
                    // the whole card, because addView below is never reached.
                    JSONObject discount = shockDiscounts.getJSONObject(i);
                    addProductRow(content,
                            discount.optString("name", ""),
                            "%" + percentFormat.format(discount.optDouble("discount_pct", 0.0)) + " indirim",
                            Color.parseColor("#EF4444"));
                }
                container.addView(card);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the array-based cards, this card is always added, even with only its title when both
     * objects are missing.
     */
    private void displayPriceExtremes(LinearLayout container) {
        MaterialCardView card = createCard("💰 Fiyat Ekstrem Değerleri");
        LinearLayout content = (LinearLayout) card.getChildAt(0);

        JSONObject cheapest = currentStats.optJSONObject("cheapest");
        if (cheapest != null) {
            addProductRow(content,
                    "En Ucuz: " + cheapest.optString("name", "-"),
                    "₺" + moneyFormat.format(cheapest.optDouble("price", 0.0)),
                    Color.parseColor("#10B981"));
        }

        JSONObject expensive = currentStats.optJSONObject("expensive");
        if (expensive != null) {
            addProductRow(content,
                    "En Pahalı: " + expensive.optString("name", "-"),
                    "₺" + moneyFormat.format(expensive.optDouble("price", 0.0)),
                    Color.parseColor("#EF4444"));
        }

        container.addView(card);
    }

    /**
     * Also always added. The + and - signs are written by the code, not taken from the sign of the
     * values.
     */
    private void displayProductMovements(LinearLayout container) {
        MaterialCardView card = createCard("📊 Ürün Hareketleri");
        LinearLayout content = (LinearLayout) card.getChildAt(0);

        JSONObject raiseData = currentStats.optJSONObject("raiseData");
        if (raiseData != null) {
            addProductRow(content,
                    "En Çok Zamlanan: " + raiseData.optString("product_name", "-"),
                    "+" + percentFormat.format(raiseData.optDouble("raise_pct", 0.0)) + "%",
                    Color.parseColor("#EF4444"));
        }

        JSONObject discData = currentStats.optJSONObject("discData");
        if (discData != null) {
            addProductRow(content,
                    "En Çok İndirilen: " + discData.optString("topName", "-"),
                    "-" + percentFormat.format(discData.optDouble("topPct", 0.0)) + "%",
                    Color.parseColor("#10B981"));
        }

        container.addView(card);
    }

    private void displayBrandAnalysis(LinearLayout container) {
        try {
            JSONArray topBrands = currentStats.optJSONArray("topBrands");
            if (topBrands != null && topBrands.length() > 0) {
                MaterialCardView card = createCard("🏷️ En Popüler Markalar");
                LinearLayout content = (LinearLayout) card.getChildAt(0);

                for (int i = 0; i < Math.min(5, topBrands.length()); i++) {
                    JSONObject brand = topBrands.getJSONObject(i);
                    // Numbering is 1-based, so the first brand reads 1. followed by its name.
                    String brandName = (i + 1) + ". " + brand.optString("name", "");

                    // Ürün sayısını al - API'den gelen field'lar
                    int productCount = brand.optInt("urun_sayisi", 0);
                    // Falls back to count when urun_sayisi is missing or 0; ort_fiyat and
                    // avg_price below follow the same rule.
                    if (productCount == 0) {
                        productCount = brand.optInt("count", 0);
                    }

                    // Ortalama fiyat
                    double avgPrice = brand.optDouble("ort_fiyat", 0.0);
                    if (avgPrice == 0) {
                        avgPrice = brand.optDouble("avg_price", 0.0);
                    }

                    // For example, 12 products with an average of 45.5 give 12 ürün - Ort: ₺45.50.
                    String value = productCount + " ürün - Ort: ₺" + moneyFormat.format(avgPrice);

                    addProductRow(content, brandName, value, Color.parseColor("#667EEA"));
                }
                container.addView(card);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayVolatilityMetrics(LinearLayout container) {
        try {
            // The key is read exactly as spelled here. Like the shock card, this card is skipped
            // when the array is absent or empty.
            JSONArray continousDiscount = currentStats.optJSONArray("continousDiscount");
            if (continousDiscount != null && continousDiscount.length() > 0) {
                MaterialCardView card = createCard("⏰ Sürekli İndirimde");
                LinearLayout content = (LinearLayout) card.getChildAt(0);

                for (int i = 0; i < Math.min(5, continousDiscount.length()); i++) {
                    JSONObject item = continousDiscount.getJSONObject(i);
                    addProductRow(content,
                            truncateText(item.optString("name", ""), 35),
                            item.optInt("indirimli_gun_sayisi", 0) + " gün - %" +
                                    percentFormat.format(item.optDouble("ort_indirim_orani", 0.0)),
                            Color.parseColor("#F59E0B"));
                }
                container.addView(card);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Helper Methods
    private MaterialCardView createCard(String title) {
        // Builds a card whose only child is a vertical LinearLayout holding the title. Callers
        // reach that layout with getChildAt(0) to add rows.
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a bottom margin, which spaces stacked cards in the dynamic container.
        cardParams.setMargins(0, 0, 0, dpToPx(12));
        card.setLayoutParams(cardParams);
        card.setCardElevation(dpToPx(2));
        card.setRadius(dpToPx(12));
        card.setContentPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setCardBackgroundColor(Color.WHITE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setTextColor(Color.parseColor("#1F2937"));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setPadding(0, 0, 0, dpToPx(12));
        content.addView(titleText);

        // The content layout must stay the first child, since every display method casts
        // getChildAt(0) to LinearLayout.
        card.addView(content);
        return card;
    }

    /**
     * Appends one horizontal label/value row followed by a one-pixel divider, so each call adds
     * two children to the container.
     */
    private void addProductRow(LinearLayout container, String label, String value, int valueColor) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(8), 0, dpToPx(8));

        TextView labelText = new TextView(this);
        labelText.setText(label);
        // Zero width with weight 1 lets the label take all leftover width, which pushes the value
        // to the right edge at its natural width.
        labelText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        labelText.setTextColor(Color.parseColor("#374151"));
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        TextView valueText = new TextView(this);
        valueText.setText(value);
        valueText.setTextColor(valueColor);
        valueText.setTypeface(null, Typeface.BOLD);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        row.addView(labelText);
        row.addView(valueText);
        container.addView(row);

        // A divider follows every row, including the last one in a card.
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(Color.parseColor("#E5E7EB"));
        container.addView(divider);
    }

    /**
     * Shows statDate as dd.MM.yyyy plus the Turkish weekday name. If parsing throws, the raw
     * string is shown instead; if statDate is empty, the label is left unchanged.
     */
    private void updateLastUpdateTime() {
        String statDate = "";
        try {
            statDate = currentStats.optString("statDate", "");
            if (!statDate.isEmpty()) {
                // Only the yyyy-MM-dd form parses. Other text makes parse throw, which lands in
                // the catch.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy - EEEE", new Locale("tr", "TR"));
                Date date = inputFormat.parse(statDate);
                if (date != null) {
                    lastUpdateText.setText("Son Güncelleme: " + outputFormat.format(date));
                }
            }
        } catch (Exception e) {
            // statDate is declared outside the try so this fallback can still show the raw text.
            if (!statDate.isEmpty()) {
                lastUpdateText.setText("Son Güncelleme: " + statDate);
            }
            e.printStackTrace();
        }
    }

    /**
     * Called with true before each request and with false in both callbacks.
     */
    private void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Thresholds are checked from highest down. For example, 3.2 takes the second color, 0.5 the
     * third, and 0 or any negative value the last.
     */
    private void setInflationColor(TextView textView, double value) {
        if (value > 5) {
            textView.setTextColor(Color.parseColor("#EF4444"));
        } else if (value > 2) {
            textView.setTextColor(Color.parseColor("#F59E0B"));
        } else if (value > 0) {
            textView.setTextColor(Color.parseColor("#10B981"));
        } else {
            textView.setTextColor(Color.parseColor("#6B7280"));
        }
    }

    private String formatNumber(int number) {
        return numberFormat.format(number);
    }

    private String formatMoney(double amount) {
        // 2,500,000 becomes 2.5M and 1,500 becomes 1.5K. Below 1,000, moneyFormat is used, so
        // 999.5 becomes 999.50. String.format uses the default locale, so the decimal point may be
        // a comma.
        if (amount >= 1000000) {
            return String.format("%.1fM", amount / 1000000);
        } else if (amount >= 1000) {
            return String.format("%.1fK", amount / 1000);
        }
        return moneyFormat.format(amount);
    }

    /**
     * Positive values gain a leading plus, so 2.5 becomes +2.5% and -1.25 becomes -1.25%. Zero
     * prints as 0%, while NaN and infinite values return the fixed text with the sign first.
     */
    private String formatPercentage(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "%0.00";
        }
        String formatted = percentFormat.format(value);
        if (value > 0) {
            return "+" + formatted + "%";
        }
        return formatted + "%";
    }

    /**
     * The result can be up to maxLength + 3 characters long because of the suffix. text must be
     * non-null; callers pass optString with an empty-string default.
     */
    private String truncateText(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /**
     * The cast truncates toward zero, so fractional pixel values are rounded down for positive dp.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
