package com.alrovio.cloudpiling.model;

import java.util.List;

/**
 * Every field starts null, and getters return it until the matching setter runs.
 */
public class PileGroup {

    private String title, projectName, areaName, code, address;
    private List<PileStatus> items;

    public PileGroup setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The list is kept by reference. getItems() returns that same list, so changes made by either
     * side are shared.
     */
    public PileGroup setItems(List<PileStatus> items) {
        this.items = items;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PileGroup setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public PileGroup setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public PileGroup setAreaName(String areaName) {
        this.areaName = areaName;
        return this;
    }

    public String getAreaName() {
        return areaName;
    }

    public PileGroup setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return code;
    }

    public List<PileStatus> getItems() {
        return items;
    }

}
