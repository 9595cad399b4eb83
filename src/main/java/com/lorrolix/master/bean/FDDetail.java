/*
 * Read-only record of one entry with a type, number, time and title, plus an integer held in the
 * account field; every value is set only by the constructor.
 */
package com.lorrolix.master.bean;

public class FDDetail {
    String type;
    String number;
    String time;
    int account;
    String title;

    public FDDetail(String type, String number, String time, int account, String title) {
        this.type = type;
        this.number = number;
        this.time = time;
        this.account = account;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getTime() {
        return time;
    }

    public int getAccount() {
        return account;
    }

    public String getTitle() {
        return title;
    }
}
