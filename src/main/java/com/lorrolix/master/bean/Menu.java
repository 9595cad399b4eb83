/*
 * Serializable record of one menu item: id, category, name, description, picture, a jmId value and
 * a type string; type is the only field that can change after construction.
 */
package com.lorrolix.master.bean;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so instances serialize without extra handling.
 */
public class Menu implements Serializable {
    int menuId;
    String mCategories;
    String mName;
    String mDescription;
    String mPic;
    int jmId;
    String type;

    public Menu(int menuId, String mCategories, String mName, String mDescription, String mPic, int jmId, String type) {
        this.menuId = menuId;
        this.mCategories = mCategories;
        this.mName = mName;
        this.mDescription = mDescription;
        this.mPic = mPic;
        this.jmId = jmId;
        this.type = type;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getmCategories() {
        return mCategories;
    }

    public String getmName() {
        return mName;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmPic() {
        return mPic;
    }

    public int getJmId() {
        return jmId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
