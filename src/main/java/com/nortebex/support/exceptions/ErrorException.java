/*
 * The driver's checked exception. Its message is the text MessageSource finds for the key,
 * formatted with params when they are not null, or the key itself when no text exists;
 * getDiagState returns the state it was given.
 */
package com.nortebex.support.exceptions;

import com.nortebex.support.MessageSource;

public class ErrorException extends Exception {

    private final DiagState m_diagState;

    public ErrorException(DiagState diagState, int nativeErrorCode, String key) {
        this(diagState, nativeErrorCode, key, null, null);
    }

    public ErrorException(DiagState diagState, int nativeErrorCode, String key, Throwable cause) {
        this(diagState, nativeErrorCode, key, null, cause);
    }

    public ErrorException(DiagState diagState, int nativeErrorCode, String key, String[] params, Throwable cause) {
        super(MessageSource.getMessage(key, params), cause);
        m_diagState = diagState;
    }

    public DiagState getDiagState() {
        return m_diagState;
    }
}
