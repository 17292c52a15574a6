/*
 * Holds one cycle count session's header: its name, warehouse, status, who created and completed
 * it, and its item totals. The status helpers compare the status string with fixed values. They
 * report whether the session is active or completed and give a display label. completionPercentage
 * is stored on its own and is never recomputed from countedItems and totalItems.
 */
package com.ralrefen.dincerstok;

public class CycleCountSession {
    private int id;
    private String sessionName;
    private int warehouseId;
    /**
     * Compared with "aktif", "tamamlandi" and "iptal". getStatusText returns any other value
     * unchanged.
     */
    private String status;

    private String createdBySicil;
    private String createdByName;
    private String createdAt;
    private String completedAt;
    private String completedByName;
    private int totalItems;
    private int countedItems;
    private double completionPercentage;

    // Helper methods
    public boolean isAktif() {
        // Calling equals on the constant returns false instead of throwing when status is null.
        return "aktif".equals(status);
    }

    public boolean isTamamlandi() {
        return "tamamlandi".equals(status);
    }

    public String getStatusText() {
        // status must not be null here, because a switch on a null String throws
        // NullPointerException. Values that are not listed are returned as they are.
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

    public String getProgressText() {
        // Example: 7 counted out of 20 gives "7/20". There is no division, so a total of 0 gives
        // "0/0".
        return countedItems + "/" + totalItems;
    }

    // Getters
    public int getId() {
        return id;
    }

    public String getSessionName() {
        return sessionName;
    }

    public int getWarehouseId() {
        return warehouseId;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedBySicil() {
        return createdBySicil;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCompletedAt() {
        return completedAt;
    }

    public String getCompletedByName() {
        return completedByName;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getCountedItems() {
        return countedItems;
    }

    /**
     * Returned as it was set, with no link to the two counters.
     */
    public double getCompletionPercentage() {
        return completionPercentage;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setWarehouseId(int warehouseId) {
        this.warehouseId = warehouseId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedBySicil(String createdBySicil) {
        this.createdBySicil = createdBySicil;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCompletedAt(String completedAt) {
        this.completedAt = completedAt;
    }

    public void setCompletedByName(String completedByName) {
        this.completedByName = completedByName;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public void setCountedItems(int countedItems) {
        this.countedItems = countedItems;
    }

    public void setCompletionPercentage(double completionPercentage) {
        this.completionPercentage = completionPercentage;
    }

    @Override
    public String toString() {
        // Shows progress as counted/total, the same form getProgressText uses.
        return "CycleCountSession{" +
                "id=" + id +
                ", sessionName='" + sessionName + '\'' +
                ", status='" + status + '\'' +
                ", progress=" + countedItems + "/" + totalItems +
                '}';
    }
}
