/*
 * Record of a service priced per unit under a parent service, built through five constructors that
 * each fill a different subset of fields; any field a constructor skips keeps its Java default of
 * 0, 0.0, false or null. No constructor sets id or name, so they are filled only through their
 * setters.
 */
package com.lorrolix.master.bean;

public class MyService {
    int id;
    String name;
    int sParent;
    String sParentName;
    String unit;
    double sPrice;
    String image;
    String json;
    boolean hasThird;
    double sMin;
    String lastName;

    /**
     * Sets the minimum sMin; lastName, image and json stay null.
     */
    public MyService(int sParent, String sParentName, String unit, double sPrice, boolean hasThird, double sMin) {
        this.sParent = sParent;
        this.sParentName = sParentName;
        this.unit = unit;
        this.sPrice = sPrice;
        this.hasThird = hasThird;
        this.sMin = sMin;
    }

    /**
     * Same as the form above but takes lastName in place of sMin, which stays 0.0.
     */
    public MyService(int sParent, String sParentName, String unit, double sPrice, boolean hasThird, String lastName) {
        this.sParent = sParent;
        this.sParentName = sParentName;
        this.unit = unit;
        this.sPrice = sPrice;
        this.hasThird = hasThird;
        this.lastName = lastName;
    }

    /**
     * Fills both lastName and sMin; image and json stay null.
     */
    public MyService(int sParent, String sParentName, String unit, double sPrice, boolean hasThird, String lastName, double sMin) {
        this.sParent = sParent;
        this.sParentName = sParentName;
        this.unit = unit;
        this.sPrice = sPrice;
        this.hasThird = hasThird;
        this.lastName = lastName;
        this.sMin = sMin;
    }


    /**
     * Image form: hasThird stays false and sMin stays 0.0.
     */
    public MyService(int sParent, String sParentName, String unit, double sPrice, String image) {
        this.sParent = sParent;
        this.sParentName = sParentName;
        this.unit = unit;
        this.sPrice = sPrice;
        this.image = image;
    }

    /**
     * Image form that also stores a json string.
     */
    public MyService(int sParent, String sParentName, String unit, double sPrice, String image, String json) {
        this.sParent = sParent;
        this.sParentName = sParentName;
        this.unit = unit;
        this.sPrice = sPrice;
        this.image = image;
        this.json = json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSParent() {
        return sParent;
    }

    public String getSParentName() {
        return sParentName;
    }

    public String getUnit() {
        return unit;
    }

    public double getsPrice() {
        return sPrice;
    }

    /**
     * Returns the same field as getSParentName.
     */
    public String getsParentName() {
        return sParentName;
    }

    public String getImage() {
        return image;
    }

    public boolean isHasThird() {
        return hasThird;
    }

    public String getLastName() {
        return lastName;
    }

    public double getsMin() {
        return sMin;
    }

    public String getJson() {
        return json;
    }
}
