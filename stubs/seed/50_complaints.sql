-- Stand-in seed: Complaints, suggestions and requests (complaint_api). The sender's name, sicil and warehouse are
-- copied from users when a record is created; uploaded files are kept under stubs/.run/uploads/.
CREATE TABLE complaints (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    user_id        INTEGER NOT NULL REFERENCES users(id),
    user_name      TEXT NOT NULL,
    user_sicil     TEXT NOT NULL,
    warehouse_id   INTEGER NOT NULL,
    warehouse_name TEXT NOT NULL,
    type           TEXT NOT NULL,      -- sikayet, oneri, istek
    priority       TEXT NOT NULL,      -- dusuk, normal, yuksek, acil
    subject        TEXT NOT NULL,
    description    TEXT NOT NULL,
    attachment_path TEXT,              -- relative to stubs/.run/
    status         TEXT NOT NULL DEFAULT 'beklemede', -- beklemede, inceleniyor, cozuldu, reddedildi
    admin_response TEXT,
    responded_by   INTEGER REFERENCES users(id),
    responded_at   TEXT,
    created_at     TEXT NOT NULL,
    updated_at     TEXT NOT NULL
);
-- user 3's records, one per way a record can stand after review
INSERT INTO complaints (user_id, user_name, user_sicil, warehouse_id, warehouse_name, type, priority,
        subject, description, status, admin_response, responded_by, responded_at, created_at, updated_at) VALUES
    (3, 'Mehmet Kaya', '3003', 1, 'Merkez Depo', 'sikayet', 'yuksek', 'Forklift aküsü çabuk bitiyor',
        'Sabah vardiyasında forkliftin aküsü iki saatte bitiyor.', 'cozuldu',
        'Akü yenisiyle değiştirildi.', 1, '2025-03-12 10:15:00', '2025-03-10 08:30:00', '2025-03-12 10:15:00'),
    (3, 'Mehmet Kaya', '3003', 1, 'Merkez Depo', 'oneri', 'normal', 'Raf etiketleri büyütülsün',
        'Üst raflardaki etiketler yerden okunamıyor.', 'inceleniyor',
        NULL, NULL, NULL, '2025-03-14 14:05:00', '2025-03-14 16:00:00'),
    (3, 'Mehmet Kaya', '3003', 1, 'Merkez Depo', 'istek', 'dusuk', 'Ek el terminali',
        'Toplama ekibine bir el terminali daha gerekiyor.', 'reddedildi',
        NULL, NULL, NULL, '2025-03-15 09:00:00', '2025-03-16 11:00:00');
