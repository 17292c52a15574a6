/*
 * Drives a cycle-count screen that first offers five ways to narrow the stock list, then shows the
 * matching stock items page by page so the user can pick items and open a count session for them.
 * One RecyclerView is shared between a category list and a product list, and isInCategoryMode
 * decides which adapter, controls and menu actions are live. Every filter choice ends up in
 * activeFilters. refreshData resets the list, and loadStockItems posts activeFilters with the sort
 * fields to a single JSON endpoint, fifty items per page. A selection lives on each loaded
 * StockItem and, after a server-side select-all, also in selectedSkuSet, which can cover items not
 * yet loaded; createSession sends that set whenever it is non-empty.
 */
package com.ralrefen.dincerstok;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in the fields below. onCreate always begins in the category list,
 * whatever the saved-state bundle holds.
 */
public class CycleCountMainActivity extends AppCompatActivity {

    /**
     * Serves as the log tag and as the Volley tag on page loads and select-all requests.
     * refreshData can therefore cancel just those two kinds, while filter-option and session
     * requests go on.
     */
    private static final String TAG = "CycleCountMain";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * Every call goes to this one endpoint as a POST with a JSON body. The body's action field
     * picks the operation: get_filter_options, get_stock_items, get_filtered_skus or
     * create_session.
     */
    private static final String API_URL = "https://inventory.example/api/cycle_count_api.php";

    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout emptyStateContainer;
    private TextView tvEmptyState, tvTotalCount;
    private ExtendedFloatingActionButton fabStartCount, fabViewSessions;
    private ChipGroup chipGroupFilters;
    private MaterialButton btnQuickSelectAll;

    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    /**
     * Rebuilt by setupRecyclerView on each switch into product mode, and null until the first
     * switch.
     */
    private StockItemAdapter adapter;
    /**
     * The total the server reports for the current filter across all pages, shown in tvTotalCount.
     * It is not the number of items loaded so far.
     */
    private int totalRecordsInFilter = 0;
    /**
     * Both lists receive the same parsed items page by page. filteredItems is the list the product
     * adapter is built on and the one that selection and counts read. It is only cleared and
     * appended, never reassigned.
     */
    private List<StockItem> allItems = new ArrayList<>();
    private List<StockItem> filteredItems = new ArrayList<>();

    // Kategori modu kontrolü
    private boolean isInCategoryMode = true;
    /**
     * Category cards shown in category mode. The list is cleared and refilled with five fixed
     * entries, and the adapter replaced, each time showFilterCategories runs.
     */
    private FilterCategoryAdapter categoryAdapter;
    private List<FilterCategory> categories = new ArrayList<>();

    // Pagination
    private int currentPage = 1;
    /**
     * isLoading keeps at most one page request in flight. hasMorePages is recomputed from the
     * server's total_pages after each page and set back to true by refreshData.
     */
    private boolean isLoading = false;
    private boolean hasMorePages = true;

    // Filters & Sorting
    private Map<String, String> activeFilters = new HashMap<>();
    /**
     * Sent as sort_by and sort_order with each page request. Only the sort dialog changes them,
     * and clearFilters resets them to sku_kodu ascending.
     */
    private String sortBy = "sku_kodu";
    private String sortOrder = "ASC";

    // Filter data
    private List<String> allGrupKodlari = new ArrayList<>();
    /**
     * The all* lists hold the choices returned by get_filter_options and feed the chip sheets. The
     * selected* sets remember the last applied picks so those chips open pre-checked.
     */
    private List<String> allSiniflandirmaKodlari = new ArrayList<>();
    private Set<String> selectedGrupKodlari = new HashSet<>();
    private Set<String> selectedSiniflandirmaKodlari = new HashSet<>();

    // Adres sokakları listesi
    private List<String> allAdresSokaklari = new ArrayList<>();

    // User data
    private int warehouseId, userId;
    /**
     * warehouseId goes into every request; userId, userName and userSicil are read only to be sent
     * with create_session. Missing preferences give 0 and empty strings.
     */
    private String userName, userSicil;

    // Seçili SKU'lar için set
    private Set<String> selectedSkuSet = new HashSet<>();

