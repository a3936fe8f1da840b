/*
 * Holds a single mutable text string with a getter and a setter.
 */
package ru.zenrenix.taxophone.provider.account.model;

public class Label {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
