"""Stand-in for /api/reports.php (warehouse-api.example and warehouse.example): picking-eye reports and their items.

POST JSON {"action": ...}; every answer is HTTP 200 with "success" (and "message" when false),
because the app sends any other status to its error callback.
"""
import time

from common import body, now, row, rows


def handle(req):
    data = body(req)
    fn = ACTIONS.get(data.get("action"))
    if fn is None:
        return no("Bilinmeyen işlem: %s" % data.get("action"))
    return fn(req.db, data)


def no(message):
    return {"success": False, "message": message}


def num(data, key):
    try:
        return int(data.get(key) or 0)
    except (TypeError, ValueError):
        return 0


def text(data, key):
    v = data.get(key)
    return "" if v is None else str(v).strip()


def touch(db, warehouse_id, report_id, user_id):
    """Marks a change: the report's updated_at and the warehouse's change time for check_updates."""
    ms = int(time.time() * 1000)
    db.execute("INSERT INTO report_changes (warehouse_id, changed_ms) VALUES (?, ?)"
               " ON CONFLICT(warehouse_id) DO UPDATE SET changed_ms = excluded.changed_ms", (warehouse_id, ms))
    if report_id:
        db.execute("UPDATE reports SET updated_at = ?, last_changed_by = ? WHERE id = ?", (now(), user_id, report_id))


def report_json(db, r, user_id):
    r = dict(r)
    r["toplam_kalem"] = db.execute("SELECT COUNT(*) FROM report_items WHERE rapor_id = ? AND is_deleted = 0",
                                   (r["id"],)).fetchone()[0]
    r["has_updates"] = r.pop("last_changed_by") != user_id
    return r


def item_json(r):
    r = dict(r)
    r["is_deleted"] = bool(r["is_deleted"])
    r["sync_status"] = "synced"
    return r


def find_report(db, data):
    return db.execute("SELECT * FROM reports WHERE id = ? AND warehouse_id = ?",
                      (num(data, "report_id"), num(data, "warehouse_id"))).fetchone()


def history(db, item_id, islem, aciklama, old, new, data):
    db.execute("INSERT INTO report_item_history (item_id, islem, aciklama, old_value, new_value, user_id, user_name,"
               " created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
               (item_id, islem, aciklama, old, new, num(data, "user_id"), text(data, "user_name"), now()))


def create_report(db, data):
    name, wid, uid = text(data, "report_name"), num(data, "warehouse_id"), num(data, "user_id")
    if not name or not wid or not uid:
        return no("Rapor adı, depo ve kullanıcı gerekli")
    if db.execute("SELECT 1 FROM reports WHERE warehouse_id = ? AND rapor_adi = ? AND durum = 'aktif'",
                  (wid, name)).fetchone():
        return no("Bu adla aktif bir rapor zaten var: %s" % name)
    t = now()
    cur = db.execute("INSERT INTO reports (rapor_adi, warehouse_id, created_by_user_id, created_by_name,"
                     " created_by_sicil, durum, created_at, updated_at, last_changed_by)"
                     " VALUES (?, ?, ?, ?, ?, 'aktif', ?, ?, ?)",
                     (name, wid, uid, text(data, "user_name"), text(data, "user_sicil"), t, t, uid))
    touch(db, wid, None, uid)
    r = db.execute("SELECT * FROM reports WHERE id = ?", (cur.lastrowid,)).fetchone()
    return {"success": True, "message": "Rapor oluşturuldu", "report": report_json(db, r, uid)}


def get_reports(db, data):
    rs = db.execute("SELECT * FROM reports WHERE warehouse_id = ? ORDER BY id DESC", (num(data, "warehouse_id"),))
    return {"success": True, "reports": [report_json(db, r, num(data, "user_id")) for r in rs.fetchall()]}


def check_updates(db, data):
    r = db.execute("SELECT changed_ms FROM report_changes WHERE warehouse_id = ?", (num(data, "warehouse_id"),)).fetchone()
    return {"success": True, "has_updates": r is not None and r[0] > num(data, "last_update")}


def complete_report(db, data):
    r = find_report(db, data)
    if r is None:
        return no("Rapor bulunamadı")
    t = now()
    db.execute("UPDATE reports SET durum = 'tamamlandi', tamamlanma_tarihi = ? WHERE id = ?", (t, r["id"]))
    touch(db, r["warehouse_id"], r["id"], num(data, "user_id"))
    return {"success": True, "message": "Rapor tamamlandı"}


def delete_report(db, data):
    r = find_report(db, data)
    if r is None:
        return no("Rapor bulunamadı")
    db.execute("DELETE FROM report_item_history WHERE item_id IN (SELECT id FROM report_items WHERE rapor_id = ?)",
               (r["id"],))
    db.execute("DELETE FROM report_items WHERE rapor_id = ?", (r["id"],))
    db.execute("DELETE FROM reports WHERE id = ?", (r["id"],))
    touch(db, r["warehouse_id"], None, num(data, "user_id"))
    return {"success": True, "message": "Rapor silindi"}


def get_report_items(db, data):
    r = find_report(db, data)
    if r is None:
        return no("Rapor bulunamadı")
    items = db.execute("SELECT * FROM report_items WHERE rapor_id = ? AND is_deleted = 0 ORDER BY id DESC", (r["id"],))
    return {"success": True, "items": [item_json(i) for i in items.fetchall()]}


