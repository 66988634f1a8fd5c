/*
 * A checked exception that must be built with a message, which goes to Exception.
 */
package com.belronix.barlinka.exception;

public class IllegalShiftException extends Exception {

    public IllegalShiftException(String message) {
        super(message);
    }
}
