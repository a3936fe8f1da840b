/*
 * Mutable holder for two strings, each read and written through its own getter and setter; both
 * start as null until set.
 */
package ru.zenrenix.taxophone.provider.account.model;

public class StringPair {
    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
