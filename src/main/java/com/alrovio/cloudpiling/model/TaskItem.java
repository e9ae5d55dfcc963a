package com.alrovio.cloudpiling.model;

/**
 * kind is 1 for a title-only item and 2 for the other constructors.
 */
public class TaskItem {

    private String title, extra, subtitle, detail;
    private int kind, count;
    private boolean flagged;

    public TaskItem(String title) {
        this.kind = 1;
        this.title = title;
    }

    public TaskItem(String subtitle, String detail, int count) {
        this.kind = 2;
        this.subtitle = subtitle;
        this.detail = detail;
        this.count = count;
    }

    /**
     * The first argument is stored in extra, not title, so getTitle() returns null for items built
     * this way.
     */
    public TaskItem(String title, String subtitle, String detail, int count) {
        this.kind = 2;
        this.extra = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.count = count;
    }

    public TaskItem setFlagged(boolean flagged) {
        this.flagged = flagged;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public int getKind() {
        return kind;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getCount() {
        return count;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
