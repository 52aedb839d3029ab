/*
 * Covers how connection settings are handled. It checks which settings are reported as still
 * needed when only user is given, and the warnings and defaults for invalid values. It also checks
 * that log files are written at the set level and namespace, and that a metadata source is handed
 * out. logOf connects once with a log directory and returns the text of the first file there, or
 * null when no file was written.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.support.Warning;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.nortebex.Connections.connect;
import static com.nortebex.Connections.connection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsAndLoggingTest extends StandInTest {

    @Test
    void describesTheMissingSettings() throws Exception {
        ConnSettingRequestMap request = new ConnSettingRequestMap();
        request.put("user", new Variant(0, "dbadmin"));
        ConnSettingResponseMap response = connection().updateConnectionSettings(request);
        // Host is required, and user is left out because it was supplied. Port is optional, with a
        // label and no fixed list of values. tlsmode offers five values, and the fifth, at index
        // 4, is verify-full.
        assertTrue(response.getProperty("host").isRequired());
        assertNull(response.getProperty("user"));
        assertFalse(response.getProperty("port").isRequired());
        assertEquals("The port the server listens on", response.getProperty("port").getLabel());
        assertNull(response.getProperty("port").getValues());
        assertEquals(5, response.getProperty("tlsmode").getValues().size());
        assertEquals("verify-full", response.getProperty("tlsmode").getValues().get(4).getString());
    }

    @Test
    void warnsOfBadValuesAndUsesTheDefaults() throws Exception {
        // The backup node points at the live server, so the connection can be made while both bad
        // values are replaced and reported.
        VConnection connection = connect(0, "port", "abc", "backupservernode", "localhost:" + s_server.getPort(),
                "preferredaddressfamily", "ipv5");
        List<String> warnings = new ArrayList<String>();
        for (Warning warning : connection.getWarningListener().getWarnings()) {
            warnings.add(warning.getMessage());
        }
        // 5433 is the default that replaces "abc". The warnings come in the order the settings
        // were given, one for each bad value.
        assertEquals(5433, connection.getPort());
        assertEquals("[Illegal value for connection property port: abc. The default is used.,"
                + " Illegal value for connection property preferredaddressfamily: ipv5. The default is used.]", warnings.toString());
        connection.close();
    }

    static String logOf(File dir, String... settings) throws Exception {
        List<String> all = new ArrayList<String>();
        Collections.addAll(all, "logpath", dir.getPath());
        Collections.addAll(all, settings);
        connect(s_server.getPort(), all.toArray(new String[0])).close();
        // Each call gets its own temporary directory, so files[0] is this connection's log. An
        // empty directory gives null, which the "off" case relies on.
        File[] files = dir.listFiles();
        return files.length == 0 ? null : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    void writesTheLogFileAtTheLevelAndNamespace(@TempDir File debug, @TempDir File io, @TempDir File off) throws Exception {
        String log = logOf(debug, "loglevel", "debug");
        // At debug level the log holds INFO and DEBUG lines but no TRACE lines, and the file name
        // starts with vjdbc-.
        assertTrue(log.contains(" INFO com.nortebex.core.VConnection.setServerVersion: Server version is 24.01.0000"), log);
        assertTrue(log.contains(" DEBUG com.nortebex.io.ProtocolStream.connectSocket: Connecting to "), log);
        assertFalse(log.contains(" TRACE "), log);
        assertTrue(debug.listFiles()[0].getName().startsWith("vjdbc-"));

        // With a namespace of com.nortebex.io, only classes under that package are logged, so the
        // VConnection lines disappear.
        String ioLog = logOf(io, "loglevel", "debug", "lognamespace", "com.nortebex.io");
        assertTrue(ioLog.contains("com.nortebex.io.ProtocolStream"), ioLog);
        assertFalse(ioLog.contains("VConnection"), ioLog);

        assertNull(logOf(off, "loglevel", "off"));
    }

    @Test
    void handsOnAMetadataSource() throws Exception {
        // Only a non-null result is checked. The null and empty-map arguments show that the call
        // accepts them.
        assertNotNull(connection().getMetadataSource(null, Collections.emptyMap(), "MetaClass", "getTables", false));
    }
}
