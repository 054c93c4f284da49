/*
 * Callback that receives the object carried by a completed drop.
 */
package com.fenverex.delvvapp;

public interface OnItemDropListener {
    public void onItemDrop(Object data);
}
