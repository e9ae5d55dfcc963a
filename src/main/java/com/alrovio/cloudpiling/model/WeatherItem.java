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

    public WeatherItem setIcon(int level) {
        this.level = level;
        return this;
    }

    public WeatherItem setDate(String label) {
        this.label = label;
        return this;
    }

    public String getDate() {
        return label;
    }

    public WeatherItem setTemperature(String value) {
        this.value = value;
        return this;
    }

    public String getTemp() {
        return value;
    }

    public int getIcon() {
        return level;
    }

    public WeatherItem setWeather(String hint) {
        this.hint = hint;
        return this;
    }

    public String getName() {
        return hint;
    }
}
