package com.alrovio.cloudpiling.model;

/**
 * Setters return this so values can be set in one chained expression. Unset text fields stay null
 * and icon stays 0.
 */
public class WeatherItem {

    private String date;
    private String temperature;
    private int icon;
    private String weather;

    public WeatherItem setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public WeatherItem setDate(String date) {
        this.date = date;
        return this;
    }

    public String getDate() {
        return date;
    }

    public WeatherItem setTemperature(String temperature) {
        this.temperature = temperature;
        return this;
    }

    public String getTemp() {
        return temperature;
    }

    public int getIcon() {
        return icon;
    }

    public WeatherItem setWeather(String weather) {
        this.weather = weather;
        return this;
    }

    public String getName() {
        return weather;
    }
}
