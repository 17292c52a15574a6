"""Stand-in for /api/cycle_count_api.php: cycle counts. POST JSON, "action" picks the operation.

Choosing stock (filters, sort, pages), count sessions with one item per stock row of the chosen SKUs
that the sent filters let through, counting items and completing a session. Business errors answer 200
with success false and a message.
"""
import json
import math

from common import body, fail, now, row, rows

SORTS = {"sku_kodu", "sku_tanimi", "grup_kodu", "adres", "miktar"}
STREET = "substr(adres, 1, instr(adres || '-', '-') - 1)"  # the part of an address before the first "-"
SESSION_FIELDS = ("id, session_name, warehouse_id, created_by_name, created_by_sicil, status, total_items,"
                  " counted_items, progress_percentage, created_at, completed_at, completed_by_name")


def handle(req):
    if req.method != "POST":
        return fail(405, "POST ister")
    data = body(req) or {}
    action = data.get("action", "")
    fn = ACTIONS.get(action)
    if fn is None:
        return fail(400, "Bilinmeyen action: %s" % action)
    return fn(req.db, data)


def ok(message, **data):
    return {"success": True, "message": message, "data": data}


def refuse(message):
    return {"success": False, "message": message}


def split(value):
    return [v.strip() for v in str(value).split(",") if v.strip()]


def stock_where(data):
    """WHERE clause and its values for a warehouse's stock rows under the app's filters (all strings)."""
    sql, args = ["warehouse_id = ?"], [int(data.get("warehouse_id") or 0)]
    f = data.get("filters") or {}
    for key, col in (("tip", "tip"), ("siniflandirma_kodu", "siniflandirma_kodu"), ("grup_kodu", "grup_kodu"),
                     ("sku_kodu", "sku_kodu"), ("adres", STREET)):
        if f.get(key):
            vals = split(f[key])
            sql.append("%s IN (%s)" % (col, ",".join("?" * len(vals))))
            args += vals
    if f.get("adres_min"):
        sql.append("adres >= ?")
        args.append(f["adres_min"])
    if f.get("adres_max"):  # inclusive: an address that starts with the bound is still within it
        sql.append("substr(adres, 1, length(?)) <= ?")
        args += [f["adres_max"], f["adres_max"]]
    if f.get("miktar_min"):
        sql.append("miktar >= ?")
        args.append(float(f["miktar_min"]))
    if f.get("miktar_max"):
        sql.append("miktar <= ?")
        args.append(float(f["miktar_max"]))
    return " AND ".join(sql), args


def get_filter_options(db, data):
    wid = int(data.get("warehouse_id") or 0)

    def distinct(col):
        return [r[0] for r in db.execute(
            "SELECT DISTINCT %s FROM cycle_stock WHERE warehouse_id = ? ORDER BY 1" % col, (wid,))]
    return ok("OK", grup_kodlari=distinct("grup_kodu"), siniflandirma_kodlari=distinct("siniflandirma_kodu"),
              adres_sokaklari=distinct(STREET))


def get_stock_items(db, data):
    where, args = stock_where(data)
    page = max(int(data.get("page") or 1), 1)
    limit = max(int(data.get("limit") or 50), 1)
    sort_by = data.get("sort_by") if data.get("sort_by") in SORTS else "sku_kodu"
    order = "DESC" if str(data.get("sort_order", "")).upper() == "DESC" else "ASC"
    total = db.execute("SELECT COUNT(*) FROM cycle_stock WHERE " + where, args).fetchone()[0]
    items = rows(db.execute(
        "SELECT * FROM cycle_stock WHERE %s ORDER BY %s %s, sku_kodu, adres LIMIT ? OFFSET ?"
        % (where, sort_by, order), args + [limit, (page - 1) * limit]))
    return ok("OK", items=items, pagination={"page": page, "limit": limit, "total": total,
                                             "total_pages": math.ceil(total / limit)})


def get_filtered_skus(db, data):
    where, args = stock_where(data)
    skus = [r[0] for r in db.execute(
        "SELECT DISTINCT sku_kodu FROM cycle_stock WHERE %s ORDER BY sku_kodu" % where, args)]
    return ok("OK", sku_list=skus, total=len(skus))


