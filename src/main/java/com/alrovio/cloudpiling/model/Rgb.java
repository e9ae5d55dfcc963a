package com.alrovio.cloudpiling.model;

/**
 * A member's role in a project: role id (7 is a visitor), subcontractor id and admin flag, stored
 * as given.
 */
public class Rgb {
    private int roleId, subcontractorId, isAdmin;

    public int getRoleId() {
        return roleId;
    }

    public Rgb setRoleId(int roleId) {
        this.roleId = roleId;
        return this;
    }

    public int getSubcontractorId() {
        return subcontractorId;
    }

    public Rgb setSubcontractorId(int subcontractorId) {
        this.subcontractorId = subcontractorId;
        return this;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public Rgb setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
        return this;
    }
}
