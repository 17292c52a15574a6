/*
 * Keeps an on-device SQLite cache of barcode records plus two side tables, recent searches and
 * favorites, that point at cache rows only by barcode text. Records come in through
 * cacheItemsBatch, which splits the list into chunks and upserts each chunk in its own transaction
 * by the unique barcode. Every read path filters out rows whose is_deleted flag is 1, then builds
 * items through cursorToBarcodeItem, which also asks the favorites table about each row. Text
 * searches upper-case the query with upperForLike and pick a prefix-only query for short input or
 * a ranked contains query for longer input. Schema creation and upgrades share the index helper,
 * and every index statement there is idempotent.
 */
package com.ralrefen.dincerstok;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android calls onConfigure, then onCreate or onUpgrade, the first time a database handle is
 * opened. The public methods here open their own readable or writable handle, so none of them
 * needs a setup call first.
 */
public class BarcodeDatabase extends SQLiteOpenHelper {

    private static final String TAG = "BarcodeDatabase";
    private static final String DATABASE_NAME = "barcode_cache.db";
    /**
     * Raising this number makes the next open call onUpgrade with the old number. Fresh installs
     * skip onUpgrade and get the full schema from onCreate.
     */
    private static final int DATABASE_VERSION = 6;

    // Ana cache tablosu
    private static final String TABLE_BARCODE_CACHE = "barcode_cache";

    // Son arama geçmişi tablosu
    private static final String TABLE_RECENT_SEARCHES = "recent_searches";

    // Favoriler tablosu
    private static final String TABLE_FAVORITES = "favorites";

    // Barcode Cache sütunları
    private static final String COLUMN_ID = "id"; // Local ID
    /**
     * Holds the id that callers set on BarcodeItem. The local autoincrement id is never read back
     * into an item.
     */
    private static final String COLUMN_SERVER_ID = "server_id";
    /**
     * Declared UNIQUE, so this column is the conflict key for INSERT OR REPLACE and the join key
     * for the recent searches and favorites tables.
     */
    private static final String COLUMN_BARKOD = "barkod";
    private static final String COLUMN_SKU_KODU = "sku_kodu";
    private static final String COLUMN_SKU_TANIMI = "sku_tanimi";
    private static final String COLUMN_BIRIM = "birim";
    private static final String COLUMN_RAF_OMRU = "raf_omru";
    private static final String COLUMN_SAKINCALI_SEVK = "sakincali_sevk_suresi";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_SINIFLANDIRMA_KODU = "siniflandirma_kodu";
    private static final String COLUMN_GRUP_KODU = "grup_kodu";
    private static final String COLUMN_KUCUK_BIRIM = "kucuk_birim";
    private static final String COLUMN_BUYUK_BIRIM = "buyuk_birim";
    private static final String COLUMN_SIM = "sim";
    private static final String COLUMN_NET_AGIRLIK = "net_agirlik";
    private static final String COLUMN_BRUT_AGIRLIK = "brut_agirlik";
    private static final String COLUMN_EN = "en";
    private static final String COLUMN_BOY = "boy";
    private static final String COLUMN_YUKSEKLIK = "yukseklik";
    private static final String COLUMN_DESI = "desi";
    private static final String COLUMN_GIRISTE_SKT = "giriste_skt_knt_suresi";
    private static final String COLUMN_GIRIS_TARIHI = "giris_tarihi";
    private static final String COLUMN_STORAGE_TYPE = "storage_type";
    private static final String COLUMN_SAP_ITEM_CODE = "sap_item_code";
    /**
     * Stored and read back as opaque text. No method here compares or computes it.
     */
    private static final String COLUMN_DATA_HASH = "data_hash";

    // Silinme ve zaman sütunları
    private static final String COLUMN_IS_DELETED = "is_deleted";
    /**
     * Filled only by the column default, in epoch seconds. Because processChunk leaves it out of
     * its column list and REPLACE writes a new row, it gets the time of the latest upsert.
     */
    private static final String COLUMN_CREATED_AT = "created_at";
    /**
     * processChunk binds its own seconds value to this column on every upsert. The default is used
     * only when a row is inserted some other way.
     */
    private static final String COLUMN_UPDATED_AT = "updated_at";

    // Recent Searches sütunları
    private static final String COLUMN_SEARCH_BARKOD = "search_barkod";
    /**
     * Starts at 1 and is raised by addToRecentSearches. No method here reads it for ordering.
     */
    private static final String COLUMN_SEARCH_COUNT = "search_count";
    /**
     * Epoch seconds. getRecentSearches sorts on it, and the trim to 50 rows in addToRecentSearches
     * also sorts on it.
     */
    private static final String COLUMN_LAST_SEARCHED = "last_searched";

    // Favoriler tablosu sütunları
    private static final String COLUMN_FAV_BARKOD = "fav_barkod";
    /**
     * Epoch seconds taken from the column default. getFavorites lists the newest first.
     */
    private static final String COLUMN_FAV_ADDED_AT = "fav_added_at";

