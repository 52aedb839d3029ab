/*
 * Connects with settings taken from the command line and prints one query's rows. The first five
 * arguments fill host, port, user, password and database by position, the sixth is the SQL and any
 * later ones are key=value settings. It then creates the environment and connection, registers a
 * listener that prints commits and rollbacks, connects, and prints warnings, the server version
 * and the search path. Finally it runs the query through SimpleQueryExecutor, prints each row and
 * closes the connection.
 */
package com.nortebex.example;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VEnvironment;
import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.Warning;
import com.nortebex.support.exceptions.ErrorException;

// Does the loading layer's part: VDriver, VEnvironment, VConnection.connect, one query.
// Usage: ConnectExample host port user password database [sql] [key=value ...]
public class ConnectExample {

    public static void main(String[] args) throws Exception {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        String[] keys = {"host", "port", "user", "password", "database"};
        for (int i = 0; i < keys.length && i < args.length; i++) {
            // A "-" skips its setting without shifting later positions, so "db1 - dbadmin" leaves
            // port unset but still reads dbadmin as the user.
            if (!args[i].equals("-")) {
                settings.put(keys[i], new Variant(0, args[i]));
            }
        }
        String sql = args.length > 5 ? args[5] : "select 1";
        for (int i = 6; i < args.length; i++) {
            // Limit 2 keeps any further "=" in the value, so "connsettings=set a=b" gives the key
            // connsettings and the value "set a=b". An argument without "=" has no setting[1] and
            // throws ArrayIndexOutOfBoundsException.
            String[] setting = args[i].split("=", 2);
            // Keys are lowercased, so LogLevel=debug is stored under loglevel; a repeated key
            // overwrites the earlier value.
            settings.put(setting[0].toLowerCase(), new Variant(0, setting[1]));
        }

        VEnvironment environment = new VDriver().createEnvironment();
        VConnection connection = environment.createConnection();
        // The connection holds one listener; registering another would replace this one.
        connection.registerTransactionStateListener(new ITransactionStateListener() {
            public void notifyCommit() {
                System.out.println("Transaction committed");
            }

            public void notifyRollback() {
                System.out.println("Transaction rolled back");
            }
        });
        try {
            connection.connect(settings);
        } catch (ErrorException e) {
            // A failed login ends the program with status 1, so the warnings, version and query
            // below run only after a successful connect.
            System.out.println("Login failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(1);
        }
        for (Warning warning : connection.getWarningListener().getWarnings()) {
            System.out.println("Warning: " + warning.getMessage());
        }
        System.out.println("Server version: " + connection.getServerVersion());
        System.out.println("Search path: " + connection.getSearchPath());

        VResultSet result = new SimpleQueryExecutor(connection).execute(sql);
        // One DataWrapper is reused for every value; getObject is read right after each getData,
        // before the next call overwrites it.
        DataWrapper value = new DataWrapper();
        while (result.moveToNextRow()) {
            StringBuilder row = new StringBuilder();
            for (int column = 0; column < result.getColumns().length; column++) {
                // Column indexes are 0-based, and offset 0 reads each value from its start.
                result.getData(column, 0, -1, value);
                row.append(column == 0 ? "" : " | ").append(value.getObject());
            }
            System.out.println(row);
        }
        connection.close();
    }
}
