package com.alrovio.cloudpiling.model;

/**
 * Chainable holder of a project's pole counts (all, not started, building, locked, finished,
 * abnormal, discarded) and its ratio. Values are stored unchecked: negatives pass, and a part may
 * exceed all.
 */
public class Insets {

    private int all, notStarted, building, locked, finished, abnormal, discarded, ratio;

    public int getAll() {
        return all;
    }

    public Insets setAll(int all) {
        this.all = all;
        return this;
    }

    public int getNotStarted() {
        return notStarted;
    }

    public Insets setNotStarted(int notStarted) {
        this.notStarted = notStarted;
        return this;
    }

    public int getBuilding() {
        return building;
    }

    public Insets setLocked(int locked) {
        this.locked = locked;
        return this;
    }

    public int getFinished() {
        return finished;
    }

    public Insets setFinished(int finished) {
        this.finished = finished;
        return this;
    }

    public Insets setAbnormal(int abnormal) {
        this.abnormal = abnormal;
        return this;
    }

    public Insets setDiscarded(int discarded) {
        this.discarded = discarded;
        return this;
    }

    public Insets setBuilding(int building) {
        this.building = building;
        return this;
    }

    public Insets setRatio(int ratio) {
        this.ratio = ratio;
        return this;
    }
}
