/*
 * Pairs a label with a pile group and a list of entries. mode is fixed at 2 and has no setter.
 */
package com.alrovio.cloudpiling.model;

import java.util.ArrayList;
import java.util.List;

public class PileSession {

    private String label;
    /**
     * Starts empty; getEntries hands out this same list, so callers add to it directly.
     */
    private List<WeatherItem> entries = new ArrayList<>();
    private PileGroup group = new PileGroup();
    private int mode = 2;

    public PileSession(String label, PileGroup group) {
        this.label = label;
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    public List<WeatherItem> getEntries() {
        return entries;
    }

    public PileGroup getGroup() {
        return group;
    }
}
