package com.lorrolix.master.bean;

/**
 * A district of the registration wheel, which shows toString(), so that returns the name.
 */
public class Area {
    String areaId;
    String areaName;

    public Area(String areaId, String areaName) {
        this.areaId = areaId;
        this.areaName = areaName;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
