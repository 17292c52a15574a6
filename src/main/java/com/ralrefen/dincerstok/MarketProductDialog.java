/*
 * Shows a full-screen dialog that looks up one product by its SKU code over HTTP and renders it in
 * one of four states: loading, a normal product, an archived product or photo set under a warning
 * banner, or a no-data message. onCreate binds the views, wires the listeners and starts the
 * fetch. The Volley response then picks a display method from the success, is_archived and product
 * fields. Images download on one background thread and are posted back to the image view. dismiss
 * cancels this dialog's tagged requests, stops the queue and shuts down the executor.
 */
package com.ralrefen.dincerstok;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.card.MaterialCardView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketProductDialog extends Dialog {

    /**
     * Used both as the log tag and as the request tag, so dismiss can cancel just the requests
     * this dialog queued.
     */
    private static final String TAG = "MarketProductDialog";
    private static final String API_URL = "https://api.example/getir/get_market_product.php";

    private Context context;
    /**
     * Created per dialog in the constructor and stopped in dismiss.
     */
    private RequestQueue requestQueue;
    /**
     * A single-thread executor, so image downloads run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executorService;

    // Layout elemanları
    private LinearLayout layoutLoading;
    private NestedScrollView layoutContent;
    private LinearLayout layoutNoData;
    private ImageButton btnClose;

    // Product detail elements
    private ImageView productImage;

    private TextView discountBadge;
    private TextView productName;
    private TextView productBrand;
    private TextView productPrice;
    private TextView productStruckPrice;
    private TextView productUnitPrice;
    private TextView productDescription;
    private TextView productIngredients;
    private MaterialCardView cardIngredients;
    private LinearLayout additionalDetailsContainer;
    
    // Archive warning
    private LinearLayout archiveWarningContainer;
    private TextView archiveWarningText;

    private String barcode;
    /**
     * Sent URL-encoded as the sku_code query parameter of the lookup request.
     */
    private String skuCode;

    public MarketProductDialog(Context context, String barcode, String skuCode) {
        // Uses the platform's light, no-title, full-screen theme; the queue is built here, so it
        // already exists when onCreate starts the fetch.
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.context = context;
        this.barcode = barcode;
        this.skuCode = skuCode;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_market_product);

        // Built here rather than in the constructor; loadImage needs it, and the first image load
        // can only happen after the fetch that onCreate starts below.
        executorService = Executors.newSingleThreadExecutor();

        // Window ayarları
        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            // This flag must be set for setStatusBarColor on the next line to have any visible
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // StatusBar rengini tema ile uyumlu hale getir
            window.setStatusBarColor(context.getResources().getColor(R.color.appBar));
        }

        // initViews must run first, because both setupListeners and the fetch callbacks
        // dereference the view fields it fills.
        initViews();
        setupListeners();
        fetchMarketProduct();
    }

    private void initViews() {
        layoutLoading = findViewById(R.id.layout_loading);
        layoutContent = findViewById(R.id.layout_content);
        layoutNoData = findViewById(R.id.layout_no_data);
        btnClose = findViewById(R.id.btn_close);
        
        // Archive warning elements
        archiveWarningContainer = findViewById(R.id.archive_warning_container);
        archiveWarningText = findViewById(R.id.archive_warning_text);

        // Product detail elements
        productImage = findViewById(R.id.product_image);

        discountBadge = findViewById(R.id.discount_badge);
        productName = findViewById(R.id.product_name);
        productBrand = findViewById(R.id.product_brand);
        productPrice = findViewById(R.id.product_price);
        productStruckPrice = findViewById(R.id.product_struck_price);
        productUnitPrice = findViewById(R.id.product_unit_price);
        productDescription = findViewById(R.id.product_description);
        productIngredients = findViewById(R.id.product_ingredients);
        cardIngredients = findViewById(R.id.card_ingredients);
        additionalDetailsContainer = findViewById(R.id.additional_details_container);

        // ORs the strike-through flag into the existing paint flags so the other flags are kept;
        // setting it once here makes every later struck price text appear crossed out.
        productStruckPrice.setPaintFlags(productStruckPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void setupListeners() {
        btnClose.setOnClickListener(v -> dismiss());
        productImage.setOnClickListener(v -> showEnlargedImage());
    }



    private void fetchMarketProduct() {
        showLoading();

        // Uri.encode keeps characters such as spaces or & in the SKU from breaking the query; for
        // example "A B" is sent as "A%20B".
        String url = API_URL + "?sku_code=" + Uri.encode(skuCode);
        Log.d(TAG, "URL: " + url);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    Log.d(TAG, "Response: " + response.toString());
                    try {
                        // Dispatch: success false shows the server message or a default; success
                        // with is_archived goes to the archived product or photos-only view,
                        // depending on whether a product key exists; success with a product goes
                        // to displayProduct; anything else shows the no-data message.
                        boolean success = response.optBoolean("success", false);

                        if (success) {
                            // Ürün var, arşivde mi kontrol et
                            boolean isArchived = response.optBoolean("is_archived", false);
                            
                            if (isArchived) {
                                // Ayrıştırma: message, picURLs, product
                                String archiveMessage = response.optString("message");
                                // Null when the key is absent; both archive display methods check
                                // for null before reading it.
                                org.json.JSONArray picURLs = response.optJSONArray("picURLs");
                                
                                // Ürün verisi var mı kontrol et
                                if (response.has("product")) {
                                    // getJSONObject throws if "product" is not an object; the
                                    // catch below turns that into the data-processing error
                                    // message.
                                    JSONObject product = response.getJSONObject("product");
                                    displayArchivedProduct(archiveMessage, product, picURLs);
                                } else {
                                    // Sadece fotoğraflar var
                                    displayPhotosOnly(archiveMessage, picURLs);
                                }
                            } else if (response.has("product")) {
                                JSONObject product = response.getJSONObject("product");
                                displayProduct(product);
                            } else {
                                showNoDataWithMessage(response.optString("message", "Bu ürün bugün Getir'de satışa açılmamış"));
                            }
                        } else {
                            // Ürün bulunamadı
                            String message = response.optString("message", "Bu ürün bugün Getir'de satışa açılmamış");
                            showNoDataWithMessage(message);
                        }
                    } catch (Exception e) {
                        // Any parse or display exception thrown inside this listener ends here and
                        // replaces the screen with the generic processing-error message.
                        Log.e(TAG, "Error: " + e.getMessage());
                        showNoDataWithMessage("Veri işleme hatası");
                    }
                },
                error -> {
                    Log.e(TAG, "Network error: " + error.toString());
                    
                    // 404 hatası durumunda sunucudan gelen message'ı göster
                    if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                        try {
                            // The body is decoded as UTF-8; if it is not valid JSON, the catch
                            // falls back to the default not-found message.
                            String responseData = new String(error.networkResponse.data, "UTF-8");
                            JSONObject errorResponse = new JSONObject(responseData);
                            String message = errorResponse.optString("message", "Bu ürün bugün Getir'de satışa açılmamış");
                            showNoDataWithMessage(message);
                        } catch (Exception e) {
                            showNoDataWithMessage("Bu ürün bugün Getir'de satışa açılmamış");
                        }
                    } else {
                        showNoDataWithMessage("Bağlantı hatası");
                    }
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Fills the product area from an archived snapshot and sets the three layout visibilities
     * itself instead of calling showContent; any exception switches to the no-data view with an
     * archive-specific message.
     */
    private void displayArchivedProduct(String message, JSONObject product, org.json.JSONArray picURLs) {
        try {
            layoutLoading.setVisibility(View.GONE);
            layoutContent.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
            
            // Archive warning'i göster
            archiveWarningContainer.setVisibility(View.VISIBLE);
            archiveWarningText.setText(message);
            
            // Product bilgilerini göster (archived formatında)
            String name = product.optString("name", "");
            productName.setText(name);
            
            String brand = product.optString("brand_name", "");
            if (!brand.isEmpty() && !brand.equals("null")) {
                productBrand.setText(brand);
                productBrand.setVisibility(View.VISIBLE);
            } else {
                productBrand.setVisibility(View.GONE);
            }
            
            // Price bilgileri (archive formatında)
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("tr", "TR"));
            
            double price = product.optDouble("price", 0);
            if (price > 0) {
                String snapshotDate = product.optString("snapshot_date", "");
                String priceText = format.format(price);
                // The snapshot date is appended in parentheses after the formatted price, e.g.
                // price 12.5 with date D gives "<formatted 12.5> (D)".
                if (!snapshotDate.isEmpty()) {
                    priceText += " (" + snapshotDate + ")";
                }
                productPrice.setText(priceText);
            } else {
                productPrice.setText("Fiyat bilgisi yok");
            }
            
            double struckPrice = product.optDouble("struck_price", 0);
            // The struck price is shown only when it is above the current price: price 10 with
            // struck 15 shows both, while struck 8 is hidden. With no price (0), any positive
            // struck price passes.
            if (struckPrice > 0 && struckPrice > price) {
                productStruckPrice.setText(format.format(struckPrice));
                productStruckPrice.setVisibility(View.VISIBLE);
                
                int discountPercentage = product.optInt("discount_percentage", 0);
                if (discountPercentage > 0) {
                    discountBadge.setText("-%" + discountPercentage);
                    discountBadge.setVisibility(View.VISIBLE);
                }
            } else {
                productStruckPrice.setVisibility(View.GONE);
                discountBadge.setVisibility(View.GONE);
            }
            
            double unitPriceValue = product.optDouble("unit_price", 0);
            if (unitPriceValue > 0) {
                productUnitPrice.setText("Birim Fiyat: " + format.format(unitPriceValue));
                productUnitPrice.setVisibility(View.VISIBLE);
            } else {
                productUnitPrice.setVisibility(View.GONE);
            }
            
            // Resim yükle
            if (picURLs != null && picURLs.length() > 0) {
                String imageUrl = picURLs.optString(0, "");
                loadImage(imageUrl);
            } else {
                productImage.setImageResource(R.drawable.ic_qr_placeholder);
            }

            // Archived için bazı alanları gizle
            productDescription.setVisibility(View.GONE);
            cardIngredients.setVisibility(View.GONE);
            additionalDetailsContainer.setVisibility(View.GONE);
            
        } catch (Exception e) {
            Log.e(TAG, "Error displaying archived product: " + e.getMessage());
            showNoDataWithMessage("Arşiv verileri gösterilemiyor");
        }
    }

    /**
     * Shows only the warning, a fixed title in the secondary text colour and the first photo; the
     * price and detail sections are hidden through their parent containers.
     */
    private void displayPhotosOnly(String message, org.json.JSONArray picURLs) {
        Log.d(TAG, "displayPhotosOnly: " + message);
        layoutLoading.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
        layoutNoData.setVisibility(View.GONE);
        
        // Archive warning'i göster
        archiveWarningContainer.setVisibility(View.VISIBLE);
        archiveWarningText.setText(message);
        
        // Sadece başlık göster
        productName.setText("Fotoğraf Arşivi");
        productName.setTextColor(context.getResources().getColor(R.color.textSecondary));
        
        // Diğer tüm alanları gizle
        productBrand.setVisibility(View.GONE);

        // Fiyatın üst container'ını gizle
        if (productPrice.getParent() instanceof View) {
            ((View) productPrice.getParent()).setVisibility(View.GONE);
        }

        productUnitPrice.setVisibility(View.GONE);
        productDescription.setVisibility(View.GONE);
        cardIngredients.setVisibility(View.GONE);
        if (additionalDetailsContainer.getParent() instanceof View) {
            ((View) additionalDetailsContainer.getParent()).setVisibility(View.GONE);
        }

        discountBadge.setVisibility(View.GONE);
        
        // İlk resmi yükle
        if (picURLs != null && picURLs.length() > 0) {
            String imageUrl = picURLs.optString(0, "");
            // An empty first URL skips loadImage, so the image view keeps whatever it already
            // shows.
            if (!imageUrl.isEmpty()) {
                loadImage(imageUrl);
            }
        } else {
            productImage.setImageResource(R.drawable.ic_qr_placeholder);
        }
    }
    
    /**
     * Fills every section first and calls showContent only at the end, so the loading view stays
     * up until all fields are set; any exception switches to the no-data view instead.
     */
    private void displayProduct(JSONObject product) {
        try {
            // Archive warning'i gizle
            if (archiveWarningContainer != null) {
                archiveWarningContainer.setVisibility(View.GONE);
            }
            
            // Product info
            String name = product.optString("name", "");
            String brand = product.optString("brand_name", "");
            
            productName.setText(name);
            
            // org.json's optString returns the text "null" for a JSON null, so that literal is
            // treated the same as a missing value here and throughout the file.
            if (!brand.isEmpty() && !brand.equals("null")) {
                productBrand.setText(brand);
                productBrand.setVisibility(View.VISIBLE);
            } else {
                productBrand.setVisibility(View.GONE);
            }

            // Price and pricing info
            displayPriceInfo(product);

            // Product image
            loadProductImage(product);

            // Short description
            String shortDescription = product.optString("short_description", "");
            if (!shortDescription.isEmpty() && !shortDescription.equals("null")) {
                // Server text is HTML; FROM_HTML_MODE_LEGACY renders its tags as styled text, and
                // this overload needs API level 24 or later.
                productDescription.setText(android.text.Html.fromHtml(shortDescription, android.text.Html.FROM_HTML_MODE_LEGACY));
                productDescription.setVisibility(View.VISIBLE);
            } else {
                productDescription.setVisibility(View.GONE);
            }

            // Ingredients
            String ingredients = product.optString("ingredients", "");
            if (!ingredients.isEmpty() && !ingredients.equals("null")) {
                productIngredients.setText(android.text.Html.fromHtml(ingredients, android.text.Html.FROM_HTML_MODE_LEGACY));
                cardIngredients.setVisibility(View.VISIBLE);
            } else {
                cardIngredients.setVisibility(View.GONE);
            }

            // Additional details from JSON object
            displayAdditionalDetails(product);

            showContent();

        } catch (Exception e) {
            Log.e(TAG, "Error displaying product: " + e.getMessage());
            showNoDataWithMessage("Ürün bilgileri gösterilemiyor");
        }
    }

    /**
     * Main price priority: the server's price_text, then the formatted numeric price, then the
     * no-price message. Exceptions are only logged, so displayProduct goes on filling the other
     * fields.
     */
    private void displayPriceInfo(JSONObject product) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("tr", "TR"));
            
            // Ana fiyat
            double price = product.optDouble("price", 0);
            String priceText = product.optString("price_text", "");
            
            if (!priceText.isEmpty() && !priceText.equals("null")) {
                productPrice.setText(priceText);
            } else if (price > 0) {
                productPrice.setText(format.format(price));
            } else {
                productPrice.setText("Fiyat bilgisi yok");
            }

            // Eğer indirim varsa göster
            boolean hasDiscount = product.optBoolean("has_discount", false);
            // With has_discount set, the struck price and the badge are each shown only when their
            // own value is positive.
            if (hasDiscount) {
                double struckPrice = product.optDouble("struck_price", 0);
                int discountPercentage = product.optInt("discount_percentage", 0);
                
                if (struckPrice > 0) {
                    productStruckPrice.setText(format.format(struckPrice));
                    productStruckPrice.setVisibility(View.VISIBLE);
                }
                
                if (discountPercentage > 0) {
                    discountBadge.setText("-%" + discountPercentage);
                    discountBadge.setVisibility(View.VISIBLE);
                }
            } else {
                productStruckPrice.setVisibility(View.GONE);
                discountBadge.setVisibility(View.GONE);
            }

            // Birim fiyat
            String unitPriceText = product.optString("unit_price_text", "");
            if (!unitPriceText.isEmpty() && !unitPriceText.equals("null")) {
                productUnitPrice.setText("Birim Fiyat: " + unitPriceText);
                productUnitPrice.setVisibility(View.VISIBLE);
            } else {
                double unitPrice = product.optDouble("unit_price", 0);
                if (unitPrice > 0) {
                    productUnitPrice.setText("Birim Fiyat: " + format.format(unitPrice));
                    productUnitPrice.setVisibility(View.VISIBLE);
                } else {
                    productUnitPrice.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error displaying price info: " + e.getMessage());
        }
    }

    /**
     * Keeps the content layout visible and shows the no-data panel inside it, then hides the image
     * container, the name and price block and details_container.
     */
    private void showNoDataWithMessage(String message) {
        Log.d(TAG, "showNoDataWithMessage: " + message);
        layoutLoading.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
        layoutNoData.setVisibility(View.VISIBLE);
        
        // no_data_message TextView'ini bul ve mesajı set et
        TextView messageView = findViewById(R.id.tv_no_data_message);
        if (messageView != null) {
            messageView.setText(message);
        }
        
        // Görselin container'ını gizle
        if (productImage.getParent() instanceof View) {
            ((View) productImage.getParent()).setVisibility(View.GONE);
        }
        
        // İsim ve fiyat container'ını gizle
        if (productName.getParent() != null && productName.getParent().getParent() instanceof View) {
            ((View) productName.getParent().getParent()).setVisibility(View.GONE);
        }
        
        // Description ve detaylar gizle
        findViewById(R.id.details_container).setVisibility(View.GONE);
    }

    /**
     * Leaves layoutNoData untouched; every display method sets its visibility explicitly once the
     * response arrives.
     */
    private void showLoading() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
    }

    private void showContent() {
        layoutLoading.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
        layoutNoData.setVisibility(View.GONE);
    }

    /**
     * Shows the current drawable in a black full-screen dialog; the same Drawable object is set on
     * both views, and tapping the image or the close button dismisses it.
     */
    private void showEnlargedImage() {
        if (productImage.getDrawable() == null) return;

        Dialog imageDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageDialog.setContentView(R.layout.dialog_enlarged_image);

        ImageView enlargedImage = imageDialog.findViewById(R.id.enlarged_image);
        ImageButton closeButton = imageDialog.findViewById(R.id.btn_close_image);
        TextView imageCounter = imageDialog.findViewById(R.id.image_counter);

        enlargedImage.setImageDrawable(productImage.getDrawable());

        closeButton.setOnClickListener(v -> imageDialog.dismiss());
        enlargedImage.setOnClickListener(v -> imageDialog.dismiss());

        imageDialog.show();
    }

    /**
     * A blank URL or the literal "null" gets the placeholder at once; otherwise the download runs
     * on the executor, and every view update is posted back to productImage so it runs on the UI
     * thread.
     */
    private void loadImage(String imageUrl) {
        if (imageUrl.isEmpty() || imageUrl.equals("null")) {
            productImage.setImageResource(R.drawable.ic_qr_placeholder);
            return;
        }

        executorService.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                // Connect and read timeouts of 10 seconds each; exceeding either throws, and the
                // catch below shows the placeholder.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();

                // decodeStream returns null for data it cannot decode, in which case the
                // placeholder is shown instead.
                if (imageBitmap != null) {
                    productImage.post(() -> {
                        productImage.setImageBitmap(imageBitmap);
                        // The image is made clickable only after a real bitmap has loaded, so the
                        // enlarge listener can be used on it.
                        productImage.setClickable(true);
                        productImage.setFocusable(true);
                    });
                } else {
                    productImage.post(() -> productImage.setImageResource(R.drawable.ic_qr_placeholder));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading image: " + e.getMessage());
                productImage.post(() -> productImage.setImageResource(R.drawable.ic_qr_placeholder));
            }
        });
    }

    /**
     * Tries square_thumb_url, then wide_thumb_url, then the first picURLs entry; if all are blank,
     * loadImage receives "" and shows the placeholder.
     */
    private void loadProductImage(JSONObject product) {
        // Önce kare thumb, sonra geniş thumb, son olarak normal resim
        String imageUrl = product.optString("square_thumb_url", "");
        if (imageUrl.isEmpty() || imageUrl.equals("null")) {
            imageUrl = product.optString("wide_thumb_url", "");
        }
        if (imageUrl.isEmpty() || imageUrl.equals("null")) {
            org.json.JSONArray picURLs = product.optJSONArray("picURLs");
            if (picURLs != null && picURLs.length() > 0) {
                imageUrl = picURLs.optString(0, "");
            }
        }
        loadImage(imageUrl);
    }

    /**
     * Builds one card per entry of the product's details object. Entries that are not objects, or
     * whose content is blank or "null", are skipped, as is the ingredients entry. A missing or
     * empty details object returns before the container is touched.
     */
    private void displayAdditionalDetails(JSONObject product) {
        try {
            JSONObject details = product.optJSONObject("details");
            if (details == null || details.length() == 0) return;

            // Clears earlier cards so that a repeated call does not add the same cards twice.
            additionalDetailsContainer.removeAllViews();
            
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject detail = details.optJSONObject(key);
                
                if (detail != null) {
                    String title = detail.optString("title", "");
                    String htmlContent = detail.optString("content", "");
                    
                    if (!htmlContent.isEmpty() && !htmlContent.equals("null")) {
                        // Ingredients ayrı kartta gösterildiği için atla
                        if (key.equals("ingredients")) continue;
                        
                        // With no server title, the key is turned into one by formatKey.
                        if (title.isEmpty()) title = formatKey(key);
                        addDetailCard(title, htmlContent);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error displaying additional details: " + e.getMessage());
        }
    }

    private void addDetailCard(String title, String htmlContent) {
        // The container is passed only so the card gets its layout params; attachToRoot is false
        // because addView attaches it below.
        View cardView = LayoutInflater.from(context).inflate(R.layout.item_detail_card, additionalDetailsContainer, false);
        
        TextView titleView = cardView.findViewById(R.id.detail_title);
        TextView contentView = cardView.findViewById(R.id.detail_content);
        
        titleView.setText(title);
        contentView.setText(android.text.Html.fromHtml(htmlContent, android.text.Html.FROM_HTML_MODE_LEGACY));
        
        additionalDetailsContainer.addView(cardView);
    }

    /**
     * Turns a details key into a title: underscores become spaces, a space goes before each
     * capital, then each word gets an initial capital and a lowercase rest. For example,
     * "storage_conditions" gives "Storage Conditions", "shelfLife" gives "Shelf Life" and "SKU"
     * gives "S K U".
     */
    private String formatKey(String key) {
        String formatted = key.replaceAll("_", " ").replaceAll("([A-Z])", " $1").trim();
        String[] words = formatted.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        return result.toString().trim();
    }

    @Override
    public void dismiss() {
        // Requests still carrying this dialog's tag are cancelled, so Volley does not deliver
        // their responses; shutdown accepts no new image downloads, but one already running is
        // allowed to finish.
        super.dismiss();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