    /**
     * Builds the screen in a fixed order: fields and views first, because every later setup step
     * uses them, then toolbar, buttons and pull-to-refresh, then the category list. Filter options
     * are requested last and fill in the category subtitles when they arrive, so the cards appear
     * at once with loading text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_count_main);

        initializeComponents();
        setupToolbar();
        setupFABs();
        setupSwipeRefresh();

        // Önce kategorileri göster
        showFilterCategories();

        // Filter options arka planda yüklensin
        loadFilterOptions();
    }

    /**
     * Reads the preferences and view references every other method depends on and wires the quick
     * select button to toggleSelectAll. It also seeds activeFilters with tip=T, the same default
     * that the pickers and clearFilters put back.
     */
    private void initializeComponents() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);

        // User data
        warehouseId = sharedPreferences.getInt("warehouse_id", 0);
        userId = sharedPreferences.getInt("user_id", 0);
        userName = sharedPreferences.getString("user_name", "");
        userSicil = sharedPreferences.getString("user_sicil", "");

        // Views
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_view);
        emptyStateContainer = findViewById(R.id.empty_state_container);
        tvEmptyState = findViewById(R.id.tv_empty_state);
        tvTotalCount = findViewById(R.id.tv_total_count);
        fabStartCount = findViewById(R.id.fab_start_count);
        fabViewSessions = findViewById(R.id.fab_view_sessions);
        chipGroupFilters = findViewById(R.id.chip_group_filters);
        btnQuickSelectAll = findViewById(R.id.btn_quick_select_all);

        // Hızlı seçim butonu
        btnQuickSelectAll.setOnClickListener(v -> toggleSelectAll());

        // Başlangıç filtresi - sadece topla gözleri
        activeFilters.put("tip", "T");
    }

    /**
     * The up arrow enabled here is handled under android.R.id.home in onOptionsItemSelected, where
     * it either leaves the screen or returns to the categories.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Cycle Count");
        }
    }

    /**
     * Switches the shared RecyclerView into category mode: product controls are hidden, the five
     * cards are rebuilt, and their subtitles are filled from whatever filter options are already
     * cached. activeFilters and the loaded items are left as they are.
     */
    private void showFilterCategories() {
        isInCategoryMode = true;
        setupCategoryRecyclerView();

        // The start button, select-all button and filter chip row belong to the product list, so
        // they are hidden here. Later calls bring each back: updateSelectedCount,
        // switchToProductMode and updateFilterChips.
        fabStartCount.setVisibility(View.GONE);
        btnQuickSelectAll.setVisibility(View.GONE);
        chipGroupFilters.setVisibility(View.GONE);
        tvTotalCount.setText("Filtre Seçin");

        // Kategorileri oluştur
        categories.clear();

        // 1. Sınıflandırma Koduna Göre
        categories.add(new FilterCategory(
                "sinif",
                "Sınıflandırma Koduna Göre",
                "Yükleniyor...",
                R.drawable.ic_category,
                R.color.primary,
                "sinif"
        ));

        // 2. Grup Koduna Göre
        categories.add(new FilterCategory(
                "grup",
                "Grup Koduna Göre",
                "Yükleniyor...",
                R.drawable.ic_group,
                R.color.success_green,
                "grup"
        ));

        // 3. Adres Sokağına Göre
        categories.add(new FilterCategory(
                "adres",
                "Adres Sokağına Göre",
                "Yükleniyor...",
                R.drawable.ic_location,
                R.color.warning_orange,
                "adres"
        ));

        // 4. SKU Koduna Göre
        categories.add(new FilterCategory(
                "sku",
                "SKU Koduna Göre",
                "SKU kod(ları) girerek sayım oluşturun",
                R.drawable.ic_barcode,
                R.color.accent,
                "sku"
        ));

        // 5. Tüm Ürünler
        categories.add(new FilterCategory(
                "all",
                "Tüm Ürünleri Görüntüle",
                "Filtre olmadan tüm ürünler",
                R.drawable.ic_list_all,
                R.color.card_stroke,
                "all"
        ));

        // Each entry's type string (sinif, grup, adres, sku or all) is what onCategoryClick
        // switches on. The first three start with loading text that loadCategoryCounts replaces
        // once codes are known; sku and all keep fixed subtitles.
        categoryAdapter = new FilterCategoryAdapter(categories, this::onCategoryClick);
        recyclerView.setAdapter(categoryAdapter);
        loadCategoryCounts();

        // The empty-state view may still be up from an earlier empty product list, so it is hidden
        // and the list shown.
        emptyStateContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing scroll listeners removes the pagination listener that setupRecyclerView adds, so
     * scrolling the category cards never requests a page.
     */
    private void setupCategoryRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.clearOnScrollListeners();
    }

    /**
     * Writes the size of each cached option list into the matching card's subtitle, e.g. 12 loaded
     * group codes give "12 farklı grup". The sinif and grup cards keep their loading text while
     * their list is empty; the adres card is set back to loading text explicitly. It runs both
     * when the cards are built and after loadFilterOptions succeeds, so whichever finishes second
     * shows the counts.
     */
    private void loadCategoryCounts() {
        // Yüklenen listelerden sayıları al ve kategorileri güncelle
        if (!allSiniflandirmaKodlari.isEmpty()) {
            for (FilterCategory category : categories) {
                if (category.getFilterType().equals("sinif")) {
                    category.setSubtitle(allSiniflandirmaKodlari.size() + " farklı sınıflandırma");
                }
            }
        }

        if (!allGrupKodlari.isEmpty()) {
            for (FilterCategory category : categories) {
                if (category.getFilterType().equals("grup")) {
                    category.setSubtitle(allGrupKodlari.size() + " farklı grup");
                }
            }
        }

        // Adres sokakları için
        if (!allAdresSokaklari.isEmpty()) {
            for (FilterCategory category : categories) {
                if (category.getFilterType().equals("adres")) {
                    category.setSubtitle(allAdresSokaklari.size() + " farklı sokak");
                }
            }
        } else {
            // Henüz yüklenmemişse loading göster
            for (FilterCategory category : categories) {
                if (category.getFilterType().equals("adres")) {
                    category.setSubtitle("Yükleniyor...");
                }
            }
        }

        // One notify for the whole list, since any of the three cards may have a new subtitle.
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes a tapped card by its type string. The first four open a picker sheet; only "all"
     * loads products straight away. An unknown type does nothing.
     */
    private void onCategoryClick(FilterCategory category) {
        switch (category.getFilterType()) {
            case "sinif":
                showSiniflandirmaSelection();
                break;
            case "grup":
                showGrupSelection();
                break;
            case "adres":
                showAdresSelection();
                break;
            case "sku":
                showSkuSelection();
                break;
            case "all":
                loadAllProducts();
                break;
        }
    }

    /**
     * Offers the cached classification codes as checkable chips in a bottom sheet. Applying
     * replaces every active filter with tip=T plus the chosen codes, so earlier grup, adres, SKU
     * or range filters are dropped. With no cached codes the sheet has no chips, and apply can
     * only show the warning toast.
     */
    private void showSiniflandirmaSelection() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_quick_filter, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        ChipGroup chipGroup = view.findViewById(R.id.chip_group);
        MaterialButton btnApply = view.findViewById(R.id.btn_apply);

        tvTitle.setText("Sınıflandırma Seçin");

        // Chip'leri oluştur
        for (String siniflandirma : allSiniflandirmaKodlari) {
            // Codes picked last time open already checked, so reopening shows the current
            // selection.
            Chip chip = createFilterChip(siniflandirma, selectedSiniflandirmaKodlari.contains(siniflandirma));
            chipGroup.addView(chip);
        }

        btnApply.setOnClickListener(v -> {
            Set<String> newSelected = new HashSet<>();
            // Every child of this group is a chip built just above, and its text is the code
            // itself. The checked chips' texts are therefore the selection.
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                Chip chip = (Chip) chipGroup.getChildAt(i);
                if (chip.isChecked()) {
                    newSelected.add(chip.getText().toString());
                }
            }

            // An empty pick keeps the sheet open and leaves the filters untouched.
            if (newSelected.isEmpty()) {
                Toast.makeText(this, "Lütfen en az bir sınıflandırma seçin", Toast.LENGTH_SHORT).show();
                return;
            }

            // Filtreleri uygula
            activeFilters.clear();
            activeFilters.put("tip", "T");
            // Codes are sent comma-joined, e.g. A and B become "A,B" or "B,A", since HashSet order
            // is not fixed.
            activeFilters.put("siniflandirma_kodu", TextUtils.join(",", newSelected));
            selectedSiniflandirmaKodlari = newSelected;

            dialog.dismiss();
            // switchToProductMode must run before refreshData. It clears isInCategoryMode, without
            // which loadStockItems returns at once, and it builds the adapter that refreshData
            // notifies.
            switchToProductMode();
            refreshData();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Same flow as the classification picker, over the cached group codes. Chips are pre-checked
     * from selectedGrupKodlari, and applying leaves only tip=T and grup_kodu in activeFilters.
     */
    private void showGrupSelection() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_quick_filter, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        ChipGroup chipGroup = view.findViewById(R.id.chip_group);
        MaterialButton btnApply = view.findViewById(R.id.btn_apply);

        tvTitle.setText("Grup Seçin");

        // Chip'leri oluştur
        for (String grup : allGrupKodlari) {
            Chip chip = createFilterChip(grup, selectedGrupKodlari.contains(grup));
            chipGroup.addView(chip);
        }

        btnApply.setOnClickListener(v -> {
            Set<String> newSelected = new HashSet<>();
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                Chip chip = (Chip) chipGroup.getChildAt(i);
                if (chip.isChecked()) {
                    newSelected.add(chip.getText().toString());
                }
            }

            // Nothing chosen means nothing applied; the sheet stays open.
            if (newSelected.isEmpty()) {
                Toast.makeText(this, "Lütfen en az bir grup seçin", Toast.LENGTH_SHORT).show();
                return;
            }

            // Filtreleri uygula
            activeFilters.clear();
            activeFilters.put("tip", "T");
            activeFilters.put("grup_kodu", TextUtils.join(",", newSelected));
            // The set is replaced, not merged, so the next opening shows exactly these codes
            // checked.
            selectedGrupKodlari = newSelected;

            dialog.dismiss();
            switchToProductMode();
            refreshData();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    // Adres sokağı seçimi
    private void showAdresSelection() {
        // Streets arrive with the filter options. Until that list is filled, the picker is not
        // built at all.
        if (allAdresSokaklari.isEmpty()) {
            Toast.makeText(this, "Adres sokakları yükleniyor, lütfen bekleyin", Toast.LENGTH_SHORT).show();
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_quick_filter, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        ChipGroup chipGroup = view.findViewById(R.id.chip_group);
        MaterialButton btnApply = view.findViewById(R.id.btn_apply);

        tvTitle.setText("Adres Sokağı Seçin");

        // Chip'leri oluştur (sokak isimleri)
        for (String sokak : allAdresSokaklari) {
            Chip chip = createFilterChip(sokak, false); // Başlangıçta hiçbiri seçili değil
            chipGroup.addView(chip);
        }

        btnApply.setOnClickListener(v -> {
            Set<String> selectedSokaklar = new HashSet<>();
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                Chip chip = (Chip) chipGroup.getChildAt(i);
                if (chip.isChecked()) {
                    selectedSokaklar.add(chip.getText().toString());
                }
            }

            if (selectedSokaklar.isEmpty()) {
                Toast.makeText(this, "Lütfen en az bir sokak seçin", Toast.LENGTH_SHORT).show();
                return;
            }

            // Filtreleri uygula - adres filtresi olarak sokak isimlerini gönder
            activeFilters.clear();
            activeFilters.put("tip", "T");

            // Seçilen sokakları comma-separated string olarak gönder
            StringBuilder adresPattern = new StringBuilder();
            // Builds the same comma list TextUtils.join would. The separator is written before
            // every street but the first, so streets X and Y give "X,Y" in set order.
            int count = 0;
            for (String sokak : selectedSokaklar) {
                if (count > 0) {
                    adresPattern.append(",");
                }
                adresPattern.append(sokak);
                count++;
            }
            // The street list goes under the adres key. applyFilters later carries this key over,
            // because the full filter sheet has no street field of its own.
            activeFilters.put("adres", adresPattern.toString());

            dialog.dismiss();
            switchToProductMode();
            refreshData();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Collects SKU codes typed or pasted into a text box, with paste and cancel buttons. Applying
     * sets a sku_kodu filter across both T and P tips and drops every other filter.
     */
    private void showSkuSelection() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_sku_input, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvSubtitle = view.findViewById(R.id.tv_subtitle);
        TextInputEditText etSkuInput = view.findViewById(R.id.et_sku_input);
        MaterialButton btnApply = view.findViewById(R.id.btn_apply);

        tvTitle.setText("SKU Kodlarını Girin");
        tvSubtitle.setText("Her satıra bir SKU kodu girin veya virgülle ayırın");

        // Mevcut filtrelenmişse göster
        if (activeFilters.containsKey("sku_kodu")) {
            // A current SKU filter is shown one code per line, e.g. "A1,B2" becomes two lines, so
            // the user edits the codes already applied.
            String skuCodes = activeFilters.get("sku_kodu");
            String formattedCodes = skuCodes.replace(",", "\n");
            etSkuInput.setText(formattedCodes);
        }

        btnApply.setOnClickListener(v -> {
            // Trimming first means input of only spaces or newlines counts as empty.
            String input = etSkuInput.getText().toString().trim();
            if (input.isEmpty()) {
                Toast.makeText(this, "Lütfen en az bir SKU kodu girin", Toast.LENGTH_SHORT).show();
                return;
            }

            // SKU kodlarını parse et
            String[] lines = input.split("[,\\n\\s]+");
            List<String> skuList = new ArrayList<>();

            // The split treats any run of commas, newlines and whitespace as one separator, so
            // "A1, B2" followed by a newline and C3 gives A1, B2, C3. A leading separator still
            // yields an empty first token, e.g. ",A1" gives an empty string and A1; the empty
            // check drops it.
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    skuList.add(trimmed);
                }
            }

            // Reached when every token was empty, such as input made only of commas.
            if (skuList.isEmpty()) {
                Toast.makeText(this, "Geçerli SKU kodu bulunamadı", Toast.LENGTH_SHORT).show();
                return;
            }

            // Filtreleri uygula
            activeFilters.clear();
            activeFilters.put("tip", "T,P"); // Tüm gözler
            // Codes are stored comma-joined in entry order, duplicates included. tip T,P widens
            // the search to both tips, unlike the other pickers.
            activeFilters.put("sku_kodu", TextUtils.join(",", skuList));

            dialog.dismiss();
            switchToProductMode();
            refreshData();

            // The count is of codes entered, not of items found; results show once the page load
            // completes.
            showSnackbar(skuList.size() + " SKU kodu için arama yapılıyor...", true);
        });

        dialog.setContentView(view);
        dialog.show();

        // Yapıştır butonu
        MaterialButton btnPaste = view.findViewById(R.id.btn_paste);
        // Paste appends the first clipboard item's text on a new line after any existing text, so
        // repeated pastes build up a list instead of replacing it. coerceToText turns a non-text
        // clip into text where it can.
        btnPaste.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                String clipData = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString();
                String currentText = etSkuInput.getText().toString();
                if (!currentText.isEmpty()) {
                    etSkuInput.setText(currentText + "\n" + clipData);
                } else {
                    etSkuInput.setText(clipData);
                }
                Toast.makeText(this, "Yapıştırıldı", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Panoda veri yok", Toast.LENGTH_SHORT).show();
            }
        });

        // İptal butonu
        MaterialButton btnCancel = view.findViewById(R.id.btn_cancel);
        // Cancel only closes the sheet; filters and mode stay as they were.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The "all" card applies just the default tip=T filter and loads the first page.
     */
    private void loadAllProducts() {
        // Sadece topla gözlerini göster (varsayılan)
        activeFilters.clear();
        activeFilters.put("tip", "T");

        switchToProductMode();
        refreshData();
    }

    /**
     * Turns the shared list into the product list. The start button stays hidden until
     * updateSelectedCount finds a selection. This method loads nothing, so callers follow it with
     * refreshData when they want data.
     */
    private void switchToProductMode() {
        isInCategoryMode = false;
        setupRecyclerView();
        fabStartCount.setVisibility(View.GONE);
        btnQuickSelectAll.setVisibility(View.VISIBLE);
        updateFilterChips();
    }

    /**
     * Installs a fresh product adapter over filteredItems, with updateSelectedCount handed to it
     * as a listener. It also adds a scroll listener that fetches the next page near the bottom.
     */
    private void setupRecyclerView() {
        adapter = new StockItemAdapter(filteredItems, this::updateSelectedCount);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);
        // Keeps up to twenty off-screen rows bound, so short scrolls back need no rebinding.
        recyclerView.setItemViewCacheSize(20);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        recyclerView.setItemAnimator(animator);

        // Pagination için scroll listener
        recyclerView.clearOnScrollListeners();
        // Fires on every scroll step, but acts only on downward scrolls in product mode, while no
        // page is in flight and the server reported more pages.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Sadece ürün modundayken pagination yap
                if (!isInCategoryMode && dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null && !isLoading && hasMorePages) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // Loads ahead once five or fewer rows remain below the visible ones. With
                        // 50 items loaded, 8 visible and the first at position 37, 8 + 37 = 45
                        // reaches 50 - 5, so page 2 is requested.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5) {
                            loadMoreData();
                        }
                    }
                }
            }
        });
    }

    /**
     * Both buttons shrink, then after 200 ms extend again before acting, so a press shows as a
     * short collapse. The start button opens the session dialog only if getSelectedItems finds
     * something; the sessions button opens CycleCountSessionsActivity and keeps this screen.
     */
    private void setupFABs() {
        fabStartCount.setOnClickListener(v -> {
            fabStartCount.shrink();

            new Handler().postDelayed(() -> {
                fabStartCount.extend();

                // Selection is read when the delay ends, not at the tap, so a change made within
                // those 200 ms counts.
                List<StockItem> selected = getSelectedItems();
                if (selected.isEmpty()) {
                    showSnackbar("Lütfen en az bir ürün seçin");
                    return;
                }
                showStartCountDialog(selected);
            }, 200);
        });

        fabViewSessions.setOnClickListener(v -> {
            fabViewSessions.shrink();

            new Handler().postDelayed(() -> {
                fabViewSessions.extend();
                Intent intent = new Intent(CycleCountMainActivity.this, CycleCountSessionsActivity.class);
                startActivity(intent);
            }, 200);
        });
    }

    /**
     * Pull-to-refresh reloads from page 1 in product mode. The spinner is stopped by
     * loadStockItems' response or error handler.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(CycleCountMainActivity.this, R.color.primary),
                ContextCompat.getColor(CycleCountMainActivity.this, R.color.accent),
                ContextCompat.getColor(CycleCountMainActivity.this, R.color.success)
        );

        // No request is sent in category mode to end the spinner, so it has to be switched off by
        // hand.
        swipeRefresh.setOnRefreshListener(() -> {
            if (!isInCategoryMode) {
                refreshData();
            } else {
                // Kategori modunda yenilenecek veri yok
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Decides from the loaded items alone. If any is unticked, a server-wide select-all runs; if
     * all are ticked, or none are loaded, the selection is cleared.
     */
    private void toggleSelectAll() {
        // Tüm ürünleri seç/kaldır
        boolean shouldSelect = false;
        for (StockItem item : filteredItems) {
            if (!item.isSelected()) {
                shouldSelect = true;
                break;
            }
        }

        if (shouldSelect) {
            selectAllItems();
        } else {
            deselectAllItems();
        }
    }

    /**
     * Asks the server for every SKU matching activeFilters, across all pages, and stores them in
     * selectedSkuSet. Only loaded items can be ticked now. Later pages are ticked from the set in
     * handleStockItemsResponse, and createSession sends the whole set. A refresh started meanwhile
     * cancels this request through its tag.
     */
    private void selectAllItems() {
        // Tüm filtrelenmiş SKU'ları al
        showLoading(true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "get_filtered_skus");
            requestData.put("warehouse_id", warehouseId);
            // Filters go in as one nested JSON object, e.g. {"tip":"T","grup_kodu":"A,B"}, the
            // same shape the page request uses.
            if (!activeFilters.isEmpty()) {
                requestData.put("filters", new JSONObject(activeFilters));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, API_URL, requestData,
                response -> {
                    try {
                        // A false success flag only hides the progress bar; no message is shown
                        // and the selection is unchanged.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray skuListArray = data.getJSONArray("sku_list");
                            int totalSkus = data.getInt("total");

                            // SKU'ları set'e ekle
                            selectedSkuSet.clear();
                            // The set is replaced rather than merged, so it mirrors exactly the
                            // server's answer for the current filters.
                            for (int i = 0; i < skuListArray.length(); i++) {
                                selectedSkuSet.add(skuListArray.getString(i));
                            }

                            // UI'ı güncelle - sadece görünen itemları işaretle
                            for (StockItem item : filteredItems) {
                                // Loaded items missing from the returned list get false, so a
                                // leftover tick cannot survive a select-all.
                                item.setSelected(selectedSkuSet.contains(item.getSkuKodu()));
                            }
                            adapter.notifyDataSetChanged();
                            updateSelectedCount();

                            // The number shown is the server's total field, which can exceed the
                            // rows loaded so far.
                            showSnackbar(totalSkus + " ürün seçildi", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSnackbar("Hata oluştu");
                    }
                    showLoading(false);
                },
                error -> {
                    showSnackbar("Seçim yapılamadı");
                    showLoading(false);
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Clears both selection stores, the SKU set and each loaded item's flag, so neither can count
     * a leftover selection.
     */
    private void deselectAllItems() {
        selectedSkuSet.clear();
        for (StockItem item : filteredItems) {
            item.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        updateSelectedCount();
        showSnackbar("Seçim temizlendi");
    }

    /**
     * Fetches the group codes, classification codes and address streets for the warehouse,
     * replacing each cached list in that order. A missing array stops parsing at that point: lists
     * handled earlier are already replaced, later ones keep their old content, and the category
     * subtitles are not refreshed. The request is untagged, so refreshData does not cancel it.
     */
    private void loadFilterOptions() {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "get_filter_options");
            requestData.put("warehouse_id", warehouseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, API_URL, requestData,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // Grup kodlarını al
                            JSONArray grupArray = data.getJSONArray("grup_kodlari");
                            allGrupKodlari.clear();
                            for (int i = 0; i < grupArray.length(); i++) {
                                allGrupKodlari.add(grupArray.getString(i));
                            }

                            // Sınıflandırma kodlarını al
                            JSONArray siniflandirmaArray = data.getJSONArray("siniflandirma_kodlari");
                            allSiniflandirmaKodlari.clear();
                            for (int i = 0; i < siniflandirmaArray.length(); i++) {
                                allSiniflandirmaKodlari.add(siniflandirmaArray.getString(i));
                            }

                            // Adres sokaklarını al
                            JSONArray adresSokaklariArray = data.getJSONArray("adres_sokaklari");
                            allAdresSokaklari.clear();
                            for (int i = 0; i < adresSokaklariArray.length(); i++) {
                                allAdresSokaklari.add(adresSokaklariArray.getString(i));
                            }

                            Log.d(TAG, "Loaded " + allAdresSokaklari.size() + " address streets");

                            // Kategori sayılarını güncelle
                            loadCategoryCounts();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Filter options parse error: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e(TAG, "Filter options error: " + error.toString());
                    // Network failures show a snackbar; the HTTP status, when there is one, goes
                    // only to the log.
                    showSnackbar("Filtre seçenekleri yüklenemedi");
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Response code: " + error.networkResponse.statusCode);
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * Starts the current filter over from page 1. Selection, page counter, both lists and the
     * adapter are reset before the first page is requested.
     */
    private void refreshData() {
        // A new filter means a new item set, so SKUs chosen for the previous one are dropped.
        selectedSkuSet.clear();
        // A page load or select-all still on its way belongs to the earlier list: it is dropped.
        requestQueue.cancelAll(TAG);
        // Volley delivers no callback for a cancelled request, so the flag its handler would have
        // cleared is cleared here. Otherwise loadStockItems would keep returning early.
        isLoading = false;
        currentPage = 1;
        allItems.clear();
        filteredItems.clear();
        // The adapter is told at once, so it never draws rows for lists that are now empty.
        adapter.notifyDataSetChanged();
        // Paging is allowed again for the new filter; the first page's response sets the real
        // value.
        hasMorePages = true;
        loadStockItems();
    }

    /**
     * Advances the page only when the server reported another page and nothing is loading.
     */
    private void loadMoreData() {
        if (hasMorePages && !isLoading) {
            currentPage++;
            loadStockItems();
        }
    }

    /**
     * Posts one page request for currentPage with activeFilters and the sort fields; the response
     * either replaces the list (page 1) or appends to it. Calls made in category mode, or while a
     * page is in flight, are ignored.
     */
    private void loadStockItems() {
        if (isLoading || isInCategoryMode) {
            return; // Kategori modundayken yükleme yapma
        }

        // Set before the request goes out, so scroll events in the meantime cannot start a second
        // page.
        isLoading = true;
        showLoading(true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "get_stock_items");
            requestData.put("warehouse_id", warehouseId);
            requestData.put("page", currentPage);
            // Page size is 50. hasMorePages comes from the server's total_pages, not from this
            // number.
            requestData.put("limit", 50);
            requestData.put("sort_by", sortBy);
            requestData.put("sort_order", sortOrder);

            // With empty filters, the filters key is left out of the body entirely.
            if (!activeFilters.isEmpty()) {
                requestData.put("filters", new JSONObject(activeFilters));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, API_URL, requestData,
                response -> {
                    // Both handlers clear isLoading and stop both progress indicators, so the next
                    // page or pull can start whatever the outcome.
                    handleStockItemsResponse(response);
                    isLoading = false;
                    showLoading(false);
                    swipeRefresh.setRefreshing(false);
                },
                error -> {
                    handleError("Veriler yüklenemedi", error);
                    isLoading = false;
                    showLoading(false);
                    swipeRefresh.setRefreshing(false);
                }
        );

        // Allows 30 seconds for one attempt with no retries. The backoff multiplier has no effect
        // when nothing is retried.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Applies one page of results: page 1 replaces both lists and later pages append, and either
     * way items whose SKU is in selectedSkuSet come in ticked. It then updates the total and the
     * empty state. A missing field raises JSONException and only a snackbar is shown; the lists
     * stay as they were.
     */
    private void handleStockItemsResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                JSONArray items = data.getJSONArray("items");
                JSONObject pagination = data.getJSONObject("pagination");

                int totalPages = pagination.getInt("total_pages");
                totalRecordsInFilter = pagination.getInt("total");
                // With total_pages 3, pages 1 and 2 leave paging open and page 3 closes it. A
                // total of 0 pages closes it after page 1.
                hasMorePages = currentPage < totalPages;

                List<StockItem> newItems = parseStockItems(items);

                // Clearing again here keeps page 1 a full replacement, whatever the lists held
                // before.
                if (currentPage == 1) {
                    allItems.clear();
                    filteredItems.clear();
                    allItems.addAll(newItems);
                    filteredItems.addAll(newItems);

                    // After a select-all the ticks come from the set; otherwise the parsed items
                    // keep the selected state they were built with.
                    if (!selectedSkuSet.isEmpty()) {
                        for (StockItem item : filteredItems) {
                            item.setSelected(selectedSkuSet.contains(item.getSkuKodu()));
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // The old size is the insert position: with 50 rows loaded and 50 new ones,
                    // rows 50 to 99 are reported, so the animator adds just those.
                    int startPosition = filteredItems.size();
                    allItems.addAll(newItems);
                    filteredItems.addAll(newItems);

                    if (!selectedSkuSet.isEmpty()) {
                        // Only the appended range is ticked from the set; earlier rows keep any
                        // change the user made since.
                        for (int i = startPosition; i < filteredItems.size(); i++) {
                            StockItem item = filteredItems.get(i);
                            item.setSelected(selectedSkuSet.contains(item.getSkuKodu()));
                        }
                    }

                    adapter.notifyItemRangeInserted(startPosition, newItems.size());
                }

                updateTotalCount();
                updateEmptyState();

            } else {
                // A false success flag shows the server's message, or a generic one if it sent
                // none.
                showSnackbar(response.optString("message", "Hata oluştu"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar("Veri işleme hatası");
        }
    }

    /**
     * Maps each JSON object to a StockItem field by field. Missing strings become empty strings
     * and missing numbers become 0, so a sparse row still loads; a non-object array entry throws.
     */
    private List<StockItem> parseStockItems(JSONArray itemsArray) throws JSONException {
        List<StockItem> items = new ArrayList<>();
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject obj = itemsArray.getJSONObject(i);
            StockItem item = new StockItem();

            item.setSkuKodu(obj.optString("sku_kodu"));
            item.setSkuTanimi(obj.optString("sku_tanimi"));
            item.setSiniflandirmaKodu(obj.optString("siniflandirma_kodu"));
            item.setGrupKodu(obj.optString("grup_kodu"));
            item.setAdres(obj.optString("adres"));
            item.setTip(obj.optString("tip"));
            // miktar and miktar_2 fall back to 0 when absent or not numeric.
            item.setMiktar(obj.optDouble("miktar", 0));
            item.setBirim(obj.optString("birim"));
            item.setMiktar2(obj.optDouble("miktar_2", 0));
            item.setBirim2(obj.optString("birim_2"));
            item.setSkt(obj.optString("skt"));
            item.setGirisTarihi(obj.optString("giris_tarihi"));

            items.add(item);
        }
        return items;
    }

    /**
     * Shows the full filter sheet prefilled from current state: tip checkboxes from activeFilters,
     * group and classification chips from the remembered sets, and the four range fields from
     * their keys. Apply is handled by a FilterApplyClickListener given all the views and the
     * dialog. Clear resets everything and returns to the categories.
     */
    private void showFilterDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.dialog_cycle_count_filter, null);

        CheckBox cbToplama = view.findViewById(R.id.cb_toplama_gozleri);
        CheckBox cbStok = view.findViewById(R.id.cb_stok_gozleri);
        ChipGroup chipGroupGrup = view.findViewById(R.id.chip_group_grup_kodu);
        ChipGroup chipGroupSinif = view.findViewById(R.id.chip_group_siniflandirma);
        TextInputEditText etAdresMin = view.findViewById(R.id.et_adres_min);
        TextInputEditText etAdresMax = view.findViewById(R.id.et_adres_max);
        TextInputEditText etMiktarMin = view.findViewById(R.id.et_miktar_min);
        TextInputEditText etMiktarMax = view.findViewById(R.id.et_miktar_max);
        MaterialButton btnApply = view.findViewById(R.id.btn_apply_filter);
        MaterialButton btnClear = view.findViewById(R.id.btn_clear_filter);

        // Gözler
        if (activeFilters.containsKey("tip")) {
            // The tip value is read by substring, so "T,P" ticks both boxes and "T" only the
            // first.
            String tip = activeFilters.get("tip");
            cbToplama.setChecked(tip.contains("T"));
            cbStok.setChecked(tip.contains("P"));
        } else {
            // Without a tip key the sheet assumes the default, T alone.
            cbToplama.setChecked(true);
            cbStok.setChecked(false);
        }

        // Grup kodlarını chip olarak ekle
        chipGroupGrup.removeAllViews();
        // Chips are rebuilt from the cached codes on every opening, so codes loaded since the last
        // opening appear.
        for (String grup : allGrupKodlari) {
            Chip chip = createFilterChip(grup, selectedGrupKodlari.contains(grup));
            chipGroupGrup.addView(chip);
        }

        // Sınıflandırma kodlarını chip olarak ekle
        chipGroupSinif.removeAllViews();
        for (String sinif : allSiniflandirmaKodlari) {
            Chip chip = createFilterChip(sinif, selectedSiniflandirmaKodlari.contains(sinif));
            chipGroupSinif.addView(chip);
        }

        // Değer aralıkları
        if (activeFilters.containsKey("adres_min")) {
            // Range fields show the raw strings last applied. Nothing is parsed or range-checked,
            // either here or on apply.
            etAdresMin.setText(activeFilters.get("adres_min"));
        }
        if (activeFilters.containsKey("adres_max")) {
            etAdresMax.setText(activeFilters.get("adres_max"));
        }
        if (activeFilters.containsKey("miktar_min")) {
            etMiktarMin.setText(activeFilters.get("miktar_min"));
        }
        if (activeFilters.containsKey("miktar_max")) {
            etMiktarMax.setText(activeFilters.get("miktar_max"));
        }

        btnApply.setOnClickListener(new FilterApplyClickListener(this, cbToplama, cbStok, chipGroupGrup, chipGroupSinif,
                etAdresMin, etAdresMax, etMiktarMin, etMiktarMax, dialog));

        // Clear also leaves product mode, because clearFilters shows the categories.
        btnClear.setOnClickListener(v -> {
            clearFilters();
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Applies the sheet's current values, which also reloads the list, then closes the sheet.
     */
    void onFilterApplyClick(CheckBox cbToplama, CheckBox cbStok,
                              ChipGroup chipGroupGrup, ChipGroup chipGroupSinif,
                              TextInputEditText etAdresMin, TextInputEditText etAdresMax,
                              TextInputEditText etMiktarMin, TextInputEditText etMiktarMax,
                              BottomSheetDialog dialog, View v) {
        applyFilters(cbToplama, cbStok, chipGroupGrup, chipGroupSinif,
                etAdresMin, etAdresMax, etMiktarMin, etMiktarMax);
        dialog.dismiss();
    }

    /**
     * Rebuilds activeFilters from the sheet's views, keeping only the adres street list from
     * before; a sku_kodu filter is not carried over. It then makes sure product mode is on and
     * reloads from page 1.
     */
    private void applyFilters(CheckBox cbToplama, CheckBox cbStok,
                              ChipGroup chipGroupGrup, ChipGroup chipGroupSinif,
                              TextInputEditText etAdresMin, TextInputEditText etAdresMax,
                              TextInputEditText etMiktarMin, TextInputEditText etMiktarMax) {
        // Önceki adres değerini sakla (sokak seçiminden gelen)
        String previousAdres = activeFilters.get("adres");

        // Everything is rebuilt from the views, so the remembered sets are cleared too and
        // refilled from the checked chips below.
        activeFilters.clear();

        // Set'leri temizle
        selectedGrupKodlari.clear();
        selectedSiniflandirmaKodlari.clear();

        // Gözler
        boolean toplama = cbToplama.isChecked();
        boolean stok = cbStok.isChecked();

        // Both boxes give "T,P"; one box gives "T" or "P". With neither ticked the tip key is left
        // out, so the request carries no tip filter at all.
        if (toplama && stok) {
            activeFilters.put("tip", "T,P");
        } else if (toplama) {
            activeFilters.put("tip", "T");
        } else if (stok) {
            activeFilters.put("tip", "P");
        }

        // Grup kodları
        for (int i = 0; i < chipGroupGrup.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupGrup.getChildAt(i);
            if (chip.isChecked()) {
                selectedGrupKodlari.add(chip.getText().toString());
            }
        }
        // Keys are added only when something was chosen; no checked group chip means no grup_kodu
        // key.
        if (!selectedGrupKodlari.isEmpty()) {
            activeFilters.put("grup_kodu", TextUtils.join(",", selectedGrupKodlari));
        }

        // Sınıflandırma kodları
        for (int i = 0; i < chipGroupSinif.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupSinif.getChildAt(i);
            if (chip.isChecked()) {
                selectedSiniflandirmaKodlari.add(chip.getText().toString());
            }
        }
        if (!selectedSiniflandirmaKodlari.isEmpty()) {
            activeFilters.put("siniflandirma_kodu", TextUtils.join(",", selectedSiniflandirmaKodlari));
        }

        // Önceki adres değerini geri ekle (sokak seçiminden geldiyse)
        if (previousAdres != null && !previousAdres.isEmpty()) {
            // Streets come only from the street picker. This sheet has no field for them, so the
            // saved value is put back unchanged.
            activeFilters.put("adres", previousAdres);
        }

        // Değer aralıkları
        String adresMin = etAdresMin.getText().toString().trim();
        // Each range bound is stored, as the typed string, only when its trimmed text is not
        // empty.
        if (!adresMin.isEmpty()) {
            activeFilters.put("adres_min", adresMin);
        }

        String adresMax = etAdresMax.getText().toString().trim();
        if (!adresMax.isEmpty()) {
            activeFilters.put("adres_max", adresMax);
        }

        String miktarMin = etMiktarMin.getText().toString().trim();
        if (!miktarMin.isEmpty()) {
            activeFilters.put("miktar_min", miktarMin);
        }

        String miktarMax = etMiktarMax.getText().toString().trim();
        if (!miktarMax.isEmpty()) {
            activeFilters.put("miktar_max", miktarMax);
        }

        // Eğer kategori modundaysak ürün moduna geç
        if (isInCategoryMode) {
            // Covers applying while the category list is up, since loadStockItems skips requests
            // in category mode.
            switchToProductMode();
        }

        // Chips are redrawn before the reload, so they show the new filters at once.
        updateFilterChips();
        refreshData();
    }

    /**
     * Lets the user pick a sort field and then a direction. Each direction button applies the
     * field and, in product mode, reloads from page 1.
     */
    private void showSortDialog() {
        String[] sortOptions = {"SKU Kodu", "SKU Tanımı", "Grup Kodu", "Adres", "Miktar"};
        String[] sortValues = {"sku_kodu", "sku_tanimi", "grup_kodu", "adres", "miktar"};

        int selectedIndex = 0;
        // Preselects the row matching sortBy; an unknown value falls back to the first row, SKU
        // Kodu.
        for (int i = 0; i < sortValues.length; i++) {
            if (sortValues[i].equals(sortBy)) {
                selectedIndex = i;
                break;
            }
        }

        // The picked field is kept here and applied only by the two sort buttons, not by İptal.
        int[] picked = {selectedIndex};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Sıralama")
                .setSingleChoiceItems(sortOptions, selectedIndex, (dialog, which) -> {
                    picked[0] = which;
                })
                .setPositiveButton("Artan (A-Z)", (dialog, which) -> {
                    // sortOptions and sortValues are parallel arrays, so the picked row index maps
                    // straight to the field sent; row 3, Adres, sends adres.
                    sortBy = sortValues[picked[0]];
                    sortOrder = "ASC";
                    if (!isInCategoryMode) {
                        refreshData();
                    }
                })
                .setNegativeButton("Azalan (Z-A)", (dialog, which) -> {
                    sortBy = sortValues[picked[0]];
                    sortOrder = "DESC";
                    if (!isInCategoryMode) {
                        refreshData();
                    }
                })
                .setNeutralButton("İptal", null)
                .show();
    }

    /**
     * Returns to the defaults: only tip=T, no remembered chip picks and sorting by sku_kodu
     * ascending. Then the categories are shown.
     */
    private void clearFilters() {
        activeFilters.clear();
        selectedGrupKodlari.clear();
        selectedSiniflandirmaKodlari.clear();
        sortBy = "sku_kodu";
        sortOrder = "ASC";

        // Başlangıç filtresini koru
        activeFilters.put("tip", "T");

        // Kategorilere dön
        showFilterCategories();
        // With only the tip key left, this hides the chip row.
        updateFilterChips();
        showSnackbar("Filtreler temizlendi");
    }

    /**
     * Draws one removable chip per active filter except tip, and hides the row when nothing
     * besides tip is set. Closing a chip removes that one key, along with its remembered chip set
     * where there is one, and reloads in product mode.
     */
    private void updateFilterChips() {
        chipGroupFilters.removeAllViews();

        // Eğer sadece varsayılan tip filtresi varsa chip'leri gizle
        if (activeFilters.isEmpty() || (activeFilters.size() == 1 && activeFilters.containsKey("tip"))) {
            chipGroupFilters.setVisibility(View.GONE);
            return;
        }

        chipGroupFilters.setVisibility(View.VISIBLE);

        // Chip order follows the HashMap's iteration order, not the order in which filters were
        // added.
        for (Map.Entry<String, String> entry : activeFilters.entrySet()) {
            // Varsayılan tip filtresini gösterme
            if (entry.getKey().equals("tip")) continue;

            Chip chip = new Chip(this);
            chip.setText(formatFilterLabel(entry.getKey(), entry.getValue()));
            chip.setCloseIconVisible(true);

            // Stil
            chip.setChipBackgroundColor(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.primary)));
            chip.setTextColor(ContextCompat.getColor(this, R.color.white));
            chip.setCloseIconTint(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.white)));
            chip.setChipCornerRadius(getResources().getDimension(R.dimen.chip_corner_radius));
            chip.setChipMinHeight(getResources().getDimension(R.dimen.chip_min_height));
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
            chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            // Kapatma animasyonu
            chip.setOnCloseIconClickListener(v -> {
                // The key is removed only after the 200 ms shrink finishes, so the chip vanishes
                // before the row is rebuilt and the list reloads.
                chip.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            // The closure holds the entry from the loop pass that built this chip,
                            // so the matching key is removed.
                            activeFilters.remove(entry.getKey());
                            if (entry.getKey().equals("grup_kodu")) selectedGrupKodlari.clear();
                            if (entry.getKey().equals("siniflandirma_kodu")) selectedSiniflandirmaKodlari.clear();
                            updateFilterChips();
                            if (!isInCategoryMode) {
                                refreshData();
                            }
                        })
                        .start();
            });

            // Giriş animasyonu
            chip.setScaleX(0f);
            chip.setScaleY(0f);
            chip.setAlpha(0f);
            // Each new chip starts at zero scale and fully transparent, then grows in over 300 ms.
            chip.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();

            chipGroupFilters.addView(chip);
        }
    }

    /**
     * Turns a filter key and value into chip text; an unknown key shows as "key: value".
     */
    private String formatFilterLabel(String key, String value) {
        switch (key) {
            case "grup_kodu":
                return "Grup: " + value;
            case "siniflandirma_kodu":
                return "Sınıf: " + value;
            case "adres":
                return "Sokak: " + value;
            case "adres_min":
                return "Adres ≥ " + value;
            case "adres_max":
                return "Adres ≤ " + value;
            case "miktar_min":
                return "Miktar ≥ " + value;
            case "miktar_max":
                return "Miktar ≤ " + value;
            case "sku_kodu":
                // SKU lists are shown as a count rather than the codes: "A1,B2,C3" gives "SKU: 3
                // adet".
                String[] skuCodes = value.split(",");
                return "SKU: " + skuCodes.length + " adet";
            default:
                return key + ": " + value;
        }
    }

    /**
     * Asks for a session name and passes it, with the chosen items, to createSession. An empty
     * name shows a snackbar and creates nothing.
     */
    private void showStartCountDialog(List<StockItem> selectedItems) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_start_count, null);
        TextInputEditText etSessionName = dialogView.findViewById(R.id.et_session_name);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Sayım Başlat")
                .setView(dialogView)
                .setPositiveButton("Başlat", (dialog, which) -> {
                    String sessionName = etSessionName.getText().toString().trim();

                    if (sessionName.isEmpty()) {
                        showSnackbar("Sayım adı gerekli");
                        return;
                    }

                    createSession(sessionName, selectedItems);
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    /**
     * Posts create_session with the name, warehouse and user fields, the whole of activeFilters as
     * filter_criteria, and a SKU list. When selectedSkuSet is filled after a select-all, the set
     * is sent whole, including SKUs on pages never loaded; otherwise the SKUs of the passed items
     * are sent. The request is untagged, so a refresh does not cancel it.
     */
    private void createSession(String sessionName, List<StockItem> selectedItems) {
        showLoading(true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "create_session");
            requestData.put("session_name", sessionName);
            requestData.put("warehouse_id", warehouseId);
            requestData.put("user_id", userId);
            requestData.put("user_name", userName);
            requestData.put("user_sicil", userSicil);
            // filter_criteria is always included, as an empty object when no filters are set.
            requestData.put("filter_criteria", new JSONObject(activeFilters));

            JSONArray selectedItemsArray = new JSONArray();
            if (!selectedSkuSet.isEmpty()) {
                for (String sku : selectedSkuSet) {
                    selectedItemsArray.put(sku);
                }
            } else {
                for (StockItem item : selectedItems) {
                    selectedItemsArray.put(item.getSkuKodu());
                }
            }
            requestData.put("selected_items", selectedItemsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, API_URL, requestData,
                response -> {
                    handleCreateSessionResponse(response);
                    showLoading(false);
                },
                error -> {
                    handleError("Sayım oluşturulamadı", error);
                    showLoading(false);
                }
        );

        requestQueue.add(request);
    }

    /**
     * Both success and message must be present; if either is missing, the generic error snackbar
     * appears. On success the new session opens in CycleCountDetailActivity with its id, the
     * server's session name and status aktif, and this screen finishes.
     */
    private void handleCreateSessionResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
                JSONObject data = response.getJSONObject("data");
                int sessionId = data.getInt("session_id");

                showSnackbar(message, true);

                Intent intent = new Intent(this, CycleCountDetailActivity.class);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("session_name", data.getString("session_name"));
                intent.putExtra("status", "aktif");
                startActivity(intent);

                // Finishing removes this screen, so going back from the session does not return to
                // the selection list.
                finish();
            } else {
                showSnackbar(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar("Hata oluştu");
        }
    }

    /**
     * Returns the loaded items that count as selected: members of selectedSkuSet when the set is
     * filled, otherwise items whose own flag is set. In the first case SKUs not yet loaded are
     * absent, so the result can be shorter than the set.
     */
    private List<StockItem> getSelectedItems() {
        if (!selectedSkuSet.isEmpty()) {
            List<StockItem> result = new ArrayList<>();
            for (StockItem item : filteredItems) {
                if (selectedSkuSet.contains(item.getSkuKodu())) {
                    result.add(item);
                }
            }
            return result;
        }

        List<StockItem> selected = new ArrayList<>();
        for (StockItem item : filteredItems) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Recounts the selection after a tick change, then shows or hides the start button and
     * switches the quick select label. The count is the set size after a select-all, otherwise the
     * number of ticked loaded items.
     */
    private void updateSelectedCount() {
        int count = 0;
        // Unticking a loaded item drops its SKU from the set, while unloaded SKUs stay. After a
        // select-all of 120, unticking 2 loaded items leaves a count of 118.
        for (StockItem item : filteredItems) {
            if (!item.isSelected()) selectedSkuSet.remove(item.getSkuKodu());
        }

        if (!selectedSkuSet.isEmpty()) {
            count = selectedSkuSet.size();
        } else {
            count = getSelectedItems().size();
        }

        // Sayım başlat butonunu göster/gizle
        if (count > 0) {
            // The fade-in starts only when the button is not yet visible, so repeated ticks do not
            // restart it.
            if (fabStartCount.getVisibility() != View.VISIBLE) {
                fabStartCount.setVisibility(View.VISIBLE);
                fabStartCount.setAlpha(0f);
                fabStartCount.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        } else {
            // The button becomes GONE only after its 200 ms fade ends.
            if (fabStartCount.getVisibility() == View.VISIBLE) {
                fabStartCount.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> fabStartCount.setVisibility(View.GONE))
                        .start();
            }
        }

        // Hızlı seçim butonunu güncelle
        if (!selectedSkuSet.isEmpty() || (count == filteredItems.size() && count > 0)) {
            // The label offers clearing when a select-all set exists or every loaded item is
            // ticked. With nothing loaded, count is 0 and it offers selecting.
            btnQuickSelectAll.setText("Seçimi Temizle");
            btnQuickSelectAll.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_close));
        } else {
            btnQuickSelectAll.setText("Tümünü Seç");
            btnQuickSelectAll.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_check_all));
        }
    }

    /**
     * Shows the server's total for the filter, grouped the Turkish way, so 12345 appears as
     * 12.345.
     */
    private void updateTotalCount() {
        if (isInCategoryMode) {
            tvTotalCount.setText("Filtre Seçin");
        } else {
            NumberFormat nf = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
            tvTotalCount.setText(nf.format(totalRecordsInFilter));
        }
    }

    /**
     * The empty view replaces the list only in product mode; the category cards are never treated
     * as empty.
     */
    private void updateEmptyState() {
        if (filteredItems.isEmpty() && !isInCategoryMode) {
            emptyStateContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyStateContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One progress bar serves page loads, select-all and session creation, and whichever of these
     * finishes first hides it.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSnackbar(String message) {
        showSnackbar(message, false);
    }

    /**
     * Success messages get the success tint; others keep the default background. Text is white
     * either way.
     */
    private void showSnackbar(String message, boolean isSuccess) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);

        if (isSuccess) {
            snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.success));
        }
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * Logs the message with the Volley error, and shows only the message to the user.
     */
    private void handleError(String message, VolleyError error) {
        Log.e(TAG, "Error: " + message, error);
        showSnackbar(message);
    }

    /**
     * Builds a checkable chip with a check icon and colour selectors. An unchecked chip gets a 2
     * dp divider border and 2 dp elevation; a checked one gets no border and 4 dp. Its listener
     * keeps border, elevation and a 1.05 scale in step whenever the check changes.
     */
    private Chip createFilterChip(String text, boolean isChecked) {
        Chip chip = new Chip(this);
        chip.setText(text);
        chip.setCheckable(true);
        chip.setChecked(isChecked);

        // Chip özellikleri
        chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, R.color.chip_background_selector));
        chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text_color_bold));
        chip.setCheckedIconVisible(true);
        chip.setCheckedIcon(ContextCompat.getDrawable(this, R.drawable.ic_check_chip));
        chip.setCheckedIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.white)));

        // Boyut ayarları
        chip.setChipMinHeight(getResources().getDimension(R.dimen.chip_min_height));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
        chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // Padding
        chip.setChipStartPadding(dpToPx(12));
        chip.setChipEndPadding(dpToPx(12));
        chip.setTextStartPadding(dpToPx(8));
        chip.setTextEndPadding(dpToPx(8));

        // Border ve shadow
        if (!isChecked) {
            chip.setChipStrokeWidth(dpToPx(2));
            chip.setChipStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.divider)));
        } else {
            chip.setChipStrokeWidth(0);
        }

        // Ambient shadow için elevation
        chip.setElevation(dpToPx(isChecked ? 4 : 2));

        // Köşe yuvarlaklığı
        chip.setChipCornerRadius(getResources().getDimension(R.dimen.chip_corner_radius));

        // Ripple effect
        chip.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary_light)));

        // Seçim animasyonu
        chip.setOnCheckedChangeListener((buttonView, checked) -> {
            chip.animate()
                    .scaleX(checked ? 1.05f : 1f)
                    .scaleY(checked ? 1.05f : 1f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();

            // Shadow animasyonu
            chip.setElevation(dpToPx(checked ? 4 : 2));

            // Border güncelleme
            if (checked) {
                chip.setChipStrokeWidth(0);
            } else {
                chip.setChipStrokeWidth(dpToPx(2));
                chip.setChipStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.divider)));
            }
        });

        return chip;
    }

    /**
     * Converts dp to pixels using the screen density, so 12 dp is 36 px at a density of 3.0.
     */
    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cycle_count_menu, menu);
        return true;
    }

    /**
     * Most actions depend on the mode: sort, select all and deselect all do nothing in category
     * mode, and home either leaves or goes back to the categories. Every handled item returns
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Kategori modundaysa activity'yi kapat, değilse kategorilere dön
            if (isInCategoryMode) {
                finish();
            } else {
                showFilterCategories();
            }
            return true;
        } else if (id == R.id.action_filter) {
            // From the categories, the filter action first switches to product mode with only
            // tip=T. Nothing is loaded until the sheet is applied, and the sheet opens 100 ms
            // later.
            if (isInCategoryMode) {
                // Kategori modundaysa önce ürün moduna geç
                activeFilters.clear();
                activeFilters.put("tip", "T"); // Varsayılan filtre
                switchToProductMode();
                // Sonra filtreleme dialogunu göster
                new Handler().postDelayed(() -> showFilterDialog(), 100);
            } else {
                showFilterDialog();
            }
            return true;
        } else if (id == R.id.action_sort) {
            if (!isInCategoryMode) {
                showSortDialog();
            }
            return true;
        } else if (id == R.id.action_clear_filters) {
            clearFilters();
            return true;
        } else if (id == R.id.action_select_all) {
            if (!isInCategoryMode) {
                selectAllItems();
            }
            return true;
        } else if (id == R.id.action_deselect_all) {
            if (!isInCategoryMode) {
                deselectAllItems();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels every queued or running request, tagged or not, and stops the queue, so no response
     * handler touches this activity's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }

}
