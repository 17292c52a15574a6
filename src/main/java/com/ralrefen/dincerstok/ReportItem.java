/*
 * Holds one scanned label line of a report and converts it between JSON, an Android Parcel and
 * in-memory fields used by list helpers. fromJson and toJson share key names and the "yyyy-MM-dd
 * HH:mm:ss" pattern; toJson writes every field except the selection, highlight and conflict flags,
 * which live only in memory and in the Parcel. The difference field fark is kept equal to kalan
 * minus stok by setStok and setKalan through calculateFark, but fromJson takes it as sent and
 * setFark overwrites it directly. Display helpers turn these fields into text, color resource ids
 * and a title.
 */
package com.ralrefen.dincerstok;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Etiket/Item veri modeli sınıfı
 */
public class ReportItem implements Parcelable {
    
    private int id;
    private int reportId;
    private String barkod;
    private String skuKodu;
    private String skuTanimi;
    private String paletNo;
    private String urtTarihi;
    private String sktTarihi;
    private String adres;
    private int sayi;
    private int stok;
    private int kalan;
    private int fark; // kalan - stok
    private int createdByUserId;
    private String createdByName;
    private String createdBySicil;
    private int updatedByUserId;
    private String updatedByName;
    private Date createdAt;
    private Date updatedAt;
    /**
     * New objects start as "pending" while fromJson defaults a missing value to "synced"; isSynced
     * matches only the exact text "synced".
     */
    private String syncStatus; // synced, pending
    /**
     * Starts at 1 for new objects and for JSON without a version key.
     */
    private int version;
    private boolean isDeleted;
    
    // JSON'a yazılmayan ek alanlar
    private boolean isSelected;
    private boolean isHighlighted;
    private boolean hasConflict;
    
    // Constructor'lar
    public ReportItem() {
        // A fresh item starts unsynced at version 1, not deleted, with fark 0; its dates stay null
        // until set.
        this.syncStatus = "pending";
        this.version = 1;
        this.isDeleted = false;
        this.fark = 0;
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; reordering one side without the
     * other misassigns every later field.
     */
    protected ReportItem(Parcel in) {
        id = in.readInt();
        reportId = in.readInt();
        barkod = in.readString();
        skuKodu = in.readString();
        skuTanimi = in.readString();
        paletNo = in.readString();
        urtTarihi = in.readString();
        sktTarihi = in.readString();
        adres = in.readString();
        sayi = in.readInt();
        stok = in.readInt();
        kalan = in.readInt();
        fark = in.readInt();
        createdByUserId = in.readInt();
        createdByName = in.readString();
        createdBySicil = in.readString();
        updatedByUserId = in.readInt();
        updatedByName = in.readString();
        // Both dates are read back with no null marker, so writeToParcel needs both set.
        createdAt = new Date(in.readLong());
        updatedAt = new Date(in.readLong());
        syncStatus = in.readString();
        version = in.readInt();
        isDeleted = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        isHighlighted = in.readByte() != 0;
        hasConflict = in.readByte() != 0;
    }
    
    // JSON'dan nesne oluşturma
    public static ReportItem fromJson(JSONObject json) throws JSONException {
        ReportItem item = new ReportItem();
        // A local formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        // id, rapor_id, barkod, the three creator keys and both dates are required; a missing one
        // throws JSONException and no item is returned.
        item.id = json.getInt("id");
        item.reportId = json.getInt("rapor_id");
        item.barkod = json.getString("barkod");
        // Optional text fields default to empty strings, so after parsing getDisplayTitle and
        // getLocationInfo see "" rather than null for them.
        item.skuKodu = json.optString("sku_kodu", "");
        item.skuTanimi = json.optString("sku_tanimi", "");
        item.urtTarihi = json.optString("urt_tarihi", "");
        item.sktTarihi = json.optString("skt_tarihi", "");
        item.adres = json.optString("adres", "");
        item.paletNo = json.optString("palet_no", "");
        item.sayi = json.optInt("sayi", 0);
        item.stok = json.optInt("stok", 0);
        item.kalan = json.optInt("kalan", 0);
        // fark is taken as sent and not recomputed; for example stok 10 and kalan 7 with no fark
        // key give fark 0 until setStok, setKalan or calculateFark runs.
        item.fark = json.optInt("fark", 0);
        item.createdByUserId = json.getInt("created_by_user_id");
        item.createdByName = json.getString("created_by_name");
        item.createdBySicil = json.getString("created_by_sicil");
        item.updatedByUserId = json.optInt("updated_by_user_id", 0);
        item.updatedByName = json.optString("updated_by_name", "");
        // An item read without this key counts as synced, whereas items built with the constructor
        // start as pending.
        item.syncStatus = json.optString("sync_status", "synced");
        item.version = json.optInt("version", 1);
        item.isDeleted = json.optBoolean("is_deleted", false);
        
        try {
            // If either date fails to parse, both are reset to the current time, even when
            // created_at had already parsed.
            item.createdAt = dateFormat.parse(json.getString("created_at"));
            item.updatedAt = dateFormat.parse(json.getString("updated_at"));
        } catch (ParseException e) {
            e.printStackTrace();
            // Hata durumunda default tarih
            item.createdAt = new Date();
            item.updatedAt = new Date();
        }
        
        return item;
    }
    
    // Nesneyi JSON'a çevirme
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        json.put("id", id);
        json.put("rapor_id", reportId);
        json.put("barkod", barkod);
        json.put("sku_kodu", skuKodu);
        json.put("sku_tanimi", skuTanimi);
        json.put("urt_tarihi", urtTarihi);
        json.put("skt_tarihi", sktTarihi);
        json.put("adres", adres);
        json.put("palet_no", paletNo);
        json.put("sayi", sayi);
        json.put("stok", stok);
        json.put("kalan", kalan);
        json.put("fark", fark);
        json.put("created_by_user_id", createdByUserId);
        json.put("created_by_name", createdByName);
        json.put("created_by_sicil", createdBySicil);
        json.put("updated_by_user_id", updatedByUserId);
        json.put("updated_by_name", updatedByName);
        // Formatting needs both dates set; an item from the no-arg constructor has neither until
        // its setters are called.
        json.put("created_at", dateFormat.format(createdAt));
        json.put("updated_at", dateFormat.format(updatedAt));
        json.put("sync_status", syncStatus);
        json.put("version", version);
        json.put("is_deleted", isDeleted);
        
        return json;
    }
    
