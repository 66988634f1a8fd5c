/*
 * A checked exception that can be thrown with a detail message or without one.
 */
package com.belronix.barlinka.exception;

public class InvalidStateException extends Exception {

    public InvalidStateException() {
    }

    public InvalidStateException(String message) {
        super(message);
    }
}
