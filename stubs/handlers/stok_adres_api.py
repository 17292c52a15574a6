"""Stand-in for /api/stok_adres_api.php: where a SKU is kept in a warehouse, from the uploaded stock rows.

POST {"action": "get_address", "sku_kodu", "warehouse_id"}    -> the picking address (tip T)
POST {"action": "get_serbestler", "sku_kodu", "warehouse_id"} -> the free pallets (tip P), oldest expiry first
"""
from common import body, fail, rows


def handle(req):
    data = body(req)
    action = data.get("action")
    sku = str(data.get("sku_kodu") or "").strip()
    try:
        warehouse_id = int(data.get("warehouse_id"))
    except (TypeError, ValueError):
        return fail(400, "warehouse_id gerekli")
    if not sku:
        return fail(400, "sku_kodu gerekli")
    if action == "get_address":
        r = req.db.execute("SELECT adres FROM stok_adres WHERE warehouse_id = ? AND sku = ? AND tip = 'T'"
                           " ORDER BY adres LIMIT 1", (warehouse_id, sku)).fetchone()
        if r is None:
            return {"success": False, "message": "Bu ürün için adres bulunamadı"}
        return {"success": True, "adres": r["adres"]}
    if action == "get_serbestler":
        found = rows(req.db.execute(
            "SELECT s.*, (SELECT sku_tanimi FROM products p WHERE p.sku_kodu = s.sku ORDER BY p.id LIMIT 1)"
            " AS sku_tanimi FROM stok_adres s WHERE warehouse_id = ? AND sku = ? AND tip = 'P'"
            " ORDER BY skt, giris_tarihi, id", (warehouse_id, sku)))
        serbestler = [{k: r[k] for k in ("sku_tanimi", "miktar", "birim", "miktar_2", "birim_2", "palet_no",
                                          "adres", "uretim_tarihi", "skt", "giris_tarihi")} for r in found]
        return {"success": True, "count": len(serbestler), "serbestler": serbestler}
    return fail(400, "Bilinmeyen action: %s" % action)
