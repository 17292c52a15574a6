"""Stand-in for /api/settings_api.php: user settings (password change)."""
from common import body, fail


def handle(req):
    endpoint = req.query.get("endpoint", "")
    if endpoint == "change-password":
        if req.method != "POST":
            return fail(405, "change-password POST ister")
        return change_password(req)
    return fail(404, "Bilinmeyen endpoint: %s" % endpoint)


def change_password(req):
    data = body(req)
    try:
        user_id = int(data.get("user_id"))
    except (TypeError, ValueError):
        return fail(400, "user_id gerekli")
    new_password = data.get("new_password")
    if not isinstance(new_password, str) or len(new_password) < 4:
        return fail(400, "Şifre en az 4 karakter olmalı")
    cur = req.db.execute("UPDATE users SET password = ? WHERE id = ?", (new_password, user_id))
    if cur.rowcount == 0:
        return fail(404, "Kullanıcı bulunamadı")
    return {"success": True, "message": "Şifre başarıyla değiştirildi"}
