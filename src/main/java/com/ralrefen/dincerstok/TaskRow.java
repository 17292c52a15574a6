package com.ralrefen.dincerstok;

/**
 * One row of a task; status is "bekliyor", "tamamlandi" or "atlandi".
 */
public class TaskRow {
    public int id;
    public int taskId;
    public String status;
    public int order;
}
