/*
 * A pile's plan id, title, remark and numeric status, where setting the status also fills in the
 * display label for known codes.
 */
package com.alrovio.cloudpiling.model;

public class PileStatus {

    private String planId, title, remark;
    private String statusLabel;
    private int status;

    public PileStatus setStatus(int status) {
        this.status = status;
        // Codes 1 to 5 map to finished, not started, abnormal, discarded and under construction.
        // Any other code leaves the previous label as it was, for example null on a new object.
        switch (status) {
            case 1:
                setStatusLabel("已完成");
                break;
            case 2:
                setStatusLabel("未施工");
                break;
            case 3:
                setStatusLabel("异常");
                break;
            case 4:
                setStatusLabel("废弃");
                break;
            case 5:
                setStatusLabel("正在施工");
                break;
            default:
        }
        return this;
    }

    public PileStatus setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Whichever of this and setStatus runs last decides the label, so call this after setStatus to
     * override it.
     */
    public PileStatus setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
        return this;
    }

    public PileStatus setPlanId(String planId) {
        this.planId = planId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PileStatus setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public String getPlanId() {
        return planId;
    }

}
