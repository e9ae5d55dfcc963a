package com.alrovio.cloudpiling.model;

/**
 * Setters return this so values can be set in one chained expression. Unset text fields stay null
 * and level stays 0.
 */
public class WeatherItem {

    private String label;
    private String value;
    private int level;
    private String hint;

    public WeatherItem setLevel(int level) {
        this.level = level;
        return this;
    }

    public WeatherItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public WeatherItem setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public WeatherItem setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public String getHint() {
        return hint;
    }
}
