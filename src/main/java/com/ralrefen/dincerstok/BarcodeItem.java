/*
 * Models one stock item found by barcode and lets it travel between Android components and come in
 * from server JSON. Items are built empty, from three identifying strings, from a JSONObject, or
 * from a Parcel, and the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. The six measurement fields are nullable Doubles, parcelled as a presence byte plus
 * a value. The display helpers treat null, zero, negative and NaN measurements alike as absent
 * when building list text.
 */
package com.ralrefen.dincerstok;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * Barkod okuma işlemlerinde kullanılan verileri temsil eden model sınıfı.
 * Parcelable ve JSON desteği sunar.
 */
public class BarcodeItem implements Parcelable {
    private int id;
    private String barkod;
    private String skuKodu;
    private String skuTanimi;
    private String birim;
    private String rafOmru;
    private String sakincaliSevkSuresi;
    /**
     * Epoch milliseconds; the default constructor sets it to the current time, the JSON
     * constructor keeps that only when the key is missing, and the Parcel constructor reads the
     * value that was sent.
     */
    private long timestamp;
    private String siniflandirmaKodu;
    private String grupKodu;
    private String kucukBirim;
    private String buyukBirim;
    private String sim;
    /**
     * The six Double fields from here on are nullable: null means the value was missing or JSON
     * null, and it stays distinct from 0.0 across a parcel.
     */
    private Double netAgirlik;
    private Double brutAgirlik;
    private Double en;
    private Double boy;
    private Double yukseklik;
    private Double desi;
    private String giristeSktKntSuresi;
    private String girisTarihi;
    private String storageType;
    private String sapItemCode;
    private String dataHash;
    private boolean isDeleted;
    private String createdAt;
    private String updatedAt;
    /**
     * Only setFavorite changes it; none of the constructors read it from JSON or a parcel, so
     * every constructed item starts with false.
     */
    private boolean isFavorite;

