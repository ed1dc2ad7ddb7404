/*
 * A base class that lets a data object carry an arbitrary attached object and an int tag.
 */
package com.qualavik.mylittlepet.data;

public class DataTagObject {
    protected Object data;              // tag description object
    protected int tag;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setTag(int tag) { this.tag = tag; }
    public int getTag() { return tag; }
}
