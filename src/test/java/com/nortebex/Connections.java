/*
 * Test helpers that share one login: server starts a test server expecting user dbadmin with
 * password secret, and settings fills in the same user and password, so a bare connect logs in.
 * connection and connect open sessions through the driver, environment and connection chain. rows
 * flattens a result into lists of column values.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.stubs.VerticaStandIn;

import java.util.ArrayList;
import java.util.List;

// Starts stand-ins and logs in the way the loading layer does: VDriver, VEnvironment, VConnection.connect
public final class Connections {

    private Connections() {
    }

    public static VerticaStandIn server(String... args) throws Exception {
        // The six fixed arguments come first and the caller's follow them, so a caller such as the
        // Kerberos test can add options or give --user again.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[]{"--port", "0", "--user", "dbadmin", "--password", "secret"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        VerticaStandIn server = new VerticaStandIn(all);
        server.start();
        return server;
    }

    // settings: key, value, key, value ...; host, user, password and database have defaults
    public static ConnSettingRequestMap settings(int port, String... settings) throws Exception {
        ConnSettingRequestMap map = new ConnSettingRequestMap();
        String[] defaults = {"host", "localhost", "port", String.valueOf(port), "user", "dbadmin", "password", "secret", "database", "vmart"};
        for (String[] pairs : new String[][]{defaults, settings}) {
            for (int i = 0; i < pairs.length; i += 2) {
                // A null value removes the key, defaults included; for example ("user", null)
                // leaves the request with no user at all. Pairs must come in even counts, or
                // pairs[i + 1] throws.
                if (pairs[i + 1] == null) {
                    map.remove(pairs[i]);
                } else {
                    map.put(pairs[i], new Variant(0, pairs[i + 1]));
                }
            }
        }
        return map;
    }

    public static VConnection connection() throws Exception {
        return new VDriver().createEnvironment().createConnection();
    }

    public static VConnection connect(int port, String... settings) throws Exception {
        // The caller owns the returned connection and must close it.
        VConnection connection = connection();
        connection.connect(settings(port, settings));
        return connection;
    }

    // Every row of the query, each column read with getData
    public static List<List<Object>> rows(VConnection connection, String sql) throws Exception {
        return rows(new SimpleQueryExecutor(connection).execute(sql));
    }

    public static List<List<Object>> rows(VResultSet result) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // Each value is read from offset 0 with length -1, and an SQL null comes back as null in
        // the row, as the row tests expect.
        while (result.moveToNextRow()) {
            List<Object> row = new ArrayList<Object>();
            for (int column = 0; column < result.getColumns().length; column++) {
                DataWrapper value = new DataWrapper();
                result.getData(column, 0, -1, value);
                row.add(value.getObject());
            }
            rows.add(row);
        }
        return rows;
    }
}
