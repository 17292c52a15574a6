"""Stand-in for /api/app_version_api.php: the newest app version, for the update check."""
from common import fail, row


def handle(req):
    endpoint = req.query.get("endpoint", "")
    if endpoint != "latest":
        return fail(404, "Bilinmeyen endpoint: %s" % endpoint)
    if req.method != "GET":
        return fail(405, "latest GET ister")
    v = row(req.db.execute(
        "SELECT version_code, version_name, download_url, release_notes FROM app_versions"
        " ORDER BY version_code DESC LIMIT 1").fetchone())
    if v is None:
        return fail(404, "Kayıtlı sürüm yok")
    return {"success": True, "message": "OK", "version": v}
