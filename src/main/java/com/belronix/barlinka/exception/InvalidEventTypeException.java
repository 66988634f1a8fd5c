/*
 * A checked exception that can be thrown with a detail message or without one.
 */
package com.belronix.barlinka.exception;

public class InvalidEventTypeException extends Exception {

    public InvalidEventTypeException() {
    }

    public InvalidEventTypeException(String message) {
        super(message);
    }
}
