-- Stand-in seed: Picking-eye reports, their items and the items' history (reports.php; ReportsActivity,
-- ReportDetailActivity, BarcodeDetailActivity). Dates are 'YYYY-MM-DD HH:MM:SS'.
CREATE TABLE reports (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    rapor_adi          TEXT NOT NULL,
    warehouse_id       INTEGER NOT NULL REFERENCES warehouses(id),
    created_by_user_id INTEGER NOT NULL,
    created_by_name    TEXT NOT NULL,
    created_by_sicil   TEXT NOT NULL,
    durum              TEXT NOT NULL DEFAULT 'aktif',   -- aktif | tamamlandi | iptal
    created_at         TEXT NOT NULL,
    updated_at         TEXT NOT NULL,
    tamamlanma_tarihi  TEXT,
    last_changed_by    INTEGER NOT NULL               -- user of the last change: "new" badge for the others
);

CREATE TABLE report_items (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    rapor_id           INTEGER NOT NULL REFERENCES reports(id),
    barkod             TEXT NOT NULL,
    sku_kodu           TEXT NOT NULL DEFAULT '',
    sku_tanimi         TEXT NOT NULL DEFAULT '',
    adres              TEXT NOT NULL DEFAULT '',
    sayi               INTEGER NOT NULL DEFAULT 0,
    urt_tarihi         TEXT NOT NULL DEFAULT '',
    skt_tarihi         TEXT NOT NULL DEFAULT '',
    stok               INTEGER NOT NULL DEFAULT 0,
    kalan              INTEGER NOT NULL DEFAULT 0,
    fark               INTEGER NOT NULL DEFAULT 0,     -- kalan - stok
    created_by_user_id INTEGER NOT NULL,
    created_by_name    TEXT NOT NULL,
    created_by_sicil   TEXT NOT NULL,
    updated_by_user_id INTEGER NOT NULL DEFAULT 0,
    updated_by_name    TEXT NOT NULL DEFAULT '',
    created_at         TEXT NOT NULL,
    updated_at         TEXT NOT NULL,
    version            INTEGER NOT NULL DEFAULT 1,
    is_deleted         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE report_item_history (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    item_id    INTEGER NOT NULL,
    islem      TEXT NOT NULL,                         -- CREATE | UPDATE | DELETE
    aciklama   TEXT NOT NULL,
    old_value  TEXT NOT NULL DEFAULT '',
    new_value  TEXT NOT NULL DEFAULT '',
    user_id    INTEGER NOT NULL,
    user_name  TEXT NOT NULL,
    created_at TEXT NOT NULL
);

-- When a warehouse's reports or items last changed, in ms since the epoch (check_updates).
CREATE TABLE report_changes (
    warehouse_id INTEGER PRIMARY KEY,
    changed_ms   INTEGER NOT NULL
);

INSERT INTO reports (id, rapor_adi, warehouse_id, created_by_user_id, created_by_name, created_by_sicil,
                     durum, created_at, updated_at, tamamlanma_tarihi, last_changed_by) VALUES
    (1, 'Rapor_0302_118', 1, 3, 'Mehmet Kaya', '3003', 'tamamlandi', '2024-02-03 09:12:00', '2024-02-03 16:40:00', '2024-02-03 16:40:00', 3),
    (2, 'Rapor_1103_507', 2, 2, 'Ayşe Demir',  '2002', 'aktif',      '2024-03-11 08:05:00', '2024-03-11 10:22:00', NULL, 2);

INSERT INTO report_items (id, rapor_id, barkod, sku_kodu, sku_tanimi, adres, sayi, stok, kalan, fark,
                          created_by_user_id, created_by_name, created_by_sicil, created_at, updated_at) VALUES
    (1, 1, '8690000990011', 'SKU-990011', 'Ayçiçek Yağı 1 L',  'A-01-02', 3, 12, 10, -2, 3, 'Mehmet Kaya', '3003', '2024-02-03 09:20:00', '2024-02-03 09:20:00'),
    (2, 2, '8690000990028', 'SKU-990028', 'Pirinç Baldo 1 kg', 'B-04-01', 1, 20, 20,  0, 2, 'Ayşe Demir',  '2002', '2024-03-11 08:10:00', '2024-03-11 08:10:00'),
    (3, 2, '8690000990035', 'SKU-990035', 'Çay 500 g',         'B-04-03', 2, 8,  11,  3, 2, 'Ayşe Demir',  '2002', '2024-03-11 10:22:00', '2024-03-11 10:22:00');

INSERT INTO report_item_history (item_id, islem, aciklama, old_value, new_value, user_id, user_name, created_at) VALUES
    (1, 'CREATE', 'Stok: 12, Fiili: 10, Fark: -2', '', '12/10/-2', 3, 'Mehmet Kaya', '2024-02-03 09:20:00'),
    (2, 'CREATE', 'Stok: 20, Fiili: 20, Fark: 0',  '', '20/20/0',  2, 'Ayşe Demir',  '2024-03-11 08:10:00'),
    (3, 'CREATE', 'Stok: 8, Fiili: 11, Fark: 3',   '', '8/11/3',   2, 'Ayşe Demir',  '2024-03-11 10:22:00');
