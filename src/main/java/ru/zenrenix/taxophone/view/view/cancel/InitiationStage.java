/*
 * Two initiation stages: the first initiation, and everything after it.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum InitiationStage {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