    // Getter ve Setter metodları
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getReportId() {
        return reportId;
    }
    
    public void setReportId(int reportId) {
        this.reportId = reportId;
    }
    
    public String getBarkod() {
        return barkod;
    }
    
    public void setBarkod(String barkod) {
        this.barkod = barkod;
    }
    
    public String getSkuKodu() {
        return skuKodu;
    }
    
    public void setSkuKodu(String skuKodu) {
        this.skuKodu = skuKodu;
    }
    
    public String getSkuTanimi() {
        return skuTanimi;
    }
    
    public void setSkuTanimi(String skuTanimi) {
        this.skuTanimi = skuTanimi;
    }
    
    public String getPaletNo() {
        return paletNo;
    }
    
    public void setPaletNo(String paletNo) {
        this.paletNo = paletNo;
    }
    
    public String getUrtTarihi() {
        return urtTarihi;
    }
    
    public void setUrtTarihi(String urtTarihi) {
        this.urtTarihi = urtTarihi;
    }
    
    public String getSktTarihi() {
        return sktTarihi;
    }
    
    public void setSktTarihi(String sktTarihi) {
        this.sktTarihi = sktTarihi;
    }
    
    public String getAdres() {
        return adres;
    }
    
    public void setAdres(String adres) {
        this.adres = adres;
    }
    
    public int getSayi() {
        return sayi;
    }
    
    public void setSayi(int sayi) {
        this.sayi = sayi;
    }
    
    public int getStok() {
        return stok;
    }
    
    public void setStok(int stok) {
        this.stok = stok;
        // Recomputes fark after the change; for example with kalan 7, setStok(10) gives fark -3.
        calculateFark();
    }
    
    public int getKalan() {
        return kalan;
    }
    
    public void setKalan(int kalan) {
        this.kalan = kalan;
        // Same recomputation; with stok 10, setKalan(12) gives fark 2.
        calculateFark();
    }
    
    public int getFark() {
        return fark;
    }
    
    public void setFark(int fark) {
        // Sets fark directly, bypassing kalan minus stok; the next setStok, setKalan or
        // calculateFark overwrites it.
        this.fark = fark;
    }
    
    public int getCreatedByUserId() {
        return createdByUserId;
    }
    
    public void setCreatedByUserId(int createdByUserId) {
        this.createdByUserId = createdByUserId;
    }
    
