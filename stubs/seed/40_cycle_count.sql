-- Stand-in seed: Cycle count: the warehouses' stock rows (one SKU at one address; tip T = picking, P = stock location),
-- and the count sessions and their items that the app creates.
-- Warehouse 1: SKU0001..SKU0120 each on one picking address (120 T rows, 3 pages of 50); every 4th SKU
-- also on a stock location (30 P rows). Class codes A-D (30 each), groups G01-G06 (20 each), streets
-- K1-K3 (the part of the address before the first "-", 40 T rows each), quantities 1..200 (T, all
-- different; SKU0027 has 200) and 500 + n (P).
CREATE TABLE cycle_stock (
    id                 INTEGER PRIMARY KEY,
    warehouse_id       INTEGER NOT NULL,
    sku_kodu           TEXT NOT NULL,
    sku_tanimi         TEXT NOT NULL,
    barkod             TEXT NOT NULL,
    siniflandirma_kodu TEXT NOT NULL,
    grup_kodu          TEXT NOT NULL,
    adres              TEXT NOT NULL,
    tip                TEXT NOT NULL,
    miktar             REAL NOT NULL,
    birim              TEXT NOT NULL,
    miktar_2           REAL NOT NULL,
    birim_2            TEXT NOT NULL,
    skt                TEXT NOT NULL,
    giris_tarihi       TEXT NOT NULL
);
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 120)
INSERT INTO cycle_stock (warehouse_id, sku_kodu, sku_tanimi, barkod, siniflandirma_kodu, grup_kodu, adres,
                         tip, miktar, birim, miktar_2, birim_2, skt, giris_tarihi)
SELECT 1, printf('SKU%04d', i), printf('Ürün %03d', 121 - i), printf('86900%08d', i),
       substr('ABCD', i % 4 + 1, 1), printf('G%02d', i % 6 + 1),
       printf('K%d-%02d-%d', i % 3 + 1, i % 20 + 1, i % 4 + 1), 'T',
       (i * 37) % 200 + 1, 'ADET', round(((i * 37) % 200 + 1) / 12.0, 2), 'KOLI',
       date('2026-01-01', '+' || i || ' days'), date('2025-01-01', '+' || i || ' days')
FROM n
UNION ALL
SELECT 1, printf('SKU%04d', i), printf('Ürün %03d', 121 - i), printf('86900%08d', i),
       substr('ABCD', i % 4 + 1, 1), printf('G%02d', i % 6 + 1),
       printf('K%d-%02d-5', i % 3 + 1, i % 20 + 1), 'P',
       500 + i, 'ADET', round((500 + i) / 12.0, 2), 'KOLI',
       date('2026-01-01', '+' || i || ' days'), date('2025-01-01', '+' || i || ' days')
FROM n WHERE i % 4 = 0;
-- Warehouse 2: a few rows of its own.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 8)
INSERT INTO cycle_stock (warehouse_id, sku_kodu, sku_tanimi, barkod, siniflandirma_kodu, grup_kodu, adres,
                         tip, miktar, birim, miktar_2, birim_2, skt, giris_tarihi)
SELECT 2, printf('AND%03d', i), printf('Anadolu ürün %d', i), printf('86901%08d', i), 'E', 'G09',
       printf('Z1-%02d-1', i), 'T', i * 10, 'ADET', round(i * 10 / 12.0, 2), 'KOLI', '2026-06-01', '2025-06-01'
FROM n;

CREATE TABLE cycle_sessions (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    session_name        TEXT NOT NULL,
    warehouse_id        INTEGER NOT NULL,
    created_by_user_id  INTEGER NOT NULL,
    created_by_name     TEXT NOT NULL,
    created_by_sicil    TEXT NOT NULL,
    status              TEXT NOT NULL,            -- aktif, tamamlandi, iptal
    filter_criteria     TEXT NOT NULL,            -- JSON object as sent
    total_items         INTEGER NOT NULL,
    counted_items       INTEGER NOT NULL DEFAULT 0,
    progress_percentage REAL NOT NULL DEFAULT 0,
    created_at          TEXT NOT NULL,
    completed_at        TEXT,
    completed_by_name   TEXT
);

CREATE TABLE cycle_items (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    session_id         INTEGER NOT NULL REFERENCES cycle_sessions(id),
    siniflandirma_kodu TEXT,
    grup_kodu          TEXT,
    barkod             TEXT,
    sku_kodu           TEXT NOT NULL,
    sku_tanimi         TEXT,
    tip                TEXT,
    giris_tarihi       TEXT,
    skt                TEXT,
    sistem_miktari     REAL NOT NULL,
    birim              TEXT,
    miktar_2           REAL,
    birim_2            TEXT,
    adres              TEXT,
    eksik_sayisi       REAL,
    sayim_miktari      REAL,
    taban_sayisi       INTEGER,
    fark               REAL,
    notes              TEXT,
    counted_by_name    TEXT,
    counted_at         TEXT,
    is_counted         INTEGER NOT NULL DEFAULT 0
);