def create_session(db, data):
    name = str(data.get("session_name") or "").strip()
    skus = [str(s) for s in data.get("selected_items") or []]
    wid = int(data.get("warehouse_id") or 0)
    if not name:
        return refuse("Sayım adı gerekli")
    if not skus:
        return refuse("Seçili ürün yok")
    # the chosen SKUs' stock rows that the list's filters (sent as filter_criteria) let through
    where, args = stock_where({"warehouse_id": wid, "filters": data.get("filter_criteria")})
    where += " AND sku_kodu IN (%s)" % ",".join("?" * len(skus))
    args += skus
    count = db.execute("SELECT COUNT(*) FROM cycle_stock WHERE " + where, args).fetchone()[0]
    if count == 0:
        return refuse("Seçilen ürünler stokta bulunamadı")
    sid = db.execute(
        "INSERT INTO cycle_sessions (session_name, warehouse_id, created_by_user_id, created_by_name,"
        " created_by_sicil, status, filter_criteria, total_items, created_at) VALUES (?,?,?,?,?,'aktif',?,?,?)",
        (name, wid, int(data.get("user_id") or 0), str(data.get("user_name") or ""),
         str(data.get("user_sicil") or ""), json.dumps(data.get("filter_criteria") or {}, ensure_ascii=False),
         count, now())).lastrowid
    db.execute(
        "INSERT INTO cycle_items (session_id, siniflandirma_kodu, grup_kodu, barkod, sku_kodu, sku_tanimi, tip,"
        " giris_tarihi, skt, sistem_miktari, birim, miktar_2, birim_2, adres)"
        " SELECT ?, siniflandirma_kodu, grup_kodu, barkod, sku_kodu, sku_tanimi, tip, giris_tarihi, skt, miktar,"
        " birim, miktar_2, birim_2, adres FROM cycle_stock WHERE %s ORDER BY sku_kodu, adres" % where, [sid] + args)
    return ok("Sayım oluşturuldu (%d ürün)" % count, session_id=sid, session_name=name, total_items=count)


def session_json(r):
    s = dict(r)
    for key in ("created_by_sicil", "completed_at", "completed_by_name"):
        s[key] = s[key] or ""
    return s


def get_sessions(db, data):
    sql, args = "SELECT %s FROM cycle_sessions WHERE warehouse_id = ?" % SESSION_FIELDS, [
        int(data.get("warehouse_id") or 0)]
    if data.get("status", "all") != "all":
        sql += " AND status = ?"
        args.append(data["status"])
    return ok("OK", sessions=[session_json(r) for r in db.execute(sql + " ORDER BY id DESC", args)])


def item_json(r):
    item = dict(r)
    item["is_counted"] = bool(item["is_counted"])
    for key in ("notes", "counted_by_name", "counted_at"):
        item[key] = item[key] or ""
    return item


def get_session_items(db, data):
    sid = int(data.get("session_id") or 0)
    session = row(db.execute("SELECT %s FROM cycle_sessions WHERE id = ?" % SESSION_FIELDS, (sid,)).fetchone())
    if session is None:
        return refuse("Sayım bulunamadı")
    items = db.execute("SELECT * FROM cycle_items WHERE session_id = ? ORDER BY id", (sid,))
    return ok("OK", session=session_json(session), items=[item_json(r) for r in items])


def save_count(db, data):
    item = row(db.execute(
        "SELECT i.id, i.session_id, i.sistem_miktari, s.status FROM cycle_items i"
        " JOIN cycle_sessions s ON s.id = i.session_id WHERE i.id = ?", (int(data.get("item_id") or 0),)).fetchone())
    if item is None:
        return refuse("Kalem bulunamadı")
    if item["status"] != "aktif":
        return refuse("Bu sayım aktif değil")
    sayim = float(data["sayim_miktari"])
    db.execute(
        "UPDATE cycle_items SET sayim_miktari = ?, fark = ?, notes = ?, counted_by_name = ?, counted_at = ?,"
        " is_counted = 1 WHERE id = ?",
        (sayim, round(sayim - item["sistem_miktari"], 4), str(data.get("notes") or ""),
         str(data.get("user_name") or ""), now(), item["id"]))
    db.execute(
        "UPDATE cycle_sessions SET counted_items = (SELECT COUNT(*) FROM cycle_items WHERE session_id = ?"
        " AND is_counted = 1) WHERE id = ?", (item["session_id"], item["session_id"]))
    db.execute("UPDATE cycle_sessions SET progress_percentage = round(counted_items * 100.0 / total_items, 2)"
               " WHERE id = ?", (item["session_id"],))
    saved = db.execute("SELECT * FROM cycle_items WHERE id = ?", (item["id"],)).fetchone()
    return ok("Sayım kaydedildi", item=item_json(saved))


def complete_session(db, data):
    sid = int(data.get("session_id") or 0)
    session = row(db.execute("SELECT status FROM cycle_sessions WHERE id = ?", (sid,)).fetchone())
    if session is None:
        return refuse("Sayım bulunamadı")
    if session["status"] != "aktif":
        return refuse("Bu sayım aktif değil")
    db.execute("UPDATE cycle_sessions SET status = 'tamamlandi', completed_at = ?, completed_by_name = ?"
               " WHERE id = ?", (now(), str(data.get("user_name") or ""), sid))
    return ok("Sayım tamamlandı", session_id=sid)


ACTIONS = {f.__name__: f for f in (get_filter_options, get_stock_items, get_filtered_skus, create_session,
                                    get_sessions, get_session_items, save_count, complete_session)}
