package com.tellavik.a4step.helper;

/**
 * One valid digit or panna offered in a digit field's suggestion list.
 */
public class NumberItem {
    private String number;

    public NumberItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The AutoCompleteTextView shows, and puts into the field, this text.
     */
    @Override
    public String toString() {
        return number;
    }
}
