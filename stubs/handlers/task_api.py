"""Stand-in for /api/task_api.php: a user's tasks, a task's grid, row statuses and cell values.

Any task can be read by id; only the user it is assigned to may change its rows and cells.
Stats and progress come from the rows' statuses; a task whose rows are all done or skipped
reads as "tamamlandi", otherwise "aktif".
"""
from common import body, fail, rows

STATUSES = ("bekliyor", "tamamlandi", "atlandi")


def handle(req):
    endpoint = req.query.get("endpoint", "")
    routes = {"my-tasks": ("GET", my_tasks), "task-detail": ("GET", task_detail),
              "update-row-status": ("POST", update_row_status), "update-cell": ("POST", update_cell)}
    if endpoint not in routes:
        return fail(404, "Bilinmeyen endpoint: %s" % endpoint)
    method, fn = routes[endpoint]
    if req.method != method:
        return fail(405, "%s %s ister" % (endpoint, method))
    return fn(req)


def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def stats(db, task_id):
    counts = dict(db.execute("SELECT status, COUNT(*) FROM task_rows WHERE task_id = ? GROUP BY status",
                             (task_id,)).fetchall())
    total = sum(counts.values())
    done, skipped = counts.get("tamamlandi", 0), counts.get("atlandi", 0)
    return {"total": total, "completed": done, "skipped": skipped, "pending": total - done - skipped,
            "progress": round((done + skipped) * 100.0 / total, 1) if total else 0}


def status_of(s):
    return "tamamlandi" if s["total"] and not s["pending"] else "aktif"


TASK_SQL = ("SELECT t.*, u.name AS created_by_name FROM tasks t LEFT JOIN users u ON u.id = t.created_by")


def my_tasks(req):
    user_id, warehouse_id = to_int(req.query.get("user_id")), to_int(req.query.get("warehouse_id"))
    if user_id is None or warehouse_id is None:
        return fail(400, "user_id ve warehouse_id gerekli")
    out = []
    for t in rows(req.db.execute(TASK_SQL + " WHERE t.user_id = ? AND t.warehouse_id = ?"
                                 " ORDER BY t.created_at DESC, t.id DESC", (user_id, warehouse_id))):
        s = stats(req.db, t["id"])
        out.append({"id": t["id"], "name": t["name"], "description": t["description"],
                    "status": status_of(s), "created_by_name": t["created_by_name"] or "",
                    "created_at": t["created_at"], "due_date": t["due_date"], "row_count": s["total"],
                    "completed_count": s["completed"], "skipped_count": s["skipped"],
                    "progress": s["progress"]})
    return {"success": True, "data": out}


def task_detail(req):
    task_id = to_int(req.query.get("task_id"))
    t = req.db.execute(TASK_SQL + " WHERE t.id = ?", (task_id,)).fetchone()
    if t is None:
        return fail(404, "Görev bulunamadı")
    db = req.db
    s = stats(db, task_id)
    return {"success": True, "data": {
        "id": t["id"], "name": t["name"], "description": t["description"] or "",
        "status": status_of(s), "created_by_name": t["created_by_name"] or "",
        "created_at": t["created_at"], "due_date": t["due_date"],
        "columns": rows(db.execute("SELECT id, column_name, column_order, is_editable FROM task_columns"
                                   " WHERE task_id = ? ORDER BY column_order, id", (task_id,))),
        "rows": rows(db.execute("SELECT id, task_id, status, row_order FROM task_rows"
                                " WHERE task_id = ? ORDER BY row_order, id", (task_id,))),
        "cells": rows(db.execute("SELECT c.id, c.row_id, c.column_id, c.value FROM task_cells c"
                                 " JOIN task_rows r ON r.id = c.row_id WHERE r.task_id = ?", (task_id,))),
        "stats": s}}


def owned(req, sql, key, what):
    """The task row of the thing named by body[key], or a refusal."""
    data = body(req)
    found = req.db.execute(sql, (to_int(data.get(key)),)).fetchone()
    if found is None:
        return None, fail(404, "%s bulunamadı" % what)
    if found["user_id"] != to_int(data.get("user_id")):
        return None, fail(403, "Bu görev size atanmamış")
    return found, None


def update_row_status(req):
    new_status = body(req).get("new_status")
    if new_status not in STATUSES:
        return fail(400, "Geçersiz durum")
    row, refusal = owned(req, "SELECT r.id, r.task_id, t.user_id FROM task_rows r"
                              " JOIN tasks t ON t.id = r.task_id WHERE r.id = ?", "row_id", "Satır")
    if refusal:
        return refusal
    req.db.execute("UPDATE task_rows SET status = ? WHERE id = ?", (new_status, row["id"]))
    return {"success": True, "message": "Durum güncellendi",
            "data": {"row_id": row["id"], "status": new_status, "stats": stats(req.db, row["task_id"])}}


def update_cell(req):
    value = body(req).get("value")
    if not isinstance(value, str):
        return fail(400, "value gerekli")
    cell, refusal = owned(req, "SELECT c.id, t.user_id FROM task_cells c JOIN task_rows r ON r.id = c.row_id"
                               " JOIN tasks t ON t.id = r.task_id WHERE c.id = ?", "cell_id", "Hücre")
    if refusal:
        return refusal
    req.db.execute("UPDATE task_cells SET value = ? WHERE id = ?", (value, cell["id"]))
    return {"success": True, "message": "Hücre güncellendi", "data": {"cell_id": cell["id"], "value": value}}
