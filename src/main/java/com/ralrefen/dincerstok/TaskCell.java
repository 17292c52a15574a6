/*
 * Holds one cell's value, identified by its row and column ids.
 */
package com.ralrefen.dincerstok;

public class TaskCell {
    public int id;
    public int rowId;
    public int columnId;
    public String value;
}
