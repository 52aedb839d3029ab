/*
 * A UtilsException that Variant raises when a whole number does not fit a long or an int.
 */
package com.nortebex.dsi.exceptions;

public class NumericOverflowException extends UtilsException {
    public NumericOverflowException(String message) {
        super(message);
    }
}
