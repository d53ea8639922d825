/*
 * An empty public class with no fields, methods or constructors.
 */
package com.fenvitix.aoiplibrary;

public class AndroidObjectItemPickerSingleListView {
}