    public String getCreatedByName() {
        return createdByName;
    }
    
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }
    
    public String getCreatedBySicil() {
        return createdBySicil;
    }
    
    public void setCreatedBySicil(String createdBySicil) {
        this.createdBySicil = createdBySicil;
    }
    
    public int getUpdatedByUserId() {
        return updatedByUserId;
    }
    
    public void setUpdatedByUserId(int updatedByUserId) {
        this.updatedByUserId = updatedByUserId;
    }
    
    public String getUpdatedByName() {
        return updatedByName;
    }
    
    public void setUpdatedByName(String updatedByName) {
        this.updatedByName = updatedByName;
    }
    
    public Date getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    
    public Date getUpdatedAt() {
        return updatedAt;
    }
    
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
    
    public String getSyncStatus() {
        return syncStatus;
    }
    
    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    public boolean isDeleted() {
        return isDeleted;
    }
    
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
    
    public boolean isSelected() {
        return isSelected;
    }
    
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    
    public boolean isHighlighted() {
        return isHighlighted;
    }
    
    public void setHighlighted(boolean highlighted) {
        isHighlighted = highlighted;
    }
    
    public boolean hasConflict() {
        return hasConflict;
    }
    
    public void setHasConflict(boolean hasConflict) {
        this.hasConflict = hasConflict;
    }
    
    // Utility metodlar
    public void calculateFark() {
        // Negative means less remaining than stock, positive means more; for example kalan 12 and
        // stok 10 give 2.
        this.fark = this.kalan - this.stok;
    }
    
    public String getFormattedCreatedDate() {
        // Day and month with 24-hour time, no year, in the default locale; needs createdAt set.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        return format.format(createdAt);
    }
    
    public String getFormattedUpdatedDate() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        return format.format(updatedAt);
    }
    
    public int getFarkColor() {
        // Returns app color resource ids: negative fark maps to error, positive to success, zero
        // to black.
        if (fark < 0) {
            return R.color.error;
        } else if (fark > 0) {
            return R.color.success;
        } else {
            return R.color.black;
        }
    }
    
    public String getFarkText() {
        // Traces: fark 0 gives "Tam", -3 gives "3 eksik", 4 gives "4 fazla".
        if (fark == 0) {
            return "Tam";
        } else if (fark < 0) {
            return Math.abs(fark) + " eksik";
        } else {
            return fark + " fazla";
        }
    }
    
    public boolean isSynced() {
        return "synced".equals(syncStatus);
    }
    
    public String getDisplayTitle() {
        // Picks the first non-empty of description and code, else the barcode as is, which may
        // itself be empty.
        if (skuTanimi != null && !skuTanimi.isEmpty()) {
            return skuTanimi;
        } else if (skuKodu != null && !skuKodu.isEmpty()) {
            return skuKodu;
        } else {
            return barkod;
        }
    }
    
    public String getLocationInfo() {
        // Joins address, count and pallet; for example adres "R1", sayi 3, paletNo "P5" give "R1-3
        // - Palet: P5", only paletNo gives "Palet: P5", and nothing gives "-".
        StringBuilder info = new StringBuilder();
        
        if (adres != null && !adres.isEmpty()) {
            info.append(adres);
        }
        
        // The count appears only when positive; zero or negative counts are left out.
        if (sayi > 0) {
            if (info.length() > 0) info.append("-");
            info.append("").append(sayi);
        }
        
        if (paletNo != null && !paletNo.isEmpty()) {
            // Separators are added only after earlier text, so output never starts with a dash.
            if (info.length() > 0) info.append(" - ");
            info.append("Palet: ").append(paletNo);
        }
        
        return info.length() > 0 ? info.toString() : "-";
    }
    
    // Parcelable implementasyonu
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(reportId);
        dest.writeString(barkod);
        dest.writeString(skuKodu);
        dest.writeString(skuTanimi);
        dest.writeString(paletNo);
        dest.writeString(urtTarihi);
        dest.writeString(sktTarihi);
        dest.writeString(adres);
        dest.writeInt(sayi);
        dest.writeInt(stok);
        dest.writeInt(kalan);
        dest.writeInt(fark);
        dest.writeInt(createdByUserId);
        dest.writeString(createdByName);
        dest.writeString(createdBySicil);
        dest.writeInt(updatedByUserId);
        dest.writeString(updatedByName);
        // Dates go in as epoch milliseconds; both must be non-null here.
        dest.writeLong(createdAt.getTime());
        dest.writeLong(updatedAt.getTime());
        dest.writeString(syncStatus);
        dest.writeInt(version);
        // Booleans are written as 1 or 0 bytes, including the in-memory flags.
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isHighlighted ? 1 : 0));
        dest.writeByte((byte) (hasConflict ? 1 : 0));
    }
    
    public static final Creator<ReportItem> CREATOR = new Creator<ReportItem>() {
        @Override
        public ReportItem createFromParcel(Parcel in) {
            return new ReportItem(in);
        }
        
        @Override
        public ReportItem[] newArray(int size) {
            return new ReportItem[size];
        }
    };
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ReportItem that = (ReportItem) obj;
        // Equality uses id, version, fark, barcode and update time, and hashCode the same five;
        // since setStok and setKalan change fark, an item's hash shifts when they are called, so
        // it should not be changed while held in a hash-based collection.
        return id == that.id &&
                version == that.version &&
                fark == that.fark &&
                Objects.equals(barkod, that.barkod) &&
                Objects.equals(updatedAt, that.updatedAt);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id, barkod, version, fark, updatedAt);
    }
}
