"""Stand-in for /api/sync_api.php: product master data for the app's local barcode cache.

GET  ?endpoint=changes&since=N  the products changed after change number N (N=0: every live product),
                                deleted ones with is_deleted=1, and "version", the number to ask from next.
POST ?endpoint=product          the back office's edit: {"barkod": ..., <fields>} changes a product,
                                {"barkod": ..., "is_deleted": 1} deletes it.
"""
import hashlib
from datetime import datetime

from common import FMT, body, fail, now, rows

FIELDS = ("sku_kodu", "sku_tanimi", "birim", "raf_omru", "sakincali_sevk_suresi", "siniflandirma_kodu",
          "grup_kodu", "kucuk_birim", "buyuk_birim", "sim", "net_agirlik", "brut_agirlik", "en", "boy",
          "yukseklik", "desi", "giriste_skt_knt_suresi", "giris_tarihi", "storage_type", "sap_item_code",
          "is_deleted")


def handle(req):
    endpoint = req.query.get("endpoint", "")
    if endpoint == "changes" and req.method == "GET":
        return changes(req)
    if endpoint == "product" and req.method == "POST":
        return save_product(req)
    return fail(404, "Bilinmeyen endpoint: %s" % endpoint)


def version(db):
    return db.execute("SELECT COALESCE(MAX(change_seq), 0) FROM products").fetchone()[0]


def changes(req):
    try:
        since = int(req.query.get("since", "0"))
    except ValueError:
        return fail(400, "since bir sayı olmalı")
    if since <= 0:
        found = req.db.execute("SELECT * FROM products WHERE is_deleted = 0 ORDER BY id")
    else:
        found = req.db.execute("SELECT * FROM products WHERE change_seq > ? ORDER BY change_seq", (since,))
    products = []
    for p in rows(found):
        p["data_hash"] = hashlib.md5("|".join(str(p[f]) for f in FIELDS).encode("utf-8")).hexdigest()
        p["timestamp"] = int(datetime.strptime(p["updated_at"], FMT).timestamp() * 1000)
        del p["change_seq"]
        products.append(p)
    return {"success": True, "version": version(req.db), "count": len(products), "products": products}


def save_product(req):
    data = body(req)
    barkod = str(data.get("barkod") or "").strip()
    if not barkod:
        return fail(400, "barkod gerekli")
    values = {f: data[f] for f in FIELDS if f in data}
    seq = version(req.db) + 1
    if req.db.execute("SELECT 1 FROM products WHERE barkod = ?", (barkod,)).fetchone() is None:
        return fail(404, "Ürün bulunamadı")
    sets = "".join("%s = ?, " % f for f in values)
    req.db.execute("UPDATE products SET " + sets + "change_seq = ?, updated_at = ? WHERE barkod = ?",
                   list(values.values()) + [seq, now(), barkod])
    return {"success": True, "message": "Ürün kaydedildi", "version": seq}
