/*
 * Holds one task built from a JSON object by fromJson, exposes it through read-only getters, and
 * turns the server's date strings into display form. The date formatters fall back to the raw
 * string when parsing fails. isOverdue compares the due day with today, and only for active tasks.
 */
package com.ralrefen.dincerstok;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TaskItem {
    private int id;
    private String name;
    private String description;
    private String status; // aktif, tamamlandi
    private String createdByName;
    private String createdAt;
    private String dueDate;
    private int rowCount;
    private int completedCount;
    private int skippedCount;
    /**
     * Taken as sent, 0 when absent; no range is enforced here.
     */
    private double progress;

    public TaskItem() {
    }

    /**
     * JSON nesnesinden TaskItem oluşturur
     */
    public static TaskItem fromJson(JSONObject json) throws JSONException {
        // Only id is required, and a missing id throws JSONException while the other keys fall
        // back to defaults. description and due_date keep a JSON null as a Java null, so
        // getDescription and getFormattedDueDate may return null.
        TaskItem task = new TaskItem();
        task.id = json.getInt("id");
        task.name = json.optString("name", "");
        task.description = json.isNull("description") ? null : json.getString("description");
        task.status = json.optString("status", "aktif");
        task.createdByName = json.optString("created_by_name", "");
        task.createdAt = json.optString("created_at", "");
        task.dueDate = json.isNull("due_date") ? null : json.getString("due_date");
        task.rowCount = json.optInt("row_count", 0);
        task.completedCount = json.optInt("completed_count", 0);
        task.skippedCount = json.optInt("skipped_count", 0);
        task.progress = json.optDouble("progress", 0);
        return task;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public double getProgress() {
        return progress;
    }

    // "yyyy-MM-dd HH:mm:ss" -> "dd.MM.yyyy HH:mm"
    public String getFormattedCreatedAt() {
        try {
            // On any failure, such as an empty string or another layout, the raw createdAt is
            // returned unchanged.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(createdAt);
            if (date != null) {
                return outputFormat.format(date);
            }
            return createdAt;
        } catch (Exception e) {
            return createdAt;
        }
    }

    // "yyyy-MM-dd" -> "dd.MM.yyyy"; null when the task has no due date
    public String getFormattedDueDate() {
        if (dueDate == null) {
            return null;
        }
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Date date = inputFormat.parse(dueDate);
            if (date != null) {
                return outputFormat.format(date);
            }
            return dueDate;
        } catch (Exception e) {
            return dueDate;
        }
    }

    /**
     * An active task whose due day is before today.
     */
    public boolean isOverdue() {
        // Tasks without a due date, or with any status other than aktif, are never overdue.
        if (dueDate == null || !"aktif".equals(status)) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date due = format.parse(dueDate);
            // Today is formatted and parsed back to get the start of the current day. A task due
            // today is therefore not overdue, while one due yesterday is.
            Date today = format.parse(format.format(new Date()));
            return due != null && due.before(today);
        } catch (ParseException e) {
            return false;
        }
    }
}
