package com.nortebex.support;

public enum LogLevel {
    OFF,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE;

    // Accepts the level's name in any case, or its number (0 off to 5 trace); anything else is OFF
    public static LogLevel getLogLevel(String level) {
        String name = level.trim();
        for (LogLevel value : values()) {
            if (value.name().equalsIgnoreCase(name) || String.valueOf(value.ordinal()).equals(name)) {
                return value;
            }
        }
        return OFF;
    }
}
