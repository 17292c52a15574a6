"""Small helpers shared by the stand-in handlers."""
from datetime import datetime

FMT = "%Y-%m-%d %H:%M:%S"


def now():
    """Current local time as 'YYYY-MM-DD HH:MM:SS'."""
    return datetime.now().strftime(FMT)


def today():
    return datetime.now().strftime("%Y-%m-%d")


def row(r):
    """sqlite3.Row (or None) -> dict (or None)."""
    return dict(r) if r is not None else None


def rows(rs):
    """Iterable of sqlite3.Row -> list of dicts."""
    return [dict(r) for r in rs]


def fail(status, message, **extra):
    """(status, {"success": False, "message": ...}) answer."""
    return status, dict(success=False, message=message, **extra)


def body(req):
    """JSON body if it is an object, otherwise the form fields."""
    return req.json if isinstance(req.json, dict) else req.form
