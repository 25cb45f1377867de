package com.tellavik.a5step;

/**
 * One segment of the LuckyWheelView: its text, an optional icon (a drawable resource, 0 for none) and its
 * fill colour.
 */
public class WheelItem {
    public String text;
    public int icon;
    public int color;
}
