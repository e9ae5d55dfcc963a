/*
 * A list item of two kinds: kind 1 is a title row, and kind 2 is a member row with name, phone and
 * role. The constructor that is called fixes the kind.
 */
package com.alrovio.cloudpiling.model;

public class TaskItem {

    private String title, memberId, name, phone;
    private int kind, roleId;
    private boolean building;

    /**
     * Only title is set; the member fields stay null and roleId stays 0.
     */
    public TaskItem(String title) {
        this.kind = 1;
        this.title = title;
    }

    /**
     * memberId stays null here, so use the four-argument form when it is needed.
     */
    public TaskItem(String name, String phone, int roleId) {
        this.kind = 2;
        this.name = name;
        this.phone = phone;
        this.roleId = roleId;
    }

    /**
     * The first argument is stored in memberId, not title, so getTitle() returns null for items
     * built this way.
     */
    public TaskItem(String memberId, String name, String phone, int roleId) {
        this.kind = 2;
        this.memberId = memberId;
        this.name = name;
        this.phone = phone;
        this.roleId = roleId;
    }

    /**
     * building is false unless set here, and it is the only field that can change after
     * construction.
     */
    public TaskItem setBuilding(boolean building) {
        this.building = building;
        return this;
    }

    public String getMemberId() {
        return memberId;
    }

    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public int getRoleId() {
        return roleId;
    }

    public boolean isBuilding() {
        return building;
    }
}
