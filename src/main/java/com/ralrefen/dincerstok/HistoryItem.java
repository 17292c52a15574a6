/*
 * Mutable record for one history entry, filled through setters. Its two helpers map the type code
 * to a color resource id and a drawable id, which HistoryAdapter resolves and applies. The four
 * codes match those in HistoryAdapter.getTypeText, and unknown codes get the same neutral fallback
 * in both helpers.
 */
package com.ralrefen.dincerstok;

public class HistoryItem {
    private String date;
    private String type;
    private String description;
    private String user;
    private String oldValue;
    private String newValue;

    // Getters
    public String getDate() { return date; }
    public String getType() { return type; }
    public String getDescription() { return description; }
    public String getUser() { return user; }
    public String getOldValue() { return oldValue; }
    public String getNewValue() { return newValue; }

    // Setters
    public void setDate(String date) { this.date = date; }
    public void setType(String type) { this.type = type; }
    public void setDescription(String description) { this.description = description; }
    public void setUser(String user) { this.user = user; }
    public void setOldValue(String oldValue) { this.oldValue = oldValue; }
    public void setNewValue(String newValue) { this.newValue = newValue; }

    // Helpers
    public int getTypeColor() {
        // type must be set before calling, since switching on a null String throws
        // NullPointerException. Any unrecognised code returns text_secondary.
        switch (type) {
            case "CREATE":
                return R.color.green_500;
            case "UPDATE":
                return R.color.blue_500;
            case "DELETE":
                return R.color.error;
            case "TRANSFER":
                return R.color.orange_500;
            default:
                return R.color.text_secondary;
        }
    }

    /**
     * Uses the same codes and null rule as getTypeColor. Unknown codes get the generic history
     * icon.
     */
    public int getTypeIcon() {
        switch (type) {
            case "CREATE":
                return R.drawable.ic_add;
            case "UPDATE":
                return R.drawable.ic_number;
            case "DELETE":
                return R.drawable.ic_delete;
            case "TRANSFER":
                return R.drawable.ic_swap;
            default:
                return R.drawable.ic_history;
        }
    }
}
