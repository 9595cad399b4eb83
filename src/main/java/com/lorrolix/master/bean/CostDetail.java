package com.lorrolix.master.bean;

/**
 * One row of a bill or of a month's task list: item name, "[type]", amount and its date.
 */
public class CostDetail {
    String name;
    String type;
    double cost;
    String time;

    public CostDetail(String name, String type, double cost, String time) {
        this.name = name;
        this.type = type;
        this.cost = cost;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getCost() {
        return cost;
    }

    public String getTime() {
        return time;
    }
}
