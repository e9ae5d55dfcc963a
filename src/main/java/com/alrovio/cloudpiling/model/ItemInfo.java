/*
 * Describes one form row: a label with an optional hint, tip and value, plus an enabled flag and a
 * type. The four constructors fill different subsets and leave the rest null or 0.
 */
package com.alrovio.cloudpiling.model;

public class ItemInfo {

    private String value;
    private String label;
    private String hint;
    private String tip;
    private String name;
    private boolean enabled;
    private int type;

    /**
     * value and tip stay null here, and type stays 0.
     */
    public ItemInfo(String label, String hint, boolean enabled) {
        this.label = label;
        this.hint = hint;
        this.enabled = enabled;
    }

    public ItemInfo(String label, String hint, String tip, String value, boolean enabled) {
        this.value = value;
        this.label = label;
        this.hint = hint;
        this.tip = tip;
        this.enabled = enabled;
    }

    /**
     * Only label and enabled are set, so getHint, getTip and getValue return null.
     */
    public ItemInfo(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public ItemInfo(int type, String name, String label, String hint, String tip, String value, boolean enabled) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.label = label;
        this.hint = hint;
        this.tip = tip;
        this.enabled = enabled;
    }

    public int getType() {
        return type;
    }

    /**
     * This is the only setter and it returns this. type is 0 unless this method or the
     * seven-argument constructor sets it.
     */
    public ItemInfo setType(int type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getTip() {
        return tip;
    }

    public String getHint() {
        return hint;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
