/*
 * A UtilsException that Variant raises when a value is not a whole number.
 */
package com.nortebex.dsi.exceptions;

public class IncorrectTypeException extends UtilsException {
    public IncorrectTypeException(String message) {
        super(message);
    }
}
