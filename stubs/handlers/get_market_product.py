"""Stand-in for /getir/get_market_product.php?sku_code=X: the market's record of a SKU (MarketProductDialog).

live -> the product; archived -> the snapshot product and its photos; photos -> the photos only;
pending -> success without a product; no row -> 404 with a message. Image URLs point at market_image.php.
"""
import json

from common import fail


def tl(value):
    return ("₺%.2f" % value).replace(".", ",")


def handle(req):
    sku = req.query.get("sku_code", "").strip()
    m = req.db.execute("SELECT * FROM market_products WHERE sku_code = ?", (sku,)).fetchone()
    if m is None:
        return fail(404, "%s kodlu ürün market kataloğunda bulunamadı" % (sku or "Boş"))
    base = "https://%s/getir/market_image.php?sku_code=%s&n=" % (req.headers.get("host", "api.example"), sku)
    pics = [base + str(n) for n in range(m["pic_count"])]
    if m["state"] == "pending":
        return {"success": True, "is_archived": False, "message": "Ürün bilgileri henüz hazırlanıyor"}
    if m["state"] == "live":
        discount = m["struck_price"] is not None and m["struck_price"] > m["price"]
        product = {
            "name": m["name"], "brand_name": m["brand_name"], "price": m["price"], "price_text": tl(m["price"]),
            "has_discount": discount, "struck_price": m["struck_price"] if discount else 0,
            "discount_percentage": round(100 * (1 - m["price"] / m["struck_price"])) if discount else 0,
            "unit_price": m["unit_price"], "unit_price_text": "%s / %s" % (tl(m["unit_price"]), m["unit_label"]),
            "short_description": m["short_description"], "ingredients": m["ingredients"],
            "details": json.loads(m["details"] or "{}"), "square_thumb_url": pics[0] if pics else None,
            "picURLs": pics,
        }
        return {"success": True, "is_archived": False, "product": product}
    reply = {"success": True, "is_archived": True, "picURLs": pics}
    if m["state"] == "photos":
        reply["message"] = "Bu ürünün yalnızca %s tarihli arşiv fotoğrafları var" % m["snapshot_date"]
        return reply
    reply["message"] = "Bu ürün bugün satışta değil; %s tarihli arşiv kaydı gösteriliyor" % m["snapshot_date"]
    reply["product"] = {
        "name": m["name"], "brand_name": m["brand_name"], "price": m["price"], "struck_price": m["struck_price"],
        "discount_percentage": round(100 * (1 - m["price"] / m["struck_price"])) if m["struck_price"] else 0,
        "unit_price": m["unit_price"], "snapshot_date": m["snapshot_date"],
    }
    return reply