    /**
     * Varsayılan kurucu metot
     */
    public BarcodeItem() {
        // The string and JSON constructors call this() and rely on these defaults; the Parcel
        // constructor does not call it.
        this.isDeleted = false;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Temel parametreli kurucu metot
     * @param barkod Barkod numarası
     * @param skuKodu SKU kodu
     * @param skuTanimi SKU tanımı
     */
    public BarcodeItem(String barkod, String skuKodu, String skuTanimi) {
        // Chaining first sets timestamp and isDeleted; all other reference fields stay null and id
        // stays 0.
        this();
        this.barkod = barkod;
        this.skuKodu = skuKodu;
        this.skuTanimi = skuTanimi;
    }
    
    /**
     * JSON nesnesinden BarcodeItem oluşturur
     * @param json JSON nesnesi
     */
    public BarcodeItem(JSONObject json) {
        this();
        
        try {
            // Missing keys fall back to 0 or an empty string, so the string fields assigned here
            // are never null.
            this.id = json.optInt("id", 0);
            this.barkod = json.optString("barkod", "");
            this.skuKodu = json.optString("sku_kodu", "");
            this.skuTanimi = json.optString("sku_tanimi", "");
            this.birim = json.optString("birim", "");
            this.rafOmru = json.optString("raf_omru", "");
            this.sakincaliSevkSuresi = json.optString("sakincali_sevk_suresi", "");
            // A missing timestamp keeps the construction time from this() rather than 0.
            this.timestamp = json.optLong("timestamp", System.currentTimeMillis());
            this.siniflandirmaKodu = json.optString("siniflandirma_kodu", "");
            this.grupKodu = json.optString("grup_kodu", "");
            this.kucukBirim = json.optString("kucuk_birim", "");
            this.buyukBirim = json.optString("buyuk_birim", "");
            this.sim = json.optString("sim", "");
            
            // Sayısal değerler için null kontrolü
            this.netAgirlik = json.isNull("net_agirlik") ? null : json.optDouble("net_agirlik");
            // These lines apply one rule: isNull is true for both a missing key and JSON null,
            // giving null. Otherwise optDouble coerces numbers and numeric text and returns NaN
            // for anything else, so "abc" gives NaN, which the display helpers skip because NaN >
            // 0 is false.
            this.brutAgirlik = json.isNull("brut_agirlik") ? null : json.optDouble("brut_agirlik");
            this.en = json.isNull("en") ? null : json.optDouble("en");
            this.boy = json.isNull("boy") ? null : json.optDouble("boy");
            this.yukseklik = json.isNull("yukseklik") ? null : json.optDouble("yukseklik");
            this.desi = json.isNull("desi") ? null : json.optDouble("desi");
            this.giristeSktKntSuresi = json.optString("giriste_skt_knt_suresi", "");
            this.girisTarihi = json.optString("giris_tarihi", "");
            this.storageType = json.optString("storage_type", "");
            this.sapItemCode = json.optString("sap_item_code", "");
            this.dataHash = json.optString("data_hash", "");
            // True only when is_deleted reads as the int 1, so 0, 2, a missing key or non-numeric
            // text all give false.
            this.isDeleted = json.optInt("is_deleted", 0) == 1;
            this.createdAt = json.optString("created_at", "");
            this.updatedAt = json.optString("updated_at", "");
        } catch (Exception e) {
            // Errors are only logged; fields assigned before the failure keep their values and the
            // rest keep the defaults from this().
            Log.e("BarcodeItem", "JSON parsing error: " + e.getMessage());
        }
    }

    /**
     * İlk liste görünümü için öncelikli olarak gösterilecek başlık
     * @return SKU tanımı varsa onu, yoksa SKU kodunu, o da yoksa barkodu döndürür
     */
    public String getDisplayTitle() {
        // Whitespace-only text counts as empty, so skuTanimi "  " with skuKodu "A1" yields "A1".
        // The barkod fallback is not checked and may be null or blank.
        if (skuTanimi != null && !skuTanimi.trim().isEmpty()) {
            return skuTanimi;
        }
        if (skuKodu != null && !skuKodu.trim().isEmpty()) {
            return skuKodu;
        }
        return barkod;
    }

    /**
     * İkinci satır için gösterilecek bilgi
     * @return SKU kodu ve grup kodu birleşimi
     */
    public String getDisplaySubtitle() {
        // The separator " • " is added only when both parts exist: skuKodu "A1" and grupKodu "G"
        // give "SKU: A1 • Grup: G", only grupKodu gives "Grup: G", and neither gives an empty
        // string.
        StringBuilder subtitle = new StringBuilder();
        
        if (skuKodu != null && !skuKodu.trim().isEmpty()) {
            subtitle.append("SKU: ").append(skuKodu);
        }
        
        if (grupKodu != null && !grupKodu.trim().isEmpty()) {
            if (subtitle.length() > 0) subtitle.append(" • ");
            subtitle.append("Grup: ").append(grupKodu);
        }
        
        return subtitle.toString();
    }

    /**
     * Ağırlık bilgileri için gösterilecek bilgi
     * @return Net ve brüt ağırlık bilgileri
     */
    public String getWeightInfo() {
        // Weights are shown in grams with one decimal in the default locale, so a Turkish locale
        // prints a comma. With a dot locale, net 250 and brut 262.5 give "Net: 250.0g • Brüt:
        // 262.5g". Null, zero, negative or NaN weights are left out.
        StringBuilder weightInfo = new StringBuilder();
        
        if (netAgirlik != null && netAgirlik > 0) {
            weightInfo.append("Net: ").append(String.format("%.1f", netAgirlik)).append("g");
        }
        
        if (brutAgirlik != null && brutAgirlik > 0) {
            if (weightInfo.length() > 0) weightInfo.append(" • ");
            weightInfo.append("Brüt: ").append(String.format("%.1f", brutAgirlik)).append("g");
        }
        
        return weightInfo.toString();
    }

    /**
     * Boyut bilgileri için gösterilecek bilgi
     * @return En, boy, yükseklik bilgileri
     */
    public String getDimensionInfo() {
        // Text is produced when at least one side is positive, with "-" for each absent side. For
        // example, en 10, boy null, yukseklik 5 and desi 0.25 give "10.0 × - × 5.0 cm (0.25
        // desi)", with desi at two decimals. A positive desi alone yields an empty string.
        if ((en != null && en > 0) || (boy != null && boy > 0) || (yukseklik != null && yukseklik > 0)) {
            StringBuilder dimensions = new StringBuilder();
            dimensions.append((en != null && en > 0) ? String.format("%.1f", en) : "-");
            dimensions.append(" × ");
            dimensions.append((boy != null && boy > 0) ? String.format("%.1f", boy) : "-");
            dimensions.append(" × ");
            dimensions.append((yukseklik != null && yukseklik > 0) ? String.format("%.1f", yukseklik) : "-");
            dimensions.append(" cm");
            
            if (desi != null && desi > 0) {
                dimensions.append(" (").append(String.format("%.2f", desi)).append(" desi)");
            }
            
            return dimensions.toString();
        }
        return "";
    }

    // Parcelable implementasyonu
    protected BarcodeItem(Parcel in) {
        // Reads must mirror writeToParcel field for field and type for type; adding, removing or
        // reordering a field on only one side shifts every later read and corrupts the item.
        id = in.readInt();
        barkod = in.readString();
        skuKodu = in.readString();
        skuTanimi = in.readString();
        birim = in.readString();
        rafOmru = in.readString();
        sakincaliSevkSuresi = in.readString();
        timestamp = in.readLong();
        siniflandirmaKodu = in.readString();
        grupKodu = in.readString();
        kucukBirim = in.readString();
        buyukBirim = in.readString();
        sim = in.readString();
        // A presence byte of 0 means null and no double follows; any other byte means a double
        // follows.
        netAgirlik = in.readByte() == 0 ? null : in.readDouble();
        brutAgirlik = in.readByte() == 0 ? null : in.readDouble();
        en = in.readByte() == 0 ? null : in.readDouble();
        boy = in.readByte() == 0 ? null : in.readDouble();
        yukseklik = in.readByte() == 0 ? null : in.readDouble();
        desi = in.readByte() == 0 ? null : in.readDouble();
        giristeSktKntSuresi = in.readString();
        girisTarihi = in.readString();
        storageType = in.readString();
        sapItemCode = in.readString();
        dataHash = in.readString();
        isDeleted = in.readByte() != 0;
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(barkod);
        dest.writeString(skuKodu);
        dest.writeString(skuTanimi);
        dest.writeString(birim);
        dest.writeString(rafOmru);
        dest.writeString(sakincaliSevkSuresi);
        dest.writeLong(timestamp);
        dest.writeString(siniflandirmaKodu);
        dest.writeString(grupKodu);
        dest.writeString(kucukBirim);
        dest.writeString(buyukBirim);
        dest.writeString(sim);
        
        // Each nullable Double is written as byte 0 for null, or as byte 1 followed by the value,
        // matching the presence checks in the Parcel constructor.
        if (netAgirlik == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(netAgirlik);
        }
        
        if (brutAgirlik == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(brutAgirlik);
        }
        
        if (en == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(en);
        }
        
        if (boy == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(boy);
        }
        
        if (yukseklik == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(yukseklik);
        }
        
        if (desi == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(desi);
        }
        
        dest.writeString(giristeSktKntSuresi);
        dest.writeString(girisTarihi);
        dest.writeString(storageType);
        dest.writeString(sapItemCode);
        dest.writeString(dataHash);
        // The flag travels as one byte and is read back as true for any non-zero value.
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android finds this field by its exact public static name CREATOR to rebuild items from a
     * parcel; newArray supplies typed arrays of items.
     */
    public static final Creator<BarcodeItem> CREATOR = new Creator<BarcodeItem>() {
        @Override
        public BarcodeItem createFromParcel(Parcel in) {
            return new BarcodeItem(in);
        }

        @Override
        public BarcodeItem[] newArray(int size) {
            return new BarcodeItem[size];
        }
    };

    @Override
    public String toString() {
        // Only the three identifying strings are printed, so items that differ in other fields
        // print the same.
        return "BarcodeItem{" +
                "barkod='" + barkod + '\'' +
                ", skuKodu='" + skuKodu + '\'' +
                ", skuTanimi='" + skuTanimi + '\'' +
                '}';
    }

    // Getter metodları
    public String getBarkod() { return barkod; }
    public String getBirim() { return birim; }
    public Double getBoy() { return boy; }
    public Double getBrutAgirlik() { return brutAgirlik; }
    public String getBuyukBirim() { return buyukBirim; }
    public String getCreatedAt() { return createdAt; }
    public String getDataHash() { return dataHash; }
    public Double getDesi() { return desi; }
    public Double getEn() { return en; }
    public String getGirisTarihi() { return girisTarihi; }
    public String getGiristeSktKntSuresi() { return giristeSktKntSuresi; }
    public String getGrupKodu() { return grupKodu; }
    public int getId() { return id; }
    public String getKucukBirim() { return kucukBirim; }
    public Double getNetAgirlik() { return netAgirlik; }
    public String getRafOmru() { return rafOmru; }
    public String getSakincaliSevkSuresi() { return sakincaliSevkSuresi; }
    public String getSapItemCode() { return sapItemCode; }
    public String getSim() { return sim; }
    public String getSiniflandirmaKodu() { return siniflandirmaKodu; }
    public String getSkuKodu() { return skuKodu; }
    public String getSkuTanimi() { return skuTanimi; }
    public String getStorageType() { return storageType; }
    public long getTimestamp() { return timestamp; }
    public String getUpdatedAt() { return updatedAt; }
    public Double getYukseklik() { return yukseklik; }
    public boolean isDeleted() { return isDeleted; }
    public boolean isFavorite() { return isFavorite; }

    // Setter metodları
    public void setBarkod(String barkod) { this.barkod = barkod; }
    public void setBirim(String birim) { this.birim = birim; }
    public void setBoy(Double boy) { this.boy = boy; }
    public void setBrutAgirlik(Double brutAgirlik) { this.brutAgirlik = brutAgirlik; }
    public void setBuyukBirim(String buyukBirim) { this.buyukBirim = buyukBirim; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setDataHash(String dataHash) { this.dataHash = dataHash; }
    public void setDeleted(boolean deleted) { isDeleted = deleted; }
    public void setDesi(Double desi) { this.desi = desi; }
    public void setEn(Double en) { this.en = en; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }
    public void setGirisTarihi(String girisTarihi) { this.girisTarihi = girisTarihi; }
    public void setGiristeSktKntSuresi(String giristeSktKntSuresi) { this.giristeSktKntSuresi = giristeSktKntSuresi; }
    public void setGrupKodu(String grupKodu) { this.grupKodu = grupKodu; }
    public void setId(int id) { this.id = id; }
    public void setKucukBirim(String kucukBirim) { this.kucukBirim = kucukBirim; }
    public void setNetAgirlik(Double netAgirlik) { this.netAgirlik = netAgirlik; }
    public void setRafOmru(String rafOmru) { this.rafOmru = rafOmru; }
    public void setSakincaliSevkSuresi(String sakincaliSevkSuresi) { this.sakincaliSevkSuresi = sakincaliSevkSuresi; }
    public void setSapItemCode(String sapItemCode) { this.sapItemCode = sapItemCode; }
    public void setSim(String sim) { this.sim = sim; }
    public void setSiniflandirmaKodu(String siniflandirmaKodu) { this.siniflandirmaKodu = siniflandirmaKodu; }
    public void setSkuKodu(String skuKodu) { this.skuKodu = skuKodu; }
    public void setSkuTanimi(String skuTanimi) { this.skuTanimi = skuTanimi; }
    public void setStorageType(String storageType) { this.storageType = storageType; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public void setYukseklik(Double yukseklik) { this.yukseklik = yukseklik; }
}
