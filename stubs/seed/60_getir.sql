-- Stand-in seed: Market (Getir) products and their daily price records, from which getir_api computes its statistics.
CREATE TABLE getir_products (
    id          INTEGER PRIMARY KEY,
    name        TEXT NOT NULL,
    brand       TEXT NOT NULL,
    category    TEXT NOT NULL,
    subcategory TEXT NOT NULL,
    weight      REAL NOT NULL   -- the product's weight in the household basket (weighted inflation)
);
INSERT INTO getir_products (id, name, brand, category, subcategory, weight) VALUES
    (1,  'Süt 1 L',              'Pınar',      'Süt & Kahvaltılık', 'Süt',          3),
    (2,  'Beyaz Peynir 500 g',   'Pınar',      'Süt & Kahvaltılık', 'Peynir',       2),
    (3,  'Yumurta 30''lu',       'Keskinoğlu', 'Süt & Kahvaltılık', 'Yumurta',      2),
    (4,  'Domates 1 kg',         'Getir',      'Meyve & Sebze',     'Sebze',        2),
    (5,  'Muz 1 kg',             'Getir',      'Meyve & Sebze',     'Meyve',        1),
    (6,  'Makarna 500 g',        'Filiz',      'Temel Gıda',        'Makarna',      1),
    (7,  'Ayçiçek Yağı 5 L',     'Yudum',      'Temel Gıda',        'Yağ',          1),
    (8,  'Çikolatalı Gofret',    'Ülker',      'Atıştırmalık',      'Çikolata',     1),
    (9,  'Bisküvi',              'Ülker',      'Atıştırmalık',      'Bisküvi',      1),
    (10, 'Çamaşır Deterjanı 4 kg', 'Omo',      'Ev Bakım',          'Çamaşır',      1),
    (11, 'Kola 1 L',             'Coca-Cola',  'İçecek',            'Gazlı İçecek', 1);

-- price: what the customer pays that day; struck_price: the regular price when it is discounted, else NULL
CREATE TABLE getir_prices (
    product_id   INTEGER NOT NULL REFERENCES getir_products(id),
    price_date   TEXT NOT NULL,
    price        REAL NOT NULL,
    struck_price REAL,
    PRIMARY KEY (product_id, price_date)
);
INSERT INTO getir_prices (product_id, price_date, price, struck_price) VALUES
    (1, '2025-05-01', 30, NULL),  (1, '2025-05-30', 32, NULL),  (1, '2025-05-31', 33, NULL),
    (2, '2025-05-01', 150, NULL), (2, '2025-05-30', 160, NULL), (2, '2025-05-31', 165, NULL),
    (3, '2025-05-01', 120, NULL), (3, '2025-05-30', 125, NULL), (3, '2025-05-31', 120, 150),
    (4, '2025-05-01', 40, NULL),  (4, '2025-05-30', 50, NULL),  (4, '2025-05-31', 55, NULL),
    (5, '2025-05-01', 60, NULL),  (5, '2025-05-30', 55, NULL),  (5, '2025-05-31', 50, NULL),
    (6, '2025-05-01', 20, NULL),  (6, '2025-05-30', 20, NULL),  (6, '2025-05-31', 21, NULL),
    (7, '2025-05-01', 300, NULL), (7, '2025-05-30', 280, 350),  (7, '2025-05-31', 245, 350),
    (8, '2025-05-01', 10, 12.5),  (8, '2025-05-30', 10, 12.5),  (8, '2025-05-31', 10, 12.5),
    (9, '2025-05-01', 15, NULL),  (9, '2025-05-30', 15, NULL),  (9, '2025-05-31', 9, 18),
    (10, '2025-05-01', 250, NULL), (10, '2025-05-30', 250, NULL), (10, '2025-05-31', 260, NULL),
    (11, '2025-05-01', 40, NULL);  -- no longer listed
