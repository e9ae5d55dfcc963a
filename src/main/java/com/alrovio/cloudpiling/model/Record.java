/*
 * A titled text entry with an optional code and a selection flag that can change after
 * construction.
 */
package com.alrovio.cloudpiling.model;

public class Record {

    private String title, content;
    private boolean selected;
    private int code;

    public Record(int code, String title, String content) {
        this.code = code;
        this.title = title;
        this.content = content;
    }

    /**
     * code stays 0 with this constructor, so getCode cannot tell it from an explicit 0.
     */
    public Record(String title, String content) {
        this.title = title;
        this.content = content;
    }
    
    public int getCode() {
        return code;
    }

    /**
     * Returns this so selection can be set in the same expression that builds the record.
     */
    public Record setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getContent() {
        return content;
    }
}
