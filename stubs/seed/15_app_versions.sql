-- Stand-in seed: Published app versions; the update check compares the newest with the installed versionCode (1).
CREATE TABLE app_versions (
    id            INTEGER PRIMARY KEY,
    version_code  INTEGER NOT NULL UNIQUE,
    version_name  TEXT NOT NULL,
    download_url  TEXT NOT NULL,
    release_notes TEXT NOT NULL
);
INSERT INTO app_versions (id, version_code, version_name, download_url, release_notes) VALUES
    (1, 1, '1.0', 'https://warehouse.example/downloads/dincerstok-1.0.apk', 'İlk sürüm'),
    (2, 2, '1.1', 'https://warehouse.example/downloads/dincerstok-1.1.apk', 'Şifre değiştirme ve hata düzeltmeleri');
