/*
 * Holds one report record and moves it between a JSON object with snake_case and Turkish keys, an
 * Android Parcel, and in-memory fields read by the display helpers. fromJson and toJson use the
 * same key names and the same "yyyy-MM-dd HH:mm:ss" date pattern in the device's default locale.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, and the
 * completion date travels as -1 when it is absent. The active flag is derived from the status
 * string in fromJson and setStatus, but setActive can change it on its own.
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
 * Rapor veri modeli sınıfı
 */
public class Report implements Parcelable {
    
    private int id;
    private String name;
    private int warehouseId;
    private int createdByUserId;
    private String createdByName;
    private String createdBySicil;
    private String status; // aktif, tamamlandi, iptal
    private int totalItems;
    /**
     * createdAt and updatedAt are written to the Parcel and to JSON without a null check, so both
     * must be set before parceling or calling toJson; completedAt alone may be null.
     */
    private Date createdAt;
    private Date updatedAt;
    private Date completedAt;
    /**
     * Derived from status by fromJson and setStatus, but stored separately, so setActive can make
     * it differ from status.
     */
    private boolean isActive;
    
    // Bildirim bilgileri
    private boolean hasUpdates;
    private int unreadCount;
    
    // Constructor'lar
    public Report() {
        // A fresh report starts as "aktif" with zero items and active set; id, name and all dates
        // stay at their defaults until set.
        this.status = "aktif";
        this.totalItems = 0;
        this.isActive = true;
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every later field onto the wrong value.
     */
    protected Report(Parcel in) {
        id = in.readInt();
        name = in.readString();
        warehouseId = in.readInt();
        createdByUserId = in.readInt();
        createdByName = in.readString();
        createdBySicil = in.readString();
        status = in.readString();
        totalItems = in.readInt();
        createdAt = new Date(in.readLong());
        updatedAt = new Date(in.readLong());
        long completedTime = in.readLong();
        // -1 is the marker writeToParcel writes for a missing completion date; any other value
        // becomes a Date.
        completedAt = completedTime == -1 ? null : new Date(completedTime);
        // Booleans travel as single bytes; any nonzero byte reads as true.
        isActive = in.readByte() != 0;
        hasUpdates = in.readByte() != 0;
        unreadCount = in.readInt();
    }
    
    // JSON'dan nesne oluşturma
    public static Report fromJson(JSONObject json) throws JSONException {
        Report report = new Report();
        // A new formatter per call, because SimpleDateFormat keeps mutable parse state and is not
        // thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        // getInt and getString throw JSONException when these keys are missing, so the whole parse
        // fails; only the item count, unread count and update flag have defaults.
        report.id = json.getInt("id");
        report.name = json.getString("rapor_adi");
        report.warehouseId = json.getInt("warehouse_id");
        report.createdByUserId = json.getInt("created_by_user_id");
        report.createdByName = json.getString("created_by_name");
        report.createdBySicil = json.getString("created_by_sicil");
        report.status = json.getString("durum");
        report.totalItems = json.optInt("toplam_kalem", 0);
        // Same rule as setStatus: for example "tamamlandi" or "iptal" give false, only "aktif"
        // gives true.
        report.isActive = "aktif".equals(report.status);
        
        // Bildirim bilgileri
        report.unreadCount = json.optInt("unread_count", 0);
        report.hasUpdates = json.optBoolean("has_updates", false);
        
        // The dates are parsed one after another inside one try, so if created_at fails,
        // updated_at and the completion date are not attempted.
        try {
            report.createdAt = dateFormat.parse(json.getString("created_at"));
            report.updatedAt = dateFormat.parse(json.getString("updated_at"));
            
            // A missing key, empty text and the literal text "null" are all treated as no
            // completion date, leaving completedAt null.
            String completedAtStr = json.optString("tamamlanma_tarihi");
            if (completedAtStr != null && !completedAtStr.isEmpty() && !"null".equals(completedAtStr)) {
                report.completedAt = dateFormat.parse(completedAtStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // Hata durumunda okunamayan tarih için default tarih
            if (report.createdAt == null) report.createdAt = new Date();
            if (report.updatedAt == null) report.updatedAt = new Date();
        }
        
        return report;
    }
    
    // Nesneyi JSON'a çevirme
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        json.put("id", id);
        json.put("rapor_adi", name);
        json.put("warehouse_id", warehouseId);
        json.put("created_by_user_id", createdByUserId);
        json.put("created_by_name", createdByName);
        json.put("created_by_sicil", createdBySicil);
        json.put("durum", status);
        json.put("toplam_kalem", totalItems);
        json.put("created_at", dateFormat.format(createdAt));
        json.put("updated_at", dateFormat.format(updatedAt));
        
        // With no completion date the key is left out of the JSON rather than written as null,
        // which fromJson reads back as no completion date.
        if (completedAt != null) {
            json.put("tamamlanma_tarihi", dateFormat.format(completedAt));
        }
        
        return json;
    }
    
    // Getter ve Setter metodları
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public int getWarehouseId() {
        return warehouseId;
    }
    
    public void setWarehouseId(int warehouseId) {
        this.warehouseId = warehouseId;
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
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
        // Keeps the active flag in step with the status, using the same rule as fromJson.
        this.isActive = "aktif".equals(status);
    }
    
    public int getTotalItems() {
        return totalItems;
    }
    
    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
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
    
    public Date getCompletedAt() {
        return completedAt;
    }
    
    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    public void setActive(boolean active) {
        // Changes only the flag; status is left as it is.
        isActive = active;
    }
    
    public boolean hasUpdates() {
        return hasUpdates;
    }
    
    public void setHasUpdates(boolean hasUpdates) {
        this.hasUpdates = hasUpdates;
    }
    
    public int getUnreadCount() {
        return unreadCount;
    }
    
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
    
    // Utility metodlar
    public String getFormattedDate() {
        // Shows the creation time as two-digit day and month, four-digit year and 24-hour time, in
        // the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return format.format(createdAt);
    }
    
    public String getStatusText() {
        // Known status codes map to Turkish display labels; any other code is returned unchanged.
        switch (status) {
            case "aktif":
                return "Aktif";
            case "tamamlandi":
                return "Tamamlandı";
            case "iptal":
                return "İptal";
            default:
                return status;
        }
    }
    
    public int getStatusColor() {
        // Returns a framework color resource id, not a color value, so the caller must resolve it;
        // unknown codes fall back to dark gray.
        switch (status) {
            case "aktif":
                return android.R.color.holo_green_light;
            case "tamamlandi":
                return android.R.color.holo_blue_light;
            case "iptal":
                return android.R.color.holo_red_light;
            default:
                return android.R.color.darker_gray;
        }
    }
    
    // Parcelable implementasyonu
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(warehouseId);
        dest.writeInt(createdByUserId);
        dest.writeString(createdByName);
        dest.writeString(createdBySicil);
        dest.writeString(status);
        dest.writeInt(totalItems);
        dest.writeLong(createdAt.getTime());
        dest.writeLong(updatedAt.getTime());
        // -1 stands for no completion date and is matched by the Parcel constructor.
        dest.writeLong(completedAt != null ? completedAt.getTime() : -1);
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (hasUpdates ? 1 : 0));
        dest.writeInt(unreadCount);
    }
    
    /**
     * Android uses this static CREATOR to rebuild Report objects and arrays from a Parcel.
     */
    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }
        
        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Report report = (Report) obj;
        // Equality covers only id, name, status, item count and update time; creator, warehouse,
        // flags and unread count don't affect it, and hashCode uses the same five fields so equal
        // reports hash alike.
        return id == report.id &&
                totalItems == report.totalItems &&
                Objects.equals(name, report.name) &&
                Objects.equals(status, report.status) &&
                Objects.equals(updatedAt, report.updatedAt);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id, name, status, totalItems, updatedAt);
    }
}
