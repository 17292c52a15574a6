"""Stand-in for /getir/market_image.php?sku_code=X&n=N: photo N of a market product, a plain placeholder PNG
(one solid colour per SKU and photo)."""
import hashlib
import struct
import zlib

from common import fail

SIZE = 96


def png(rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * SIZE for _ in range(SIZE))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def handle(req):
    sku = req.query.get("sku_code", "")
    try:
        n = int(req.query.get("n", ""))
    except ValueError:
        return fail(400, "n gerekli")
    m = req.db.execute("SELECT pic_count FROM market_products WHERE sku_code = ?", (sku,)).fetchone()
    if m is None or not 0 <= n < m["pic_count"]:
        return fail(404, "Görsel bulunamadı")
    return 200, png(hashlib.md5(("%s/%d" % (sku, n)).encode()).digest()[:3]), "image/png"
