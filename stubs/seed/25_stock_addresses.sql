-- Stand-in seed: Stock rows per warehouse behind stok_adres_api.php (uploaded stock data).
-- tip 'T': the SKU's picking address (get_address); tip 'P': free pallets in reserve (get_serbestler).
CREATE TABLE stok_adres (
    id            INTEGER PRIMARY KEY,
    warehouse_id  INTEGER NOT NULL,
    sku           TEXT NOT NULL,
    adres         TEXT NOT NULL,
    tip           TEXT NOT NULL CHECK (tip IN ('T', 'P')),
    miktar        REAL NOT NULL,
    birim         TEXT NOT NULL,
    miktar_2      REAL,
    birim_2       TEXT,
    palet_no      TEXT,
    uretim_tarihi TEXT,
    skt           TEXT,
    giris_tarihi  TEXT
);
INSERT INTO stok_adres (warehouse_id, sku, adres, tip, miktar, birim, miktar_2, birim_2, palet_no, uretim_tarihi, skt, giris_tarihi) VALUES
    (1, '100001', 'A-01-02-3', 'T', 36,  'ADET', 3,    'KOLİ', NULL,       '2025-01-10', '2025-07-09', '2025-01-15'),
    (1, '100001', 'R-05-01-1', 'P', 480, 'ADET', 40,   'KOLİ', 'PLT-10001', '2025-01-10', '2025-07-09', '2025-01-15'),
    (1, '100001', 'R-05-02-2', 'P', 150, 'ADET', 12.5, 'KOLİ', 'PLT-10002', '2025-02-03', '2025-08-02', '2025-02-06'),
    (1, '100002', 'A-01-03-1', 'T', 24,  'ADET', 2,    'KOLİ', NULL,       '2025-01-12', '2025-07-11', '2025-01-16'),
    (1, '100006', 'B-02-01-2', 'T', 16,  'ADET', 2,    'KOLİ', NULL,       '2025-02-01', '2025-05-02', '2025-02-03'),
    (1, '100006', 'R-07-04-1', 'P', 320, 'ADET', 40,   'KOLİ', 'PLT-10003', '2025-02-01', '2025-05-02', '2025-02-03'),
    (1, '100012', 'C-04-01-1', 'T', 12,  'ADET', 1,    'KOLİ', NULL,       '2024-11-20', '2026-05-14', '2024-12-01'),
    (1, '100012', 'R-09-01-3', 'P', 576, 'ADET', 48,   'KOLİ', 'PLT-10004', '2024-11-20', '2026-05-14', '2024-12-01'),
    (1, '100016', 'D-01-01-1', 'T', 50,  'ADET', 5,    'BALYA', NULL,      '2024-10-01', '2026-09-30', '2024-10-05'),
    (2, '100001', 'K-02-01-1', 'T', 12,  'ADET', 1,    'KOLİ', NULL,       '2025-01-11', '2025-07-10', '2025-01-17'),
    (2, '100001', 'Y-01-01-1', 'P', 240, 'ADET', 20,   'KOLİ', 'PLT-20001', '2025-01-11', '2025-07-10', '2025-01-17');
