/*
 * Groups a list of pile statuses with the author, work name, device, remark and time of one
 * record. Setters chain, and getters return the stored values, or null for any field never set.
 */
package com.alrovio.cloudpiling.model;

import java.util.List;

public class PileGroup {

    private String author, workName, device, remark, time;
    private List<PileStatus> items;

    public PileGroup setAuthor(String author) {
        this.author = author;
        return this;
    }

    /**
     * The list is kept by reference, so getItems returns the same list, and changes to it show
     * through.
     */
    public PileGroup setItems(List<PileStatus> items) {
        this.items = items;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public PileGroup setWorkName(String workName) {
        this.workName = workName;
        return this;
    }

    public String getWorkName() {
        return workName;
    }

    public PileGroup setTime(String time) {
        this.time = time;
        return this;
    }

    public String getTime() {
        return time;
    }

    public PileGroup setDevice(String device) {
        this.device = device;
        return this;
    }

    public String getDevice() {
        return device;
    }

    public PileGroup setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public List<PileStatus> getItems() {
        return items;
    }

}
