/*
 * Contract for objects that supply a text label through getLabel.
 */
package ru.zenrenix.taxophone.util;

public interface Labeled {
    String getLabel();
}
