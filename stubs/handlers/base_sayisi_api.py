"""Stand-in for /api/base_sayisi_api.php: base counts (taban sayısı) per barcode: look-up and reports.

POST JSON {"action": "get", "barkod"} or {"action": "report", "barkod", "base_sayisi", "user_id",
"user_name", "user_code", "warehouse_id", "warehouse_name", "note"}. Every report is kept with who,
where and when; a barcode's value is its latest report.
"""
from common import body, fail, now


def handle(req):
    if req.method != "POST":
        return fail(405, "base_sayisi_api POST ister")
    data = body(req)
    barkod = str(data.get("barkod") or "").strip()
    if not barkod:
        return fail(400, "barkod gerekli")
    action = data.get("action")
    if action == "get":
        return get(req, barkod)
    if action == "report":
        return report(req, barkod, data)
    return fail(400, "Bilinmeyen action: %s" % action)


def latest(db, barkod):
    return db.execute("SELECT base_sayisi, user_name, created_at FROM base_sayisi_reports"
                      " WHERE barkod = ? ORDER BY id DESC LIMIT 1", (barkod,)).fetchone()


def get(req, barkod):
    r = latest(req.db, barkod)
    if r is None:
        return {"success": True, "found": False, "message": "Bu barkod için taban sayısı yok"}
    return {"success": True, "found": True, "data": {
        "barkod": barkod, "base_sayisi": r["base_sayisi"],
        "updated_at": r["created_at"], "updated_by": r["user_name"]}}


def report(req, barkod, data):
    value = data.get("base_sayisi")
    if not isinstance(value, int) or isinstance(value, bool) or value <= 0:
        return fail(400, "Taban sayısı 0'dan büyük bir tam sayı olmalı")
    old = latest(req.db, barkod)
    req.db.execute(
        "INSERT INTO base_sayisi_reports (barkod, base_sayisi, user_id, user_name, user_code,"
        " warehouse_id, warehouse_name, note, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        (barkod, value, data.get("user_id"), data.get("user_name"), data.get("user_code"),
         data.get("warehouse_id"), data.get("warehouse_name"), data.get("note"), now()))
    if old is None:
        return {"success": True, "message": "%s barkodu için taban sayısı %d olarak kaydedildi" % (barkod, value)}
    return {"success": True, "message": "%s barkodunun taban sayısı %d → %d olarak güncellendi"
            % (barkod, old["base_sayisi"], value)}
