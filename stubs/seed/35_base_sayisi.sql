-- Stand-in seed: Base counts (taban sayısı) per barcode: every report with who, where and when; the latest one is
-- the barcode's value (rows in time order). Barcodes 8690000000028, ...035 and ...073 have none yet.
CREATE TABLE base_sayisi_reports (
    id             INTEGER PRIMARY KEY,
    barkod         TEXT NOT NULL,
    base_sayisi    INTEGER NOT NULL,
    user_id        INTEGER,
    user_name      TEXT,
    user_code      TEXT,
    warehouse_id   INTEGER,
    warehouse_name TEXT,
    note           TEXT,
    created_at     TEXT NOT NULL
);
CREATE INDEX idx_base_sayisi_barkod ON base_sayisi_reports (barkod);
INSERT INTO base_sayisi_reports (barkod, base_sayisi, user_id, user_name, user_code, warehouse_id, warehouse_name, note, created_at) VALUES
    ('8690000000011', 24, 2, 'Ayşe Demir',   '2002', 2, 'Anadolu Depo', 'Koli içi 24',         '2026-01-05 14:30:00'),
    ('8690000000042', 40, 3, 'Mehmet Kaya',  '3003', 1, 'Merkez Depo',  '',                    '2025-11-20 09:00:00'),
    ('8690000000042', 48, 1, 'Ahmet Yılmaz', '1001', 1, 'Merkez Depo',  'Palet düzeni değişti', '2026-02-10 08:15:00'),
    ('8690000000059', 12, 1, 'Ahmet Yılmaz', '1001', 1, 'Merkez Depo',  '',                    '2026-03-01 10:00:00'),
    ('8690000000066', 6,  2, 'Ayşe Demir',   '2002', 2, 'Anadolu Depo', '',                    '2026-03-02 11:45:00');
