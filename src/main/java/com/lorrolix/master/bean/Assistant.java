/*
 * Read-only record of one person: id, name, number, role id, phone, profile picture, remark, a
 * list of Skill entries and a major flag, all set by the constructor and exposed only through
 * getters.
 */
package com.lorrolix.master.bean;

import java.util.ArrayList;

public class Assistant {
    int uId;
    String uName;
    String uNumber;
    ArrayList<Skill> skills;
    int roleId;
    String uPhone;
    String uProfilePic;
    String uRemark;
    boolean isMajor;

    public Assistant(int uId, String uName, String uNumber, ArrayList<Skill> skills, int roleId, String uPhone, String uProfilePic, String uRemark, boolean isMajor) {
        this.uId = uId;
        this.uName = uName;
        this.uNumber = uNumber;
        this.skills = skills;
        this.roleId = roleId;
        this.uPhone = uPhone;
        this.uProfilePic = uProfilePic;
        this.uRemark = uRemark;
        this.isMajor = isMajor;
    }

    public int getuId() {
        return uId;
    }

    public String getuName() {
        return uName;
    }

    public String getuNumber() {
        return uNumber;
    }

    /**
     * Returns the list reference the constructor stored, so later edits by whoever built it, or by
     * callers of this getter, change this record's skills.
     */
    public ArrayList<Skill> getSkills() {
        return skills;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getuPhone() {
        return uPhone;
    }

    public String getuProfilePic() {
        return uProfilePic;
    }

    public String getuRemark() {
        return uRemark;
    }

    public boolean isMajor() {
        return isMajor;
    }
}
