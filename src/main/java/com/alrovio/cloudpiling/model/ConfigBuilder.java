/*
 * Collects one project's fields through setters that each return this, so an entry can be built in
 * one chained expression. Only some fields have getters: address, id, background, name, background
 * URL, role, statistics and read.
 */
package com.alrovio.cloudpiling.model;

import android.util.Log;

/**
 * One project of the overview list, chainable. Setters store their values as given, and role and
 * statistics keep the caller's objects by reference.
 */
public class ConfigBuilder {

    /**
     * String fields stay null until their setter is called.
     */
    private String icon, finishTime, intro, endTime, address, name, companyName, backgroundUrl, startTime;
    /**
     * Int fields default to 0 until set, so an unset id or status cannot be told apart from an
     * explicit 0.
     */
    private int status, id, background, read, countyId, companyId, stage, cityId, provinceId;
    private Rgb role;
    private Insets statistics;

    public ConfigBuilder setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * The object is kept by reference, so later changes to it show through getRole().
     */
    public ConfigBuilder setRole(Rgb role) {
        this.role = role;
        return this;
    }

    /**
     * Stored by reference, so later changes to the Insets show through getStatistics().
     */
    public ConfigBuilder setStatistics(Insets statistics) {
        this.statistics = statistics;
        return this;
    }

    public ConfigBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * Returns null if setAddress was never called.
     */
    public String getAddress() {
        return address;
    }

    public int getId() {
        return id;
    }

    /**
     * background (an int) and backgroundUrl (a string) are separate fields that are set
     * independently; getBackground never consults the URL.
     */
    public ConfigBuilder setBackground(int background) {
        this.background = background;
        return this;
    }

    public ConfigBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ConfigBuilder setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }

    public ConfigBuilder setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public int getBackground() {
        return background;
    }

    public ConfigBuilder setProvinceId(int provinceId) {
        this.provinceId = provinceId;
        return this;
    }

    public ConfigBuilder setIntro(String intro) {
        this.intro = intro;
        return this;
    }

    public String getName() {
        return name;
    }

    public ConfigBuilder setCountyId(int countyId) {
        this.countyId = countyId;
        return this;
    }

    public ConfigBuilder setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
        return this;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public ConfigBuilder setCompanyId(int companyId) {
        this.companyId = companyId;
        return this;
    }

    public ConfigBuilder setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public Rgb getRole() {
        return role;
    }

    public ConfigBuilder setStage(int stage) {
        this.stage = stage;
        return this;
    }

    public ConfigBuilder setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public Insets getStatistics() {
        return statistics;
    }

    public int getRead() {
        return read;
    }

    public ConfigBuilder setFinishTime(String finishTime) {
        this.finishTime = finishTime;
        return this;
    }

    public ConfigBuilder setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * The log line reads name, so call setName first, or it logs null.
     */
    public ConfigBuilder setRead(int read) {
        this.read = read;
        // This runs on every call, so each setRead writes one info log line with this tag.
        Log.i("???", name + ":" + read);
        return this;
    }

    public ConfigBuilder setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }
}
