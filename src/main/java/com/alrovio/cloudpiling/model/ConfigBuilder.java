package com.alrovio.cloudpiling.model;

import android.util.Log;

/**
 * A chainable holder. Setters store their values as given, and size and margins keep the caller's
 * objects by reference.
 */
public class ConfigBuilder {

    private String title, summary, note, description, name, code, unit, label, color;
    private int weight, serial, depth, scale, columns, rows, offset, width, height;
    private Rgb size;
    private Insets margins;

    public ConfigBuilder setSerial(int serial) {
        this.serial = serial;
        return this;
    }

    /**
     * The object is kept by reference, so later changes to it show through getSize().
     */
    public ConfigBuilder setSize(Rgb size) {
        this.size = size;
        return this;
    }

    /**
     * Stored by reference, so later changes to the Insets show through getMargins().
     */
    public ConfigBuilder setMargins(Insets margins) {
        this.margins = margins;
        return this;
    }

    public ConfigBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getSerial() {
        return serial;
    }

    public ConfigBuilder setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public ConfigBuilder setCode(String code) {
        this.code = code;
        return this;
    }

    public ConfigBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public ConfigBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getDepth() {
        return depth;
    }

    public ConfigBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public ConfigBuilder setNote(String note) {
        this.note = note;
        return this;
    }

    public String getCode() {
        return code;
    }

    public ConfigBuilder setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ConfigBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public ConfigBuilder setRows(int rows) {
        this.rows = rows;
        return this;
    }

    public ConfigBuilder setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public Rgb getSize() {
        return size;
    }

    public ConfigBuilder setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public ConfigBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public Insets getMargins() {
        return margins;
    }

    public int getScale() {
        return scale;
    }

    public ConfigBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public ConfigBuilder setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    /**
     * The log line reads code, so call setCode first, or it logs null.
     */
    public ConfigBuilder setScale(int scale) {
        this.scale = scale;
        Log.i("???", code + ":" + scale);
        return this;
    }

    public ConfigBuilder setDescription(String description) {
        this.description = description;
        return this;
    }
}
