package com.nortebex.localization;

// Keys of the texts in messages.properties
public enum VMessageKey {
    ERROR_NO_UTF8,
    ERROR_CONNECTION_FAILED,
    ERROR_ILLEGAL_PARAM_VALUE,
    ERROR_STREAMING_BATCH_INSERT_INTERRUPTED
}
