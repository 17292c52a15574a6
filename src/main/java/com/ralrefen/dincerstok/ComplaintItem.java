/*
 * Holds one complaint, request or suggestion record with its submitter, warehouse, status,
 * priority and admin reply. Records are built from server JSON by fromJson or filled through
 * setters. The type, status and priority codes drive the display helpers, which map known codes to
 * uppercase Turkish labels and to Android built-in color resource ids. Each helper switches on a
 * String field, so that field must be non-null before the helper is called.
 */
package com.ralrefen.dincerstok;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintItem {
    private int id;
    private int userId;
    private String userName;
    private String userSicil;
    private int warehouseId;
    private String warehouseName;
    /**
     * The known codes are listed beside each field; any other text is still accepted and is shown
     * upper-cased by the label helpers.
     */
    private String type; // sikayet, istek, oneri
    private String subject;
    private String description;
    private String attachmentPath;
    private String status; // beklemede, inceleniyor, cozuldu, reddedildi
    private String priority; // dusuk, normal, yuksek, acil
    private String adminResponse;
    private String respondedByName;
    private String respondedAt;
    private String createdAt;
    private String updatedAt;

    /**
     * Leaves every String field null, so type, status and priority must be set before any label or
     * color helper is used.
     */
    public ComplaintItem() {
    }

    /**
     * JSON nesnesinden ComplaintItem oluşturur
     */
    public static ComplaintItem fromJson(JSONObject json) throws JSONException {
        // Missing keys give 0 or empty strings, and status and priority default to beklemede and
        // normal, so the three switch fields are never null after this method.
        ComplaintItem complaint = new ComplaintItem();
        complaint.setId(json.optInt("id", 0));
        complaint.setUserId(json.optInt("user_id", 0));
        complaint.setUserName(json.optString("user_name", ""));
        complaint.setUserSicil(json.optString("user_sicil", ""));
        complaint.setWarehouseId(json.optInt("warehouse_id", 0));
        complaint.setWarehouseName(json.optString("warehouse_name", ""));
        complaint.setType(json.optString("type", ""));
        complaint.setSubject(json.optString("subject", ""));
        complaint.setDescription(json.optString("description", ""));
        // isNull is true for a missing key or JSON null, so this field and the three reply fields
        // below stay null in either case instead of becoming empty text.
        complaint.setAttachmentPath(json.isNull("attachment_path") ? null : json.optString("attachment_path", null));
        complaint.setStatus(json.optString("status", "beklemede"));
        complaint.setPriority(json.optString("priority", "normal"));
        complaint.setAdminResponse(json.isNull("admin_response") ? null : json.optString("admin_response", null));
        complaint.setRespondedByName(json.isNull("responded_by_name") ? null : json.optString("responded_by_name", null));
        complaint.setRespondedAt(json.isNull("responded_at") ? null : json.optString("responded_at", null));
        complaint.setCreatedAt(json.optString("created_at", ""));
        complaint.setUpdatedAt(json.optString("updated_at", ""));
        return complaint;
    }

    // Getter metodları
    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserSicil() {
        return userSicil;
    }

    public int getWarehouseId() {
        return warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public String getStatus() {
        return status;
    }

    public String getPriority() {
        return priority;
    }

    public String getAdminResponse() {
        return adminResponse;
    }

    public String getRespondedByName() {
        return respondedByName;
    }

    public String getRespondedAt() {
        return respondedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    // Setter metodları
    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserSicil(String userSicil) {
        this.userSicil = userSicil;
    }

    public void setWarehouseId(int warehouseId) {
        this.warehouseId = warehouseId;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setAdminResponse(String adminResponse) {
        this.adminResponse = adminResponse;
    }

    public void setRespondedByName(String respondedByName) {
        this.respondedByName = respondedByName;
    }

    public void setRespondedAt(String respondedAt) {
        this.respondedAt = respondedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    // UI yardımcı metodları
    public String getTypeDisplayName() {
        // Switching on a null String throws NullPointerException. Unknown codes are upper-cased
        // with the default locale, so under a Turkish locale "bilgi" becomes "BİLGİ".
        switch (type) {
            case "sikayet":
                return "ŞİKAYET";
            case "istek":
                return "İSTEK";
            case "oneri":
                return "ÖNERİ";
            default:
                return type.toUpperCase();
        }
    }

    public String getStatusDisplayName() {
        // Uses the same mapping scheme as getTypeDisplayName: "cozuldu" shows as "ÇÖZÜLDÜ", and an
        // unlisted status is upper-cased.
        switch (status) {
            case "beklemede":
                return "BEKLİYOR";
            case "inceleniyor":
                return "İNCELENİYOR";
            case "cozuldu":
                return "ÇÖZÜLDÜ";
            case "reddedildi":
                return "REDDEDİLDİ";
            default:
                return status.toUpperCase();
        }
    }

    public String getPriorityDisplayName() {
        // A null priority throws here like the other switches; "acil" maps to "ACİL" with a dotted
        // capital.
        switch (priority) {
            case "dusuk":
                return "DÜŞÜK";
            case "normal":
                return "NORMAL";
            case "yuksek":
                return "YÜKSEK";
            case "acil":
                return "ACİL";
            default:
                return priority.toUpperCase();
        }
    }

    public int getTypeColor() {
        // Returns a color resource id, not an ARGB value, so callers must resolve it through
        // Resources before applying it. Unknown types get darker_gray.
        switch (type) {
            case "sikayet":
                return android.R.color.holo_red_light;
            case "istek":
                return android.R.color.holo_orange_light;
            case "oneri":
                return android.R.color.holo_blue_light;
            default:
                return android.R.color.darker_gray;
        }
    }

    public int getStatusColor() {
        // Each of the four known statuses has its own color; any other status gets darker_gray.
        switch (status) {
            case "beklemede":
                return android.R.color.holo_orange_light;
            case "inceleniyor":
                return android.R.color.holo_blue_light;
            case "cozuldu":
                return android.R.color.holo_green_light;
            case "reddedildi":
                return android.R.color.holo_red_light;
            default:
                return android.R.color.darker_gray;
        }
    }

    public int getPriorityColor() {
        // Only acil, yuksek and normal have their own colors; dusuk and any unknown priority fall
        // to darker_gray.
        switch (priority) {
            case "acil":
                return android.R.color.holo_red_light;
            case "yuksek":
                return android.R.color.holo_orange_light;
            case "normal":
                return android.R.color.holo_blue_light;
            default:
                return android.R.color.darker_gray;
        }
    }
}
