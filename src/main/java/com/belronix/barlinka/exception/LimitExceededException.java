/*
 * A checked exception that has only the implicit constructor, so it carries no message.
 */
package com.belronix.barlinka.exception;

public class LimitExceededException extends Exception {

}
