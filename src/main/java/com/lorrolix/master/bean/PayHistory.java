/*
 * Read-only record of one payment: paid time, method, type, amount as a double, a status text next
 * to an integer oStatus, and an integer fd; all values come from the constructor.
 */
package com.lorrolix.master.bean;

public class PayHistory {
    String oPaidTime;
    String paidMethod;
    String type;
    double oPaidAmount;
    String status;
    /**
     * Set independently of the status text, and nothing here keeps the two in step.
     */
    int oStatus;
    int fd;

    public PayHistory(String oPaidTime, String paidMethod, String type, double oPaidAmount, String status, int oStatus, int fd) {
        this.oPaidTime = oPaidTime;
        this.paidMethod = paidMethod;
        this.type = type;
        this.oPaidAmount = oPaidAmount;
        this.status = status;
        this.oStatus = oStatus;
        this.fd = fd;
    }

    public String getoPaidTime() {
        return oPaidTime;
    }

    public String getType() {
        return type;
    }

    public String getPaidMethod() {
        return paidMethod;
    }

    public String getStatus() {
        return status;
    }

    public double getoPaidAmount() {
        return oPaidAmount;
    }

    public int getoStatus() {
        return oStatus;
    }

    public int getFd() {
        return fd;
    }
}
