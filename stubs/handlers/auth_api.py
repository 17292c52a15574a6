"""Stand-in for /api/auth_api.php: sign-in and the user's home-screen modules."""
from common import body, fail, rows


def handle(req):
    endpoint = req.query.get("endpoint", "")
    if endpoint == "login":
        if req.method != "POST":
            return fail(405, "login POST ister")
        return login(req)
    if endpoint == "mobile-modules":
        if req.method != "GET":
            return fail(405, "mobile-modules GET ister")
        return mobile_modules(req)
    return fail(404, "Bilinmeyen endpoint: %s" % endpoint)


def login(req):
    data = body(req)
    sicil = str(data.get("sicil_no") or "").strip()
    password = str(data.get("password") or "")
    if not sicil or not password:
        return fail(400, "Sicil no ve şifre gerekli")
    u = req.db.execute("SELECT * FROM users WHERE sicil_no = ?", (sicil,)).fetchone()
    if u is None or u["password"] != password:
        return fail(401, "Sicil no veya şifre hatalı")
    user = {k: u[k] for k in ("id", "name", "sicil_no", "role", "warehouse_id", "warehouse_name")}
    return {"success": True, "message": "Giriş başarılı", "user": user}


def mobile_modules(req):
    try:
        user_id = int(req.query.get("user_id", ""))
    except ValueError:
        return fail(400, "user_id gerekli")
    if req.db.execute("SELECT 1 FROM users WHERE id = ?", (user_id,)).fetchone() is None:
        return fail(404, "Kullanıcı bulunamadı")
    mods = rows(req.db.execute(
        "SELECT id, name, identifier, icon, order_index, is_active FROM mobile_modules"
        " WHERE user_id = ? ORDER BY order_index, id", (user_id,)))
    for m in mods:
        m["is_active"] = bool(m["is_active"])
    return {"success": True, "message": "OK", "modules": mods}
