/*
 * Describes a task column: its name, ordering value and whether its cells are editable.
 */
package com.ralrefen.dincerstok;

public class TaskColumn {
    public int id;
    public String name;
    public int order;
    public boolean isEditable;
}
