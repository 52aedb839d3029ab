/*
 * The checked base of the exceptions Variant throws; it carries only a message.
 */
package com.nortebex.dsi.exceptions;

public class UtilsException extends Exception {
    public UtilsException(String message) {
        super(message);
    }
}
