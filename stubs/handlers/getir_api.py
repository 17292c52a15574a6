"""Stand-in for /getir/getir_api.php: market price statistics, computed from getir_prices on the latest price date.

Prices paid (price) give the totals, extremes, discounts and day-to-day movements; regular prices
(struck_price when discounted, else price) give the inflation figures, over products priced on both dates.
"""
from datetime import date, timedelta

from common import fail

FRESH = "Meyve & Sebze"   # left out of core inflation
SHOCK_PCT = 30            # a discount of at least this much is a shock discount


def handle(req):
    if req.query.get("action", "") != "get_latest_stats":
        return fail(400, "Bilinmeyen action: %s" % req.query.get("action", ""))
    return latest_stats(req.db)


def day(db, d):
    """product_id -> record of that date, with name, brand, category, subcategory, weight, regular, pct."""
    out = {}
    for r in db.execute("SELECT p.*, x.price, x.struck_price FROM getir_prices x"
                        " JOIN getir_products p ON p.id = x.product_id WHERE x.price_date = ?", (d,)):
        r = dict(r)
        r["regular"] = r["struck_price"] or r["price"]
        r["pct"] = round((1 - r["price"] / r["struck_price"]) * 100, 2) if r["struck_price"] and r["struck_price"] > r["price"] else 0
        out[r["id"]] = r
    return out


def change(now, base, keep=lambda r: True):
    """Change in % of the regular-price basket of the products priced on both dates."""
    ids = [i for i in now if i in base and keep(now[i])]
    old = sum(base[i]["regular"] for i in ids)
    return round((sum(now[i]["regular"] for i in ids) / old - 1) * 100, 2) if old else 0


def latest_stats(db):
    dates = [r[0] for r in db.execute("SELECT DISTINCT price_date FROM getir_prices ORDER BY price_date")]
    if not dates:
        return fail(404, "Fiyat kaydı yok")
    stat = dates[-1]
    cur = day(db, stat)
    prev = day(db, dates[-2]) if len(dates) > 1 else cur
    month_from = (date.fromisoformat(stat) - timedelta(days=30)).isoformat()
    month = day(db, next(d for d in dates if d >= month_from))
    items = list(cur.values())
    prices = [r["price"] for r in items]

    ids = [i for i in cur if i in month]
    weights = sum(cur[i]["weight"] for i in ids)
    weighted = sum(cur[i]["weight"] * (cur[i]["regular"] / month[i]["regular"] - 1) * 100 for i in ids)

    disc = sorted((r for r in items if r["pct"] > 0), key=lambda r: -r["pct"])
    moves = sorted(((cur[i]["price"] / prev[i]["price"] - 1) * 100, cur[i]["name"]) for i in cur if i in prev)

    brands = {}
    for r in items:
        brands.setdefault(r["brand"], []).append(r["price"])
    top = sorted(brands.items(), key=lambda b: (-len(b[1]), -sum(b[1]) / len(b[1]), b[0]))[:5]

    days = [day(db, d) for d in reversed(dates)]
    continuous = []
    for r in disc:  # run of discounted price dates that ends on the stat date
        run = []
        for d in days:
            if r["id"] not in d or d[r["id"]]["pct"] <= 0:
                break
            run.append(d[r["id"]]["pct"])
        if len(run) > 1:
            continuous.append({"name": r["name"], "indirimli_gun_sayisi": len(run),
                               "ort_indirim_orani": round(sum(run) / len(run), 2)})
    continuous.sort(key=lambda c: (-c["indirimli_gun_sayisi"], -c["ort_indirim_orani"]))

    cheapest = min(items, key=lambda r: r["price"])
    dearest = max(items, key=lambda r: r["price"])
    data = {
        "statDate": stat,
        "totalProducts": len(items),
        "totalCategories": len({r["category"] for r in items}),
        "totalSubcats": len({r["subcategory"] for r in items}),
        "totalBrands": len(brands),
        "avgPrice": round(sum(prices) / len(prices), 2),
        "totalSum": round(sum(prices), 2),
        "monthBasketData": {"basket_inflation_pct": change(cur, month)},
        "dayBasketData": {"basket_change_pct": change(cur, prev)},
        "coreInflation": {"core_inflation_pct": change(cur, month, lambda r: r["category"] != FRESH)},
        "weightedInflation": {"weighted_inflation_pct": round(weighted / weights, 2) if weights else 0},
        "discountedCount": len(disc),
        "avgDiscount": round(sum(r["pct"] for r in disc) / len(disc), 2) if disc else 0,
        "maxDiscount": {"discount": disc[0]["pct"], "name": disc[0]["name"]} if disc else {"discount": 0},
        "shockDiscounts": [{"name": r["name"], "discount_pct": r["pct"]} for r in disc if r["pct"] >= SHOCK_PCT],
        "cheapest": {"name": cheapest["name"], "price": cheapest["price"]},
        "expensive": {"name": dearest["name"], "price": dearest["price"]},
        "raiseData": {"product_name": moves[-1][1], "raise_pct": round(moves[-1][0], 2)} if moves and moves[-1][0] > 0 else None,
        "discData": {"topName": moves[0][1], "topPct": round(-moves[0][0], 2)} if moves and moves[0][0] < 0 else None,
        "topBrands": [{"name": b, "urun_sayisi": len(p), "ort_fiyat": round(sum(p) / len(p), 2)} for b, p in top],
        "continousDiscount": continuous,
    }
    return {"success": True, "data": data}
