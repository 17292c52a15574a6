-- Stand-in seed: Users, warehouses and the home-screen modules of each user (sign-in, modules, password change).
CREATE TABLE warehouses (
    id   INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);
INSERT INTO warehouses (id, name) VALUES
    (1, 'Merkez Depo'),
    (2, 'Anadolu Depo');

CREATE TABLE users (
    id             INTEGER PRIMARY KEY,
    sicil_no       TEXT NOT NULL UNIQUE,
    password       TEXT NOT NULL,
    name           TEXT NOT NULL,
    role           TEXT NOT NULL,
    warehouse_id   INTEGER NOT NULL REFERENCES warehouses(id),
    warehouse_name TEXT NOT NULL
);
INSERT INTO users (id, sicil_no, password, name, role, warehouse_id, warehouse_name) VALUES
    (1, '1001', '1234', 'Ahmet Yılmaz',  'Depo Sorumlusu',   1, 'Merkez Depo'),
    (2, '2002', '5678', 'Ayşe Demir',    'Sayım Personeli',  2, 'Anadolu Depo'),
    (3, '3003', '0000', 'Mehmet Kaya',   'Toplama Personeli', 1, 'Merkez Depo');

CREATE TABLE mobile_modules (
    id          INTEGER PRIMARY KEY,
    user_id     INTEGER NOT NULL REFERENCES users(id),
    name        TEXT NOT NULL,
    identifier  TEXT NOT NULL,
    icon        TEXT NOT NULL,
    order_index INTEGER NOT NULL,
    is_active   INTEGER NOT NULL DEFAULT 1
);
INSERT INTO mobile_modules (id, user_id, name, identifier, icon, order_index, is_active) VALUES
    -- user 1: every module, plus one inactive
    (1,  1, 'Barkod Tara',       'scan_barcode',    'ic_barcode',        1,  1),
    (2,  1, 'Toplama Raporları', 'toplama_reports', 'ic_reports',        2,  1),
    (3,  1, 'Taban Sayıları',    'taban_sayilari',  'ic_taban_sayilari', 3,  1),
    (4,  1, 'Döngüsel Sayım',    'cycle_count',     'ic_start_count',    4,  1),
    (5,  1, 'Görevlerim',        'my_tasks',        'ic_tasks',          5,  1),
    (6,  1, 'İstek & Şikayet',   'istek_sikayet',   'ic_sikayet',        6,  1),
    (7,  1, 'Getir İstatistik',  'getir_stats',     'ic_getir',          7,  1),
    (8,  1, 'Tehlike Formu',     'tehlike_formu',   'ic_warning',        8,  1),
    (9,  1, 'Ayarlar',           'settings',        'ic_settings',       9,  1),
    (10, 1, 'Sevkiyat',          'sevkiyat',        'ic_reports',        10, 0),
    -- user 2: a smaller set
    (11, 2, 'Döngüsel Sayım',    'cycle_count',     'ic_start_count',    1,  1),
    (12, 2, 'Görevlerim',        'my_tasks',        'ic_tasks',          2,  1),
    (13, 2, 'Ayarlar',           'settings',        'ic_settings',       3,  1),
    -- user 3
    (14, 3, 'Barkod Tara',       'scan_barcode',    'ic_barcode',        1,  1),
    (15, 3, 'Toplama Raporları', 'toplama_reports', 'ic_reports',        2,  1),
    (16, 3, 'Görevlerim',        'my_tasks',        'ic_tasks',          3,  1),
    (17, 3, 'Ayarlar',           'settings',        'ic_settings',       4,  1);