    public BarcodeDatabase(Context context) {
        // Passes a null CursorFactory, so cursors are the platform default.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Foreign key kısıtlarını kapat
        try {
            // No table here declares a foreign key, so this setting changes no current behaviour.
            // A failure is only logged.
            db.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            Log.w(TAG, "Database configuration warning: " + e.getMessage());
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        try {
            // Performans optimizasyonları
            db.execSQL("PRAGMA cache_size = 10000");
        } catch (Exception e) {
            Log.w(TAG, "Database optimization warning: " + e.getMessage());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Ana cache tablosu
        String CREATE_BARCODE_TABLE = "CREATE TABLE " + TABLE_BARCODE_CACHE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SERVER_ID + " INTEGER, "
                + COLUMN_BARKOD + " TEXT NOT NULL UNIQUE, "
                + COLUMN_SKU_KODU + " TEXT, "
                + COLUMN_SKU_TANIMI + " TEXT, "
                + COLUMN_BIRIM + " TEXT, "
                + COLUMN_RAF_OMRU + " TEXT, "
                + COLUMN_SAKINCALI_SEVK + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER, "
                + COLUMN_SINIFLANDIRMA_KODU + " TEXT, "
                + COLUMN_GRUP_KODU + " TEXT, "
                + COLUMN_KUCUK_BIRIM + " TEXT, "
                + COLUMN_BUYUK_BIRIM + " TEXT, "
                + COLUMN_SIM + " TEXT, "
                + COLUMN_NET_AGIRLIK + " REAL, "
                + COLUMN_BRUT_AGIRLIK + " REAL, "
                + COLUMN_EN + " REAL, "
                + COLUMN_BOY + " REAL, "
                + COLUMN_YUKSEKLIK + " REAL, "
                + COLUMN_DESI + " REAL, "
                + COLUMN_GIRISTE_SKT + " TEXT, "
                + COLUMN_GIRIS_TARIHI + " TEXT, "
                + COLUMN_STORAGE_TYPE + " TEXT, "
                + COLUMN_SAP_ITEM_CODE + " TEXT, "
                + COLUMN_DATA_HASH + " TEXT, "
                + COLUMN_IS_DELETED + " INTEGER DEFAULT 0, "
                + COLUMN_CREATED_AT + " INTEGER DEFAULT (strftime('%s','now')), "
                + COLUMN_UPDATED_AT + " INTEGER DEFAULT (strftime('%s','now'))"
                + ")";

        // Son arama geçmişi tablosu
        String CREATE_RECENT_SEARCHES_TABLE = "CREATE TABLE " + TABLE_RECENT_SEARCHES + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SEARCH_BARKOD + " TEXT NOT NULL UNIQUE, "
                + COLUMN_SEARCH_COUNT + " INTEGER DEFAULT 1, "
                + COLUMN_LAST_SEARCHED + " INTEGER DEFAULT (strftime('%s','now'))"
                + ")";

        // The recent searches table must exist before createOptimizedIndexes runs, because that
        // helper also puts an index on its last_searched column.
        db.execSQL(CREATE_BARCODE_TABLE);
        db.execSQL(CREATE_RECENT_SEARCHES_TABLE);

        // Optimize edilmiş index'leri oluştur
        createOptimizedIndexes(db);

        // The favorites table and its index are created after this log line, and still inside
        // onCreate, so a fresh database has all three tables.
        Log.d(TAG, "Database created with version " + DATABASE_VERSION);

        String CREATE_FAVORITES_TABLE = "CREATE TABLE " + TABLE_FAVORITES + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_FAV_BARKOD + " TEXT NOT NULL UNIQUE, "
                + COLUMN_FAV_ADDED_AT + " INTEGER DEFAULT (strftime('%s','now'))"
                + ")";
        db.execSQL(CREATE_FAVORITES_TABLE);
        // The UNIQUE constraint already gives fav_barkod an automatic index. This named index uses
        // IF NOT EXISTS to match the upgrade path.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fav_barkod ON " + TABLE_FAVORITES + "(" + COLUMN_FAV_BARKOD + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both blocks below use plain if statements rather than else-if, so they run in sequence.
        // A version 4 database runs both, and a version 5 database runs only the favorites block.
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // addColumnIfNotExists and createOptimizedIndexes each catch and log their own exceptions.
        // Most failures inside this try therefore never reach the fallback below.
        if (oldVersion < 5) {
            // Güvenli column ekleme - önce mevcut kontrolü yap
            try {
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_SINIFLANDIRMA_KODU, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_GRUP_KODU, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_KUCUK_BIRIM, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_BUYUK_BIRIM, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_SIM, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_NET_AGIRLIK, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_BRUT_AGIRLIK, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_EN, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_BOY, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_YUKSEKLIK, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_DESI, "REAL");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_GIRISTE_SKT, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_GIRIS_TARIHI, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_STORAGE_TYPE, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_SAP_ITEM_CODE, "TEXT");
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_DATA_HASH, "TEXT");
                // On an existing table SQLite applies the DEFAULT 0 to every old row, so older
                // rows count as not deleted straight away.
                addColumnIfNotExists(db, TABLE_BARCODE_CACHE, COLUMN_IS_DELETED, "INTEGER DEFAULT 0");

                // Yeni index'leri ekle
                createOptimizedIndexes(db);

                // This log line prints whenever the try block finishes. Column or index errors
                // swallowed by the helpers do not stop it from printing.
                Log.i(TAG, "Database upgraded to version 5 successfully");
            } catch (Exception e) {
                // The fallback throws away every cached record and all recent searches, and
                // onCreate then rebuilds the tables with the current schema. The data must come
                // back through a fresh cacheItemsBatch.
                Log.e(TAG, "Database upgrade failed: " + e.getMessage());
                // Fallback: Tabloyu yeniden oluştur
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_BARCODE_CACHE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_SEARCHES);
                onCreate(db);
            }
        }

        // IF NOT EXISTS keeps this block harmless when the fallback above has already created the
        // favorites table through onCreate.
        if (oldVersion < 6) {
            // Favoriler tablosu yoksa oluştur
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_FAV_BARKOD + " TEXT NOT NULL UNIQUE, "
                    + COLUMN_FAV_ADDED_AT + " INTEGER DEFAULT (strftime('%s','now'))"
                    + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fav_barkod ON " + TABLE_FAVORITES + "(" + COLUMN_FAV_BARKOD + ")");
        }
    }

    // GÜVENLİ COLUMN EKLEME metodu
    private void addColumnIfNotExists(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        // Returns without error when the column is present, so every call in onUpgrade can run
        // again on a partly upgraded table.
        Cursor cursor = null;
        try {
            // Column'un var olup olmadığını kontrol et
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            boolean columnExists = false;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // The match is exact and case-sensitive against the declared name. For
                    // example, a column declared as SIM would not match sim, and the ALTER would
                    // then fail as a duplicate column.
                    if (columnName.equals(name)) {
                        columnExists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Column yoksa ekle
            if (!columnExists) {
                // SQLite's ADD COLUMN appends the column at the end of the table. Reads here look
                // columns up by name, so the column position does not matter.
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
                db.execSQL(sql);
                Log.d(TAG, "Added column: " + columnName);
            }
        } catch (Exception e) {
            // The error is only logged, so one failed column does not stop the remaining calls in
            // onUpgrade.
            Log.e(TAG, "Error adding column " + columnName + ": " + e.getMessage());
            // Hata fırlatma, devam et
        } finally {
            // The cursor is closed in every outcome, including when the ALTER statement throws.
            if (cursor != null) cursor.close();
        }
    }

    // Optimize edilmiş index oluşturma metodu
    private void createOptimizedIndexes(SQLiteDatabase db) {
        // All the statements share one try block. If one of them throws, the ones after it are
        // skipped for this run, and a later call creates them because each uses IF NOT EXISTS.
        try {
            // Ana arama index'leri
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_barkod_optimized ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_BARKOD + " COLLATE NOCASE)");

            // NOCASE indexes serve queries that compare with COLLATE NOCASE. The search methods
            // instead compare UPPER(column), and SQLite can generally not use a plain column index
            // for that form.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sku_kodu_optimized ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_SKU_KODU + " COLLATE NOCASE)");

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sku_tanimi_optimized ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_SKU_TANIMI + " COLLATE NOCASE)");

            // Diğer index'ler
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_grup_kodu ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_GRUP_KODU + ")");

            // Supports lookups by the id that processChunk stores from BarcodeItem.getId().
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_server_id ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_SERVER_ID + ")");

            // Serves the is_deleted filter that every read method places in its WHERE clause.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_is_deleted ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_IS_DELETED + ")");

            // Composite index'ler
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_barkod_sku ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_BARKOD + ", " + COLUMN_SKU_KODU + ")");

            // Its leading column is barcode, so it helps queries that constrain barcode first, the
            // same as idx_barkod_sku.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_search_combo ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_BARKOD + ", " + COLUMN_SKU_KODU + ", " + COLUMN_SKU_TANIMI + ")");

            // Son arama index'i
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_last_searched ON " +
                    TABLE_RECENT_SEARCHES + "(" + COLUMN_LAST_SEARCHED + " DESC)");

            // SAP Item Code index'i
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sap_item_code ON " +
                    TABLE_BARCODE_CACHE + "(" + COLUMN_SAP_ITEM_CODE + ")");

            // Only reached when all ten statements above have succeeded.
            Log.d(TAG, "Indexes created successfully");

        } catch (Exception e) {
            // Missing indexes slow searches down but leave the results unchanged.
            Log.w(TAG, "Index creation warning: " + e.getMessage());
            // Index oluşturma hatası kritik değil, devam et
        }
    }

    // BULK INSERT - Batch processing ile optimize edilmiş
    public void cacheItemsBatch(List<BarcodeItem> items) {
        // Null and empty input return before a writable handle is opened, so nothing is written or
        // logged.
        if (items == null || items.isEmpty()) return;

        // One handle serves all the chunks. Each chunk opens its own transaction, so chunks that
        // have finished stay saved even if a later chunk fails.
        SQLiteDatabase db = getWritableDatabase();

        // Chunk processing - Memory yönetimi için
        final int CHUNK_SIZE = 1000;
        // Chunks are 1000 items. For example, 2500 items go through as index ranges 0-999,
        // 1000-1999 and 2000-2499, logged as 1-1000, 1001-2000 and 2001-2500.
        Log.d(TAG, "Starting batch cache for " + items.size() + " items");

        for (int i = 0; i < items.size(); i += CHUNK_SIZE) {
            int endIndex = Math.min(i + CHUNK_SIZE, items.size());
            // subList is a view of the caller's list, so that list must not change size while this
            // loop runs.
            List<BarcodeItem> chunk = items.subList(i, endIndex);

            processChunk(db, chunk, i + 1, endIndex, items.size());

            // Memory cleanup
            if (i % 5000 == 0) { // Her 5000'de bir GC çağır
                // The check uses the chunk's start index, so it fires at 0, 5000, 10000 and so on,
                // including before the first chunk finishes.
                System.gc();
            }
        }
    }

    private void processChunk(SQLiteDatabase db, List<BarcodeItem> chunk, int start, int end, int total) {
        // The 26 placeholders follow the column list in order. Adding a column means adding a
        // placeholder and shifting every bind index after it. Because barcode is UNIQUE, REPLACE
        // deletes any existing row with that barcode and inserts a new one, which gets a new local
        // id.
        String REPLACE_SQL = "INSERT OR REPLACE INTO " + TABLE_BARCODE_CACHE + " "
                + "(" + COLUMN_SERVER_ID + ", " + COLUMN_BARKOD + ", " + COLUMN_SKU_KODU + ", "
                + COLUMN_SKU_TANIMI + ", " + COLUMN_BIRIM + ", " + COLUMN_RAF_OMRU + ", "
                + COLUMN_SAKINCALI_SEVK + ", " + COLUMN_TIMESTAMP + ", "
                + COLUMN_SINIFLANDIRMA_KODU + ", " + COLUMN_GRUP_KODU + ", "
                + COLUMN_KUCUK_BIRIM + ", " + COLUMN_BUYUK_BIRIM + ", " + COLUMN_SIM + ", "
                + COLUMN_NET_AGIRLIK + ", " + COLUMN_BRUT_AGIRLIK + ", " + COLUMN_EN + ", "
                + COLUMN_BOY + ", " + COLUMN_YUKSEKLIK + ", " + COLUMN_DESI + ", "
                + COLUMN_GIRISTE_SKT + ", " + COLUMN_GIRIS_TARIHI + ", " + COLUMN_STORAGE_TYPE + ", "
                + COLUMN_SAP_ITEM_CODE + ", " + COLUMN_DATA_HASH + ", " + COLUMN_IS_DELETED + ", "
                + COLUMN_UPDATED_AT + ") "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The statement is compiled once per chunk and reused for each item, with clearBindings
        // between items. It is closed in the finally block.
        SQLiteStatement replaceStmt = db.compileStatement(REPLACE_SQL);

        db.beginTransaction();
        try {
            // The same epoch-seconds value stamps updated_at on every row of the chunk.
            long currentTime = System.currentTimeMillis() / 1000;

            for (BarcodeItem item : chunk) {
                replaceStmt.clearBindings();

                // Stored in server_id. cursorToBarcodeItem reads it back with setId, so the id
                // survives a round trip through the cache.
                replaceStmt.bindLong(1, item.getId());
                // This value is not passed through safeString. Android's bindString rejects null,
                // so an item with a null barcode throws, and the whole chunk is rolled back.
                replaceStmt.bindString(2, item.getBarkod());
                // safeString turns null into an empty string, so on reading an absent text value
                // and an empty one look the same.
                replaceStmt.bindString(3, safeString(item.getSkuKodu()));
                replaceStmt.bindString(4, safeString(item.getSkuTanimi()));
                replaceStmt.bindString(5, safeString(item.getBirim()));
                replaceStmt.bindString(6, safeString(item.getRafOmru()));
                replaceStmt.bindString(7, safeString(item.getSakincaliSevkSuresi()));
                replaceStmt.bindLong(8, item.getTimestamp());
                replaceStmt.bindString(9, safeString(item.getSiniflandirmaKodu()));
                replaceStmt.bindString(10, safeString(item.getGrupKodu()));
                replaceStmt.bindString(11, safeString(item.getKucukBirim()));
                replaceStmt.bindString(12, safeString(item.getBuyukBirim()));
                replaceStmt.bindString(13, safeString(item.getSim()));

                // The numeric fields stay nullable. A null is bound as SQL NULL, and
                // getDoubleFromCursor reads it back as null, not 0.
                if (item.getNetAgirlik() != null) replaceStmt.bindDouble(14, item.getNetAgirlik());
                else replaceStmt.bindNull(14);

                if (item.getBrutAgirlik() != null) replaceStmt.bindDouble(15, item.getBrutAgirlik());
                else replaceStmt.bindNull(15);

                if (item.getEn() != null) replaceStmt.bindDouble(16, item.getEn());
                else replaceStmt.bindNull(16);

                if (item.getBoy() != null) replaceStmt.bindDouble(17, item.getBoy());
                else replaceStmt.bindNull(17);

                if (item.getYukseklik() != null) replaceStmt.bindDouble(18, item.getYukseklik());
                else replaceStmt.bindNull(18);

                if (item.getDesi() != null) replaceStmt.bindDouble(19, item.getDesi());
                else replaceStmt.bindNull(19);

                replaceStmt.bindString(20, safeString(item.getGiristeSktKntSuresi()));
                replaceStmt.bindString(21, safeString(item.getGirisTarihi()));
                replaceStmt.bindString(22, safeString(item.getStorageType()));
                replaceStmt.bindString(23, safeString(item.getSapItemCode()));
                replaceStmt.bindString(24, safeString(item.getDataHash()));
                // The flag is stored as 1 or 0. Every read method filters out 1, so an item marked
                // deleted here disappears from searches while its row stays in the table.
                replaceStmt.bindLong(25, item.isDeleted() ? 1 : 0);
                replaceStmt.bindLong(26, currentTime); // UPDATED_AT

                replaceStmt.executeInsert();
            }

            // Reached only after every item in the chunk has been inserted. Any exception skips
            // it, so endTransaction rolls back the whole chunk.
            db.setTransactionSuccessful();
            Log.d(TAG, "Processed chunk " + start + "-" + end + "/" + total);

        } catch (Exception e) {
            // The error is logged and not rethrown, so cacheItemsBatch carries on with the next
            // chunk.
            Log.e(TAG, "Chunk processing error (" + start + "-" + end + "): " + e.getMessage());
        } finally {
            db.endTransaction();
            replaceStmt.close();
        }
    }

    // Batch delete metodu
    public void deleteItemsBatch(List<String> barkods) {
        // Null and empty lists return without opening a handle.
        if (barkods == null || barkods.isEmpty()) return;

        SQLiteDatabase db = getWritableDatabase();
        // A single transaction covers every chunk, so any failure rolls back the deletions from
        // both tables for all chunks.
        db.beginTransaction();

        try {
            // Chunk processing
            final int CHUNK_SIZE = 999; // SQLite limit

            // For example, 2500 barcodes give IN lists of 999, 999 and 502 placeholders, logged as
            // groups 1, 2 and 3.
            for (int i = 0; i < barkods.size(); i += CHUNK_SIZE) {
                int endIndex = Math.min(i + CHUNK_SIZE, barkods.size());
                List<String> chunk = barkods.subList(i, endIndex);

                StringBuilder whereClause = new StringBuilder(COLUMN_BARKOD + " IN (");
                String[] whereArgs = new String[chunk.size()];

                // This builds one placeholder per barcode, separated by commas and without a
                // trailing comma, for example barkod IN (?,?,?) for three values.
                for (int j = 0; j < chunk.size(); j++) {
                    whereClause.append("?");
                    if (j < chunk.size() - 1) whereClause.append(",");
                    whereArgs[j] = chunk.get(j);
                }
                whereClause.append(")");

                // These are hard deletes and do not set is_deleted. The favorites table is not
                // touched, so a favorite whose barcode is deleted stays stored but no longer
                // appears in getFavorites.
                int deleted = db.delete(TABLE_BARCODE_CACHE, whereClause.toString(), whereArgs);
                // Rewrites the clause by text, so barkod IN (?,?) becomes search_barkod IN (?,?).
                // It reuses the same arguments against the recent searches table.
                db.delete(TABLE_RECENT_SEARCHES, whereClause.toString().replace(COLUMN_BARKOD, COLUMN_SEARCH_BARKOD), whereArgs);

                Log.d(TAG, "Batch deleted " + deleted + " items in group " + (i/CHUNK_SIZE + 1));
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is logged and swallowed, and the caller is not told that nothing was
            // deleted.
            Log.e(TAG, "Batch delete error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The trimmed query upper-cased for the UPPER(column) LIKE patterns. SQLite's UPPER changes ASCII
     * letters only, so the query is upper-cased the same way in every locale, and its I (typed i, ı or
     * I) becomes the one-letter wildcard, matching I as well as İ and ı.
     */
    private static String upperForLike(String query) {
        // For example, the query " kiwi 12 " becomes "K_W_ 12".
        return query.trim().toUpperCase(Locale.ROOT).replace('I', '_');
    }

    // Hızlı arama için ek metod
    public List<BarcodeItem> searchCachedItemsFast(String query, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        // Blank or null queries return an empty list before any database work.
        if (query == null || query.trim().isEmpty()) return items;

        SQLiteDatabase db = getReadableDatabase();
        String cleanQuery = upperForLike(query);
        // The query was already trimmed, so the split gives no empty leading word. For example,
        // "ab  cd" gives two words.
        String[] words = cleanQuery.split("\\s+");

        // A single word searches only barcode and SKU by prefix. Two or more words go to the query
        // that also searches the description.
        if (words.length == 1) {
            // Tek kelime için hızlı arama
            return searchSingleWordFast(words[0], limit);
        } else {
            // Çok kelime için optimize edilmiş arama
            return searchMultipleWordsFast(words, limit);
        }
    }

    /**
     * Receives a word that is already upper-cased. The pattern is a prefix match, so "12" finds
     * barcodes or SKUs that start with 12, but not ones like 912.
     */
    private List<BarcodeItem> searchSingleWordFast(String word, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Barkod/sku kodu ile hızlı arama
        String sql = "SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE "
                + "(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0) AND "
                + "(UPPER(" + COLUMN_BARKOD + ") LIKE ? OR UPPER(" + COLUMN_SKU_KODU + ") LIKE ?) "
                + "ORDER BY LENGTH(" + COLUMN_BARKOD + ") ASC, " + COLUMN_BARKOD + " ASC LIMIT ?";

        // The limit is bound as a string. SQLite still applies it as a number of rows.
        String pattern = word + "%";
        Cursor cursor = db.rawQuery(sql, new String[]{pattern, pattern, String.valueOf(limit)});

        try {
            // The cursor is closed in finally even if building an item throws. Results keep the
            // SQL order: shorter barcodes first, then barcodes in text order.
            while (cursor.moveToNext()) {
                items.add(cursorToBarcodeItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    /**
     * Only the first three words take part. For example, "AB CD EF GH" ignores GH.
     */
    private List<BarcodeItem> searchMultipleWordsFast(String[] words, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder sql = new StringBuilder("SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE ");
        sql.append("(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0)");

        List<String> params = new ArrayList<>();

        for (int i = 0; i < words.length && i < 3; i++) {
            sql.append(" AND ");
            // The first word must be a prefix of barcode, SKU or description. Each later word must
            // appear anywhere in the description, and all the conditions are joined with AND.
            if (i == 0) {
                sql.append("(UPPER(" + COLUMN_BARKOD + ") LIKE ? OR UPPER(" + COLUMN_SKU_KODU + ") LIKE ? OR UPPER(" + COLUMN_SKU_TANIMI + ") LIKE ?)");
                String pattern = words[i] + "%";
                params.add(pattern);
                params.add(pattern);
                params.add(pattern);
            } else {
                sql.append("UPPER(" + COLUMN_SKU_TANIMI + ") LIKE ?");
                params.add("%" + words[i] + "%");
            }
        }

        // The shortest descriptions come first. No tie-breaker is given, so rows with equal
        // lengths come back in an unspecified order.
        sql.append(" ORDER BY LENGTH(" + COLUMN_SKU_TANIMI + ") ASC LIMIT ?");
        params.add(String.valueOf(limit));

        Cursor cursor = db.rawQuery(sql.toString(), params.toArray(new String[0]));

        try {
            while (cursor.moveToNext()) {
                items.add(cursorToBarcodeItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    // Smart search method - Handles both fast and comprehensive search
    public List<BarcodeItem> searchBarcodes(String query, int limit) {
        // Blank or null queries return a new empty list.
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        }

        String trimmedQuery = query.trim();

        // For short queries (like single letters), use fast search
        if (trimmedQuery.length() <= 2) {
            return searchCachedItemsFast(trimmedQuery, limit);
        } else {
            // For longer queries, use comprehensive search
            return searchCachedItemsOptimized(trimmedQuery, limit);
        }
    }

    // Overload method with default limit
    public List<BarcodeItem> searchBarcodes(String query) {
        // Uses a default limit of 20.
        return searchBarcodes(query, 20);
    }

    // Optimized search for longer queries
    public List<BarcodeItem> searchCachedItemsOptimized(String query, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return items;

        SQLiteDatabase db = getReadableDatabase();
        // The branch check below sees the query already trimmed and upper-cased.
        String searchQuery = upperForLike(query);
        String[] words = searchQuery.split("\\s+");

        if (words.length == 1) {
            // Passes the whole cleaned query. With one word it equals words[0].
            return searchSingleWord(searchQuery, limit);
        } else {
            return searchMultipleWords(words, limit);
        }
    }

    /**
     * The WHERE clause keeps rows that contain the word in any of five columns. The CASE then
     * ranks each row by the first condition it meets, and rows are sorted by rank, then by shorter
     * description. For example, with word 12, barcode 12 ranks 1, barcode 123 ranks 2, SKU 12X
     * ranks 3 and barcode 912 ranks 5.
     */
    private List<BarcodeItem> searchSingleWord(String word, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT *, " +
                "CASE " +
                "WHEN UPPER(" + COLUMN_BARKOD + ") = ? THEN 1 " +
                "WHEN UPPER(" + COLUMN_BARKOD + ") LIKE ? THEN 2 " +
                "WHEN UPPER(" + COLUMN_SKU_KODU + ") LIKE ? THEN 3 " +
                "WHEN UPPER(" + COLUMN_SAP_ITEM_CODE + ") LIKE ? THEN 4 " +
                "WHEN UPPER(" + COLUMN_BARKOD + ") LIKE ? THEN 5 " +
                "WHEN UPPER(" + COLUMN_SKU_KODU + ") LIKE ? THEN 6 " +
                "WHEN UPPER(" + COLUMN_SKU_TANIMI + ") LIKE ? THEN 7 " +
                "WHEN UPPER(" + COLUMN_GRUP_KODU + ") LIKE ? THEN 8 " +
                "ELSE 9 END as search_rank " +
                "FROM " + TABLE_BARCODE_CACHE + " WHERE " +
                "(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0) AND " +
                "(UPPER(" + COLUMN_BARKOD + ") LIKE ? OR UPPER(" + COLUMN_SKU_KODU + ") LIKE ? OR " +
                "UPPER(" + COLUMN_SKU_TANIMI + ") LIKE ? OR UPPER(" + COLUMN_GRUP_KODU + ") LIKE ? OR " +
                "UPPER(" + COLUMN_SAP_ITEM_CODE + ") LIKE ?) " +
                "ORDER BY search_rank ASC, LENGTH(" + COLUMN_SKU_TANIMI + ") ASC " +
                "LIMIT ?";

        // The exact-match rank compares UPPER(barkod) with the cleaned word using =, so any _ in
        // the word is a literal character there, not a wildcard.
        String exactMatch = word;
        String startsWith = word + "%";
        String contains = "%" + word + "%";

        // The order must match the 14 placeholders: 8 in the CASE, 5 in the WHERE and 1 for LIMIT.
        // Swapping entries changes the ranking without any error.
        String[] queryParams = {
                exactMatch,    // barkod exact
                startsWith,    // barkod starts with
                startsWith,    // sku starts with
                startsWith,    // sap starts with
                contains,      // barkod contains
                contains,      // sku contains
                contains,      // tanım contains
                contains,      // grup contains
                contains,      // WHERE barkod
                contains,      // WHERE sku
                contains,      // WHERE tanım
                contains,      // WHERE grup
                contains,      // WHERE sap
                String.valueOf(limit)
        };

        // The extra search_rank column in the result is ignored, because cursorToBarcodeItem looks
        // columns up by name.
        Cursor cursor = db.rawQuery(sql, queryParams);

        try {
            while (cursor.moveToNext()) {
                items.add(cursorToBarcodeItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    /**
     * Every word must appear somewhere among the five columns, but different words may match
     * different columns. Each word adds 5 parameters, so "AB CD" binds 10 patterns and the limit.
     */
    private List<BarcodeItem> searchMultipleWords(String[] words, int limit) {
        List<BarcodeItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder sql = new StringBuilder("SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE ");
        sql.append("(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0)");

        List<String> params = new ArrayList<>();

        // Unlike searchMultipleWordsFast, there is no three-word cap here, so each extra word adds
        // another AND group.
        for (int i = 0; i < words.length; i++) {
            sql.append(" AND (UPPER(" + COLUMN_BARKOD + ") LIKE ? OR UPPER(" + COLUMN_SKU_KODU + ") LIKE ? OR ");
            sql.append("UPPER(" + COLUMN_SKU_TANIMI + ") LIKE ? OR UPPER(" + COLUMN_GRUP_KODU + ") LIKE ? OR ");
            sql.append("UPPER(" + COLUMN_SAP_ITEM_CODE + ") LIKE ?)");

            String wordPattern = "%" + words[i] + "%";
            params.add(wordPattern);
            params.add(wordPattern);
            params.add(wordPattern);
            params.add(wordPattern);
            params.add(wordPattern);
        }

        // Sorts by shorter description, then by description text, which makes the order stable for
        // equal lengths.
        sql.append(" ORDER BY LENGTH(" + COLUMN_SKU_TANIMI + ") ASC, " + COLUMN_SKU_TANIMI + " ASC LIMIT ?");
        params.add(String.valueOf(limit));

        Cursor cursor = db.rawQuery(sql.toString(), params.toArray(new String[0]));

        try {
            while (cursor.moveToNext()) {
                items.add(cursorToBarcodeItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    // Hızlı barkod lookup - Exact match için
    public BarcodeItem getExactMatch(String barkod) {
        // Returns null for blank input, and also when no row matches or the only match is marked
        // deleted.
        if (barkod == null || barkod.trim().isEmpty()) return null;

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE "
                + "(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0) AND "
                + COLUMN_BARKOD + " = ? LIMIT 1";

        // The comparison uses =, so it is case-sensitive and exact after trimming. Unlike
        // getProductByBarcode, exceptions here reach the caller.
        Cursor cursor = db.rawQuery(sql, new String[]{barkod.trim()});

        try {
            if (cursor.moveToFirst()) {
                return cursorToBarcodeItem(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Only searches whose barcode is still a non-deleted cache row appear here, so the list can be
     * shorter than the limit even when 50 searches are stored.
     */
    public List<BarcodeItem> getRecentSearches(int limit) {
        List<BarcodeItem> recentItems = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT bc.* FROM " + TABLE_BARCODE_CACHE + " bc " +
                "INNER JOIN " + TABLE_RECENT_SEARCHES + " rs ON bc." + COLUMN_BARKOD + " = rs." + COLUMN_SEARCH_BARKOD + " " +
                "WHERE (bc." + COLUMN_IS_DELETED + " IS NULL OR bc." + COLUMN_IS_DELETED + " = 0) " +
                "ORDER BY rs." + COLUMN_LAST_SEARCHED + " DESC LIMIT ?";

        // The most recently searched items come first.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(limit)});

        try {
            while (cursor.moveToNext()) {
                recentItems.add(cursorToBarcodeItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return recentItems;
    }

    /**
     * The subquery reads the old count before REPLACE deletes the old row, so a repeat search
     * stores the old count plus 1. A first search gets COALESCE(NULL, 0) + 1 = 1.
     */
    public void addToRecentSearches(BarcodeItem item) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            String upsertSql = "INSERT OR REPLACE INTO " + TABLE_RECENT_SEARCHES +
                    " (" + COLUMN_SEARCH_BARKOD + ", " + COLUMN_SEARCH_COUNT + ", " + COLUMN_LAST_SEARCHED + ") " +
                    "VALUES (?, COALESCE((SELECT " + COLUMN_SEARCH_COUNT + " FROM " + TABLE_RECENT_SEARCHES +
                    " WHERE " + COLUMN_SEARCH_BARKOD + " = ?), 0) + 1, ?)";

            // Throws NullPointerException for a null item, which the catch below logs. The barcode
            // is bound twice, once for the insert and once for the count lookup.
            db.execSQL(upsertSql, new Object[]{
                    item.getBarkod(),
                    item.getBarkod(),
                    System.currentTimeMillis() / 1000
            });

            // Limit to last 50 searches
            db.execSQL("DELETE FROM " + TABLE_RECENT_SEARCHES +
                    " WHERE " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " +
                    TABLE_RECENT_SEARCHES + " ORDER BY " + COLUMN_LAST_SEARCHED + " DESC LIMIT 50)");

        } catch (Exception e) {
            Log.e(TAG, "Error adding to recent searches: " + e.getMessage());
        }
    }

    /**
     * Fills an item from the current cursor row by column name, so the cursor's position and its
     * extra columns do not matter. It runs one favorites query per row, which makes list reads
     * cost one extra query per item.
     */
    private BarcodeItem cursorToBarcodeItem(Cursor cursor) {
        BarcodeItem item = new BarcodeItem();

        // server_id goes into the item's id. An item built here and passed back to cacheItemsBatch
        // keeps the same id.
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SERVER_ID)));
        item.setBarkod(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BARKOD)));
        // Missing or NULL text columns become "", the same way safeString does on write.
        item.setSkuKodu(getStringFromCursor(cursor, COLUMN_SKU_KODU));
        item.setSkuTanimi(getStringFromCursor(cursor, COLUMN_SKU_TANIMI));
        item.setBirim(getStringFromCursor(cursor, COLUMN_BIRIM));
        item.setRafOmru(getStringFromCursor(cursor, COLUMN_RAF_OMRU));
        item.setSakincaliSevkSuresi(getStringFromCursor(cursor, COLUMN_SAKINCALI_SEVK));
        item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)));
        // Depends on the barcode set just above, so this line has to stay after setBarkod.
        item.setFavorite(isFavorite(item.getBarkod()));

        item.setSiniflandirmaKodu(getStringFromCursor(cursor, COLUMN_SINIFLANDIRMA_KODU));
        item.setGrupKodu(getStringFromCursor(cursor, COLUMN_GRUP_KODU));
        item.setKucukBirim(getStringFromCursor(cursor, COLUMN_KUCUK_BIRIM));
        item.setBuyukBirim(getStringFromCursor(cursor, COLUMN_BUYUK_BIRIM));
        item.setSim(getStringFromCursor(cursor, COLUMN_SIM));

        item.setNetAgirlik(getDoubleFromCursor(cursor, COLUMN_NET_AGIRLIK));
        item.setBrutAgirlik(getDoubleFromCursor(cursor, COLUMN_BRUT_AGIRLIK));
        item.setEn(getDoubleFromCursor(cursor, COLUMN_EN));
        item.setBoy(getDoubleFromCursor(cursor, COLUMN_BOY));
        item.setYukseklik(getDoubleFromCursor(cursor, COLUMN_YUKSEKLIK));
        item.setDesi(getDoubleFromCursor(cursor, COLUMN_DESI));

        item.setGiristeSktKntSuresi(getStringFromCursor(cursor, COLUMN_GIRISTE_SKT));
        item.setGirisTarihi(getStringFromCursor(cursor, COLUMN_GIRIS_TARIHI));
        item.setStorageType(getStringFromCursor(cursor, COLUMN_STORAGE_TYPE));
        item.setSapItemCode(getStringFromCursor(cursor, COLUMN_SAP_ITEM_CODE));
        item.setDataHash(getStringFromCursor(cursor, COLUMN_DATA_HASH));

        // is_deleted set et
        int isDeletedIndex = cursor.getColumnIndex(COLUMN_IS_DELETED);
        // When the column is missing or NULL, the item keeps BarcodeItem's own default for the
        // deleted flag. Only a stored 1 counts as deleted.
        if (isDeletedIndex >= 0 && !cursor.isNull(isDeletedIndex)) {
            item.setDeleted(cursor.getInt(isDeletedIndex) == 1);
        }

        return item;
    }

    // FAVORİLER için yardımcı metodlar
    public boolean toggleFavorite(String barkod) {
        // Returns the new state: true when the barcode was just added, false when it was removed.
        // The barcode does not have to exist in the cache table.
        SQLiteDatabase db = getWritableDatabase();
        if (isFavorite(barkod)) {
            db.delete(TABLE_FAVORITES, COLUMN_FAV_BARKOD + " = ?", new String[]{barkod});
            return false; // Favoriden çıkarıldı
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FAV_BARKOD, barkod);
            // SQLiteDatabase.insert catches SQL errors and returns -1, so a UNIQUE conflict from a
            // duplicate barcode does not throw here.
            db.insert(TABLE_FAVORITES, null, values);
            return true; // Favoriye eklendi
        }
    }

    public boolean isFavorite(String barkod) {
        SQLiteDatabase db = getReadableDatabase();
        // Counts matching rows. Because fav_barkod is UNIQUE, the count is 0 or 1.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_FAVORITES + " WHERE " + COLUMN_FAV_BARKOD + " = ?", new String[]{barkod});
        boolean isFav = false;
        if (cursor.moveToFirst()) {
            isFav = cursor.getInt(0) > 0;
        }
        cursor.close();
        return isFav;
    }

    public List<BarcodeItem> getFavorites() {
        List<BarcodeItem> favorites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The inner join hides favorites whose barcode is not cached or is marked deleted. Those
        // favorites stay in their table and show up again once the barcode is cached.
        String sql = "SELECT bc.* FROM " + TABLE_BARCODE_CACHE + " bc INNER JOIN " + TABLE_FAVORITES +
                " f ON bc." + COLUMN_BARKOD + " = f." + COLUMN_FAV_BARKOD +
                " WHERE (bc." + COLUMN_IS_DELETED + " IS NULL OR bc." + COLUMN_IS_DELETED + " = 0)" +
                " ORDER BY f." + COLUMN_FAV_ADDED_AT + " DESC";
        // The newest favorites come first, ordered by fav_added_at.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                BarcodeItem item = cursorToBarcodeItem(cursor);
                item.setFavorite(true);
                favorites.add(item);
            }
        } finally {
            cursor.close();
        }
        return favorites;
    }

    // UTILITY METODLAR
    private String getStringFromCursor(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for an absent column, so missing and NULL values both give "".
        int index = cursor.getColumnIndex(columnName);
        return (index >= 0 && !cursor.isNull(index)) ? cursor.getString(index) : "";
    }

    private Double getDoubleFromCursor(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // Returns null rather than 0 for missing or NULL values, so an unknown weight or size
        // stays apart from a real zero.
        return (index >= 0 && !cursor.isNull(index)) ? cursor.getDouble(index) : null;
    }

    public int getCacheSize() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts only non-deleted rows, so this can be lower than the number of rows in the table.
        String sql = "SELECT COUNT(*) FROM " + TABLE_BARCODE_CACHE + " WHERE (" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0)";
        Cursor cursor = db.rawQuery(sql, null);
        int size = 0;

        if (cursor.moveToFirst()) {
            size = cursor.getInt(0);
        }

        cursor.close();
        return size;
    }

    public void clearCache() {
        SQLiteDatabase db = getWritableDatabase();
        // Favorites are kept. Both other tables are emptied in one transaction, and no catch is
        // present, so a failure rolls back and the exception reaches the caller.
        db.beginTransaction();

        try {
            db.delete(TABLE_BARCODE_CACHE, null, null);
            db.delete(TABLE_RECENT_SEARCHES, null, null);
            // Removing the sqlite_sequence entries makes the AUTOINCREMENT ids of both tables
            // start again from 1.
            db.execSQL("DELETE FROM sqlite_sequence WHERE name = ?", new Object[]{TABLE_BARCODE_CACHE});
            db.execSQL("DELETE FROM sqlite_sequence WHERE name = ?", new Object[]{TABLE_RECENT_SEARCHES});

            db.setTransactionSuccessful();
            Log.d(TAG, "Cache cleared");
        } finally {
            db.endTransaction();
        }
    }

    // Database optimizasyon metodu
    public void optimizeDatabase() {
        // The method runs no transaction, because SQLite refuses VACUUM inside one. VACUUM
        // rewrites the whole file, so on a large cache it takes time.
        SQLiteDatabase db = getWritableDatabase();
        try {
            Log.d(TAG, "Starting database optimization...");

            // VACUUM - Boyut küçültme ve defragmentation
            db.execSQL("VACUUM");

            // ANALYZE - Query optimizer için istatistik güncelleme
            db.execSQL("ANALYZE");

            Log.d(TAG, "Database optimization completed");
        } catch (Exception e) {
            // The error is logged and not rethrown, so the caller cannot tell whether the
            // optimisation ran.
            Log.e(TAG, "Database optimization error: " + e.getMessage());
        }
    }

    // Helper method to get product by barcode
    public BarcodeItem getProductByBarcode(String barcode) {
        // Same query as getExactMatch, but any exception is logged and null is returned, so the
        // caller cannot tell a failure from no match.
        if (barcode == null || barcode.trim().isEmpty()) return null;

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE "
                + "(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0) AND "
                + COLUMN_BARKOD + " = ? LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{barcode.trim()});
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToBarcodeItem(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting product by barcode: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    // Helper method to get product by SKU
    public BarcodeItem getProductBySkuKodu(String skuKodu) {
        // sku_kodu is not UNIQUE and the query has no ORDER BY, so when several rows share a SKU,
        // which one comes back is unspecified.
        if (skuKodu == null || skuKodu.trim().isEmpty()) return null;

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_BARCODE_CACHE + " WHERE "
                + "(" + COLUMN_IS_DELETED + " IS NULL OR " + COLUMN_IS_DELETED + " = 0) AND "
                + COLUMN_SKU_KODU + " = ? LIMIT 1";

        Cursor cursor = null;
        try {
            // Case-sensitive exact match on the trimmed SKU, unlike the UPPER-based searches.
            cursor = db.rawQuery(sql, new String[]{skuKodu.trim()});
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToBarcodeItem(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting product by SKU: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    // Method to search cached items (wrapper for the fast and optimized searches)
    public List<BarcodeItem> searchCachedItems(String query) {
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        }

        // The length is taken before trimming, so "ab " with a trailing space has length 3 and
        // goes to the optimized search. Short queries get 20 results and longer ones get 50.
        if (query.length() <= 2) {
            // For short queries, use fast search
            return searchCachedItemsFast(query, 20);
        } else {
            // For longer queries, use optimized search
            return searchCachedItemsOptimized(query, 50);
        }
    }

    // Utility method for safe string conversion
    private String safeString(String value) {
        // Android's bindString throws on null, so processChunk passes nullable text through here
        // before binding.
        return value != null ? value : "";
    }
}
