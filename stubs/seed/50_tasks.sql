-- Stand-in seed: Tasks ("Görevlerim"): each task is assigned to one user in one warehouse and holds a grid of
-- columns, rows and cells. A task's stats, progress and status are computed from its rows' statuses.
CREATE TABLE tasks (
    id          INTEGER PRIMARY KEY,
    user_id     INTEGER NOT NULL REFERENCES users(id),
    warehouse_id INTEGER NOT NULL REFERENCES warehouses(id),
    name        TEXT NOT NULL,
    description TEXT,
    created_by  INTEGER NOT NULL REFERENCES users(id),
    created_at  TEXT NOT NULL,
    due_date    TEXT
);
CREATE TABLE task_columns (
    id           INTEGER PRIMARY KEY,
    task_id      INTEGER NOT NULL REFERENCES tasks(id),
    column_name  TEXT NOT NULL,
    column_order INTEGER NOT NULL,
    is_editable  INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE task_rows (
    id        INTEGER PRIMARY KEY,
    task_id   INTEGER NOT NULL REFERENCES tasks(id),
    status    TEXT NOT NULL DEFAULT 'bekliyor',  -- bekliyor, tamamlandi, atlandi
    row_order INTEGER NOT NULL
);
CREATE TABLE task_cells (
    id        INTEGER PRIMARY KEY,
    row_id    INTEGER NOT NULL REFERENCES task_rows(id),
    column_id INTEGER NOT NULL REFERENCES task_columns(id),
    value     TEXT NOT NULL DEFAULT ''
);

INSERT INTO tasks (id, user_id, warehouse_id, name, description, created_by, created_at, due_date) VALUES
    -- user 3: Merkez Depo (read only in the tests) and one in Anadolu Depo
    (301, 3, 1, 'Raf düzenleme - A koridoru', 'A koridorundaki rafları kontrol et', 1, '2024-03-01 09:30:00', '2020-01-15'),
    (302, 3, 1, 'Sayım kontrolü', NULL, 1, '2024-02-10 14:00:00', NULL),
    (303, 3, 1, 'Etiket yenileme', '', 1, '2024-03-05 08:00:00', '2099-12-31'),
    (304, 3, 2, 'Anadolu sevkiyat', NULL, 2, '2024-03-02 10:00:00', NULL),
    -- user 1: one task per test that changes rows
    (101, 1, 1, 'Sevkiyat hazırlığı', 'Rampa 2', 1, '2024-03-10 11:00:00', '2099-06-30'),
    (102, 1, 1, 'Fiyat etiketi kontrolü', NULL, 1, '2024-03-11 11:00:00', NULL),
    (103, 1, 1, 'Koli sayımı', NULL, 1, '2024-03-12 11:00:00', NULL);

INSERT INTO task_columns (id, task_id, column_name, column_order, is_editable) VALUES
    (3011, 301, 'Ürün Adı', 1, 1),
    (3012, 301, 'SKU Kodu', 2, 1),
    (3013, 301, 'Adres',    3, 0),
    (3014, 301, 'Sayılan',  4, 1),
    (3021, 302, 'Ürün Adı', 1, 0),
    (3041, 304, 'Ürün Adı', 1, 0),
    (1011, 101, 'Ürün Adı', 1, 0),
    (1021, 102, 'Ürün Adı', 1, 0),
    (1022, 102, 'Raf Fiyatı', 2, 1),
    (1031, 103, 'Ürün Adı', 1, 0),
    (1032, 103, 'Sayılan', 2, 1);

INSERT INTO task_rows (id, task_id, status, row_order) VALUES
    (30101, 301, 'tamamlandi', 1), (30102, 301, 'atlandi', 2), (30103, 301, 'bekliyor', 4),
    (30104, 301, 'bekliyor', 3),
    (30201, 302, 'tamamlandi', 1), (30202, 302, 'tamamlandi', 2),
    (30401, 304, 'bekliyor', 1),
    (10101, 101, 'bekliyor', 1), (10102, 101, 'bekliyor', 2),
    (10201, 102, 'bekliyor', 1),
    (10301, 103, 'bekliyor', 1);

INSERT INTO task_cells (id, row_id, column_id, value) VALUES
    (1, 30101, 3011, 'Süt 1L'),     (2, 30101, 3012, 'SKU-100'), (3, 30101, 3013, 'A12-03-B'), (4, 30101, 3014, '12'),
    (5, 30102, 3011, 'Ekmek'),      (6, 30102, 3012, 'SKU-200'), (7, 30102, 3013, 'C01-01-A'),
    (8, 30104, 3011, 'Yoğurt 500g'), (9, 30104, 3012, 'SKU-300'), (10, 30104, 3013, 'B07-02-C'),
    (11, 30103, 3011, 'Çay 1kg'),   (12, 30103, 3012, 'SKU-400'), (13, 30103, 3013, 'A01-05-D'),
    (14, 30201, 3021, 'Un'), (15, 30202, 3021, 'Şeker'),
    (16, 30401, 3041, 'Pirinç'),
    (17, 10101, 1011, 'Makarna'), (18, 10102, 1011, 'Zeytinyağı'),
    (19, 10201, 1021, 'Peynir'), (20, 10201, 1022, '89,90'),
    (21, 10301, 1031, 'Koli A'), (22, 10301, 1032, '5');
