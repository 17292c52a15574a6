-- Stand-in seed: Market (Getir) product records behind get_market_product.php, by SKU code.
-- state: live (on sale today), archived (a price snapshot of an earlier day), photos (archive photos
-- only), pending (listed, product data not fetched yet). A SKU without a row is unknown to the market.
CREATE TABLE market_products (
    sku_code            TEXT PRIMARY KEY,
    state               TEXT NOT NULL CHECK (state IN ('live', 'archived', 'photos', 'pending')),
    name                TEXT,
    brand_name          TEXT,
    price               REAL,
    struck_price        REAL,
    unit_price          REAL,
    unit_label          TEXT,
    short_description   TEXT,
    ingredients         TEXT,
    details             TEXT,  -- JSON object {key: {"title", "content"}}
    snapshot_date       TEXT,
    pic_count           INTEGER NOT NULL DEFAULT 1
);
INSERT INTO market_products VALUES
    ('100001', 'live', 'Tam Yağlı Süt 1 L', 'Yayla Çiftliği', 42.5, 49.9, 42.5, 'L',
     '<b>Günlük</b> taze inek sütü.', 'İnek sütü',
     '{"storage": {"title": "Saklama Koşulları", "content": "+4 °C altında saklayınız."}, "ingredients": {"title": "İçindekiler", "content": "İnek sütü"}, "shelf_life": {"title": "", "content": "180 gün"}}',
     NULL, 2),
    ('100002', 'archived', 'Yarım Yağlı Süt 1 L', 'Yayla Çiftliği', 39.9, 44.9, 39.9, 'L',
     NULL, NULL, NULL, '2025-03-14', 1),
    ('100003', 'photos', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2025-02-02', 3),
    ('100004', 'pending', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0);
