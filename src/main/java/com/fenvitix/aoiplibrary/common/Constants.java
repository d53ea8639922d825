/*
 * Holds fixed picker row heights, in dp, as integer constants.
 */
package com.fenvitix.aoiplibrary.common;

public class Constants {

    /**
     * Row height for the multi-item picker list, in dp.
     */
    public static final int PICKER_LIST_ITEM_HEIGHT = 50; // dp
    public static final int PICKER_SINGLE_LIST_ITEM_HEIGHT = 50; // dp
}
