/*
 * Pairs an int image identifier with a name string for one entry, with both values mutable and no
 * serialisation support.
 */
package com.beltarel.romin.model;

public class MenuDrawerModel {

    private String name;
    private int imageResourceid;

    /**
     * Takes the int first and the name second, the reverse of the field order. Swapped arguments
     * fail to compile because the types differ.
     */
    public MenuDrawerModel(int imageResourceid, String name) {
        this.name = name;
        this.imageResourceid = imageResourceid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageResourceid() {
        return imageResourceid;
    }

    public void setImageResourceid(int imageResourceid) {
        this.imageResourceid = imageResourceid;
    }

}