def add_report_item(db, data):
    r = find_report(db, data)
    if r is None:
        return no("Rapor bulunamadı")
    barkod = text(data, "barkod")
    if not barkod:
        return no("Barkod gerekli")
    stok, kalan, t = num(data, "stok"), num(data, "kalan"), now()
    cur = db.execute(
        "INSERT INTO report_items (rapor_id, barkod, sku_kodu, sku_tanimi, adres, sayi, stok, kalan, fark,"
        " created_by_user_id, created_by_name, created_by_sicil, created_at, updated_at)"
        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        (r["id"], barkod, text(data, "sku_kodu"), text(data, "sku_tanimi"), text(data, "adres"), num(data, "sayi"),
         stok, kalan, kalan - stok, num(data, "user_id"), text(data, "user_name"), text(data, "user_sicil"), t, t))
    history(db, cur.lastrowid, "CREATE", "Stok: %d, Fiili: %d, Fark: %d" % (stok, kalan, kalan - stok),
            "", "%d/%d/%d" % (stok, kalan, kalan - stok), data)
    touch(db, r["warehouse_id"], r["id"], num(data, "user_id"))
    item = db.execute("SELECT * FROM report_items WHERE id = ?", (cur.lastrowid,)).fetchone()
    return {"success": True, "message": "Ürün eklendi", "item": item_json(item)}


def find_item(db, data, item_id):
    return db.execute("SELECT i.* FROM report_items i JOIN reports r ON r.id = i.rapor_id"
                      " WHERE i.id = ? AND r.warehouse_id = ? AND i.is_deleted = 0",
                      (item_id, num(data, "warehouse_id"))).fetchone()


def update_report_item_with_history(db, data):
    i = find_item(db, data, num(data, "item_id"))
    if i is None:
        return no("Rapor kalemi bulunamadı")
    stok, kalan = num(data, "stok"), num(data, "kalan")
    old = (i["stok"], i["kalan"], i["fark"])
    db.execute("UPDATE report_items SET stok = ?, kalan = ?, fark = ?, adres = ?, urt_tarihi = ?, skt_tarihi = ?,"
               " sayi = ?, updated_by_user_id = ?, updated_by_name = ?, updated_at = ?, version = version + 1"
               " WHERE id = ?",
               (stok, kalan, kalan - stok, text(data, "adres"), text(data, "urt_tarihi"), text(data, "skt_tarihi"),
                num(data, "sayi"), num(data, "user_id"), text(data, "user_name"), now(), i["id"]))
    history(db, i["id"], "UPDATE", "Stok: %d → %d, Fiili: %d → %d, Fark: %d → %d"
            % (old[0], stok, old[1], kalan, old[2], kalan - stok),
            "%d/%d/%d" % old, "%d/%d/%d" % (stok, kalan, kalan - stok), data)
    touch(db, num(data, "warehouse_id"), i["rapor_id"], num(data, "user_id"))
    return {"success": True, "message": "Rapor kalemi güncellendi"}


def delete_report_items(db, data):
    ids = data.get("item_ids") if isinstance(data.get("item_ids"), list) else []
    found = [i for i in (find_item(db, data, n) for n in ids) if i is not None]
    if not found or len(found) != len(ids):
        return no("Rapor kalemi bulunamadı")
    for i in found:
        db.execute("UPDATE report_items SET is_deleted = 1, updated_at = ? WHERE id = ?", (now(), i["id"]))
        history(db, i["id"], "DELETE", "Rapordan silindi", "%d/%d/%d" % (i["stok"], i["kalan"], i["fark"]), "", data)
        touch(db, num(data, "warehouse_id"), i["rapor_id"], num(data, "user_id"))
    return {"success": True, "message": "%d kalem silindi" % len(found)}


def get_item_history(db, data):
    if db.execute("SELECT 1 FROM report_items i JOIN reports r ON r.id = i.rapor_id WHERE i.id = ? AND r.warehouse_id = ?",
                  (num(data, "item_id"), num(data, "warehouse_id"))).fetchone() is None:
        return no("Rapor kalemi bulunamadı")
    hs = rows(db.execute("SELECT created_at AS date, islem AS type, aciklama AS description, user_name AS user,"
                         " old_value, new_value FROM report_item_history WHERE item_id = ? ORDER BY id DESC",
                         (num(data, "item_id"),)))
    return {"success": True, "history": hs}


def get_barcode_report_info(db, data):
    """The barcode's newest row in the warehouse's reports, active reports first."""
    i = row(db.execute("SELECT i.* FROM report_items i JOIN reports r ON r.id = i.rapor_id"
                       " WHERE i.barkod = ? AND r.warehouse_id = ? AND i.is_deleted = 0"
                       " ORDER BY r.durum = 'aktif' DESC, i.id DESC LIMIT 1",
                       (text(data, "barcode"), num(data, "warehouse_id"))).fetchone())
    if i is None:
        return no("Bu barkod hiçbir raporda yok")
    return {"success": True, "report_item": item_json(i)}


ACTIONS = {f.__name__: f for f in (create_report, get_reports, check_updates, complete_report, delete_report,
                                    get_report_items, add_report_item, update_report_item_with_history,
                                    delete_report_items, get_item_history, get_barcode_report_info)}
