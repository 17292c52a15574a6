/*
 * Holds one filter option: an id, a title and subtitle, icon and color resource ids, and a filter
 * type string. Every field is set in the constructor and only the subtitle can be changed later,
 * which lets callers refresh the shown text.
 */
package com.ralrefen.dincerstok;

// Filter data class
public class FilterCategory {
    private String id;
    private String title;
    private String subtitle;
    private int iconRes;
    private int colorRes;
    private String filterType;

    public FilterCategory(String id, String title, String subtitle, int iconRes, int colorRes, String filterType) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.filterType = filterType;
    }

    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public int getIconRes() { return iconRes; }
    public int getColorRes() { return colorRes; }
    public String getFilterType() { return filterType; }

    // Setters
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
}
