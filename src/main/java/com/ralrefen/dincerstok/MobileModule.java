/*
 * Holds one module's id, name, identifier, icon, order index and active flag as a plain mutable
 * data object, with an empty constructor, an all-fields constructor and a getter and setter for
 * each field.
 */
package com.ralrefen.dincerstok;

public class MobileModule {
    private int id;
    private String name;
    private String identifier;
    private String icon;
    private int orderIndex;
    private boolean isActive;

    public MobileModule() {
    }

    public MobileModule(int id, String name, String identifier, String icon, int orderIndex, boolean isActive) {
        this.id = id;
        this.name = name;
        this.identifier = identifier;
        this.icon = icon;
        this.orderIndex = orderIndex;
        this.isActive = isActive;
    }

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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * The boolean property uses the isActive/setActive accessor pair rather than get/set.
     */
    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Leaves out icon and quotes the strings, e.g. MobileModule{id=3, name='N', identifier='m',
     * orderIndex=1, isActive=true}.
     */
    @Override
    public String toString() {
        return "MobileModule{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", identifier='" + identifier + '\'' +
                ", orderIndex=" + orderIndex +
                ", isActive=" + isActive +
                '}';
    }
}
