/*
 * Mutable record of a person's id, profile picture, name and a checked flag; each field has a
 * getter and a setter, so an instance can be edited in place after construction.
 */
package com.lorrolix.master.bean;

public class Butler {
    int uId;
    String uProfilePic;
    String uName;
    boolean isChecked;

    public Butler(int uId, String uProfilePic, String uName, boolean isChecked) {
        this.uId = uId;
        this.uProfilePic = uProfilePic;
        this.uName = uName;
        this.isChecked = isChecked;
    }

    public int getuId() {
        return uId;
    }

    public void setuId(int uId) {
        this.uId = uId;
    }

    public String getuProfilePic() {
        return uProfilePic;
    }

    public void setuProfilePic(String uProfilePic) {
        this.uProfilePic = uProfilePic;
    }

    public String getuName() {
        return uName;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Named for the bean property behind isChecked(); it writes the isChecked field.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
