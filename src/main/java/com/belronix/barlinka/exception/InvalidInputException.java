/*
 * A checked exception that offers both an empty constructor and one taking a message.
 */
package com.belronix.barlinka.exception;

public class InvalidInputException extends Exception {

    public InvalidInputException() {
    }

    public InvalidInputException(String message) {
        super(message);
    }
}
