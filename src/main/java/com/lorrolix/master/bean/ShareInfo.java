/*
 * Serializable holder of a share picture, content text and title; it is created empty by the
 * default constructor and filled through setters, and each field stays null until set.
 */
package com.lorrolix.master.bean;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    String shPic;
    String shContent;
    String shTitle;

    public String getShPic() {
        return shPic;
    }

    public void setShPic(String shPic) {
        this.shPic = shPic;
    }

    public String getShContent() {
        return shContent;
    }

    public void setShContent(String shContent) {
        this.shContent = shContent;
    }

    public String getShTitle() {
        return shTitle;
    }

    public void setShTitle(String shTitle) {
        this.shTitle = shTitle;
    }
}
