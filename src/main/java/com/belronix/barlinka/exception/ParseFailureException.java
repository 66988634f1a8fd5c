/*
 * A checked exception whose only constructor requires a message for Exception.
 */
package com.belronix.barlinka.exception;

public class ParseFailureException extends Exception {

    public ParseFailureException (String message) {
        super(message);
    }
}
