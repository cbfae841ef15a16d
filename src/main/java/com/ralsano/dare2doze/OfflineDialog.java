/*
 * Keeps NativeDialog's screen and button and replaces only the message, with fixed text that
 * ignores any distance extra.
 */
package com.ralsano.dare2doze;

/**
 * The alert that ArrivalService opens at the estimated arrival time when no fixes arrive.
 */
public class OfflineDialog extends NativeDialog {

    @Override
    protected String message() {
        return "You should be arriving now: the estimated arrival time has come.";
    }
}
