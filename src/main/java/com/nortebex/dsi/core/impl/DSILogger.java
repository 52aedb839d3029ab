/*
 * Appends timestamped entries to one log file, opening the file afresh for every entry and closing
 * it again. Level filtering happens in isEnabled, outside log. log itself drops entries whose
 * class lies outside the package prefix, and entries that arrive before setLogPath. setLogPath and
 * log synchronize on the logger, so one logger writes its entries one at a time.
 */
package com.nortebex.dsi.core.impl;

import com.nortebex.support.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

// A connection's log file: entries at or above the level, from classes under the package.
// Entries logged before the log path is known are dropped.
public class DSILogger {

    private final String m_fileName;
    private LogLevel m_logLevel = LogLevel.OFF;
    private String m_logPackage = "";
    private String m_logPath;

    public DSILogger(String fileName) {
        m_fileName = fileName;
    }

    public LogLevel getLogLevel() {
        return m_logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        m_logLevel = logLevel;
    }

    public void setLogPackage(String logPackage) {
        m_logPackage = logPackage;
    }

    public synchronized void setLogPath(String logPath) {
        m_logPath = logPath;
    }

    public boolean isEnabled(LogLevel level) {
        // Compares the declaration order of the LogLevel constants: a level passes when its
        // ordinal is at most the configured one, and OFF never passes even when it is the
        // configured level.
        return level != LogLevel.OFF && level.ordinal() <= m_logLevel.ordinal();
    }

    // Called by LogUtilities once isEnabled(level) holds
    public synchronized void log(LogLevel level, String className, String methodName, String message) {
        // The default empty prefix matches every class name.
        if (m_logPath == null || !className.startsWith(m_logPackage)) {
            return;
        }
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
                + className + "." + methodName + ": " + message + System.lineSeparator();
        // An empty path puts the file in the working directory; any other path is used as its
        // parent directory.
        File file = m_logPath.isEmpty() ? new File(m_fileName) : new File(m_logPath, m_fileName);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"))) {
            writer.write(text);
        } catch (IOException e) {
            System.err.println("Cannot write the log file " + file + ": " + e);
        }
    }
}
