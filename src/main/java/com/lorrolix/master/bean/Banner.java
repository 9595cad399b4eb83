/*
 * Serializable value holding a banner's picture, name, link, group number and list of ShareInfo
 * entries, filled once by the constructor and read through getters.
 */
package com.lorrolix.master.bean;

import java.io.Serializable;
import java.util.List;

public class Banner implements Serializable {
    String bnPic;
    String bnName;
    String bnUrl;
    int bnGroup;
    /**
     * The list object must itself be serializable at runtime, because List is not Serializable and
     * serializing the banner would otherwise fail.
     */
    List<ShareInfo> lsi;

    public Banner(String bnPic, String bnName, String bnUrl, int bnGroup, List<ShareInfo> lsi) {
        this.bnPic = bnPic;
        this.bnName = bnName;
        this.bnUrl = bnUrl;
        this.bnGroup = bnGroup;
        this.lsi = lsi;
    }


    public String getBnPic() {
        return bnPic;
    }

    public String getBnName() {
        return bnName;
    }

    public String getBnUrl() {
        return bnUrl;
    }

    public int getBnGroup() {
        return bnGroup;
    }

    public List<ShareInfo> getLsi() {
        return lsi;
    }
}
