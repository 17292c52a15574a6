"""Stand-in for /api/complaint_api.php: send a complaint/suggestion/request (multipart, optional file), list my records."""
import os
import re
import uuid

from common import fail, now, rows

UPLOADS = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), ".run", "uploads", "complaints")
TYPES = ("sikayet", "oneri", "istek")
PRIORITIES = ("dusuk", "normal", "yuksek", "acil")


def handle(req):
    endpoint = req.query.get("endpoint", "")
    if endpoint == "create":
        if req.method != "POST":
            return fail(405, "create POST ister")
        return create(req)
    if endpoint == "my-complaints":
        if req.method != "GET":
            return fail(405, "my-complaints GET ister")
        return my_complaints(req)
    return fail(404, "Bilinmeyen endpoint: %s" % endpoint)


def create(req):
    f = req.form
    try:
        user_id = int(f.get("user_id", ""))
    except ValueError:
        return fail(400, "user_id gerekli")
    u = req.db.execute("SELECT * FROM users WHERE id = ?", (user_id,)).fetchone()
    if u is None:
        return fail(404, "Kullanıcı bulunamadı")
    ctype, priority = f.get("type", ""), f.get("priority", "")
    subject, description = f.get("subject", "").strip(), f.get("description", "").strip()
    if ctype not in TYPES:
        return fail(400, "Geçersiz tür")
    if priority not in PRIORITIES:
        return fail(400, "Geçersiz öncelik")
    if not subject or not description:
        return fail(400, "Konu ve açıklama zorunludur")
    path = None
    upload = req.files.get("attachment")
    if upload is not None and upload.data:
        name = "%s_%s" % (uuid.uuid4().hex[:12], re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(upload.filename)))
        os.makedirs(UPLOADS, exist_ok=True)
        with open(os.path.join(UPLOADS, name), "wb") as out:
            out.write(upload.data)
        path = "uploads/complaints/" + name
    t = now()
    cur = req.db.execute(
        "INSERT INTO complaints (user_id, user_name, user_sicil, warehouse_id, warehouse_name, type, priority,"
        " subject, description, attachment_path, status, created_at, updated_at)"
        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'beklemede', ?, ?)",
        (user_id, u["name"], u["sicil_no"], u["warehouse_id"], u["warehouse_name"], ctype, priority,
         subject, description, path, t, t))
    return {"success": True, "message": "Kaydınız alındı (No: %d). En kısa sürede incelenecektir." % cur.lastrowid}


def my_complaints(req):
    try:
        user_id = int(req.query.get("user_id", ""))
    except ValueError:
        return fail(400, "user_id gerekli")
    data = rows(req.db.execute(
        "SELECT c.id, c.user_id, c.user_name, c.user_sicil, c.warehouse_id, c.warehouse_name, c.type, c.subject,"
        " c.description, c.attachment_path, c.status, c.priority, c.admin_response, r.name AS responded_by_name,"
        " c.responded_at, c.created_at, c.updated_at"
        " FROM complaints c LEFT JOIN users r ON r.id = c.responded_by"
        " WHERE c.user_id = ? ORDER BY c.created_at DESC, c.id DESC", (user_id,)))
    return {"success": True, "message": "OK", "data": data}
