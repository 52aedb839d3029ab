/*
 * Holds only constants: default values for connection properties grouped by area, the string
 * values some properties accept, an address-family enum with a case-insensitive parser, and two
 * shared Variant instances built once when the class is initialized. The class is final and
 * declares no instance members, so all use goes through static references.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;
import com.nortebex.security.VerticaHostnameVerifier;
import com.nortebex.support.LogLevel;

import java.sql.Connection;

public final class VConnectionPropertyValue {
    //Top Level Defaults
    //Runtime
    public final static int DEFAULT_RESULT_BUFFER_SIZE = 8192;
    //Logging
    public final static LogLevel DEFAULT_LOG_LEVEL = LogLevel.OFF;
    public final static String DEFAULT_LOG_NS = "com.nortebex";
    public final static String DEFAULT_LOG_PATH = "";
    //Server
    public final static boolean DEFAULT_AUTOCOMMIT = true;
    public final static boolean DEFAULT_READ_ONLY = false;
    public final static String DEFAULT_USER = "";
    public final static String DEFAULT_PASSWORD = "";
    public final static int DEFAULT_PORT = 5433;
    public final static int DEFAULT_LOGIN_TIMEOUT = 0;
    public final static int DEFAULT_LOGIN_NETWORK_TIMEOUT = 0;
    public final static int DEFAULT_LOGIN_NODE_TIMEOUT = 0;
    public final static String DEFAULT_SOCKET_FACTORY_NAME = "";
    public final static String DEFAULT_SSL_SOCKET_FACTORY_NAME = "";
    public final static TLSMode DEFAULT_TLSMODE = TLSMode.DISABLE;
    /**
     * Holds the verifier's fully qualified class name as a string, not an instance.
     */
    public final static String DEFAULT_HOST_NAME_VERIFIER = VerticaHostnameVerifier.class.getName();
    public final static boolean DEFAULT_THREE_PART_NAMING = true;
    public final static boolean DEFAULT_BI_DIRECT = false;
    public final static boolean DEFAULT_BI_STRING = true;
    public final static boolean DEFAULT_STRICT_CATALOG_FILTERING = false;
    /**
     * Equals JDBC's TRANSACTION_READ_COMMITTED, the int 2, which is the same code as the string
     * TXN_READ_COMMITED below.
     */
    public final static int DEFAULT_TXN_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;
    public final static String DEFAULT_LOCALE = "en_US@collation=binary";
    public final static String DEFAULT_SESSION_TIMEZONE = "";
    public final static String DEFAULT_SEARCH_PATH = "";
    public final static String DEFAULT_CONNECT_SQL = "";
    public final static boolean DEFAULT_ADD_TZ_TO_TIMESTAMP_PARAMETERS = false;
    public final static String DEFAULT_BACKUP_SERVER_NODE = "";
    public final static boolean DEFAULT_CONNECTION_LOAD_BALANCE = false;
    //Kerberos
    public final static String DEFAULT_JAAS_CONFIG_NAME = "verticajdbc";
    public final static String DEFAULT_KRB_SERVICE_NAME = "vertica";
    public final static String DEFAULT_KRB_HOST_NAME = "";
    //OAuth
    public final static String DEFAULT_OAUTH_ACCESS_TOKEN = "";
    public final static String DEFAULT_OAUTH_REFRESH_TOKEN = "";
    public final static String DEFAULT_OAUTH_TOKEN_URL = "";
    public final static String DEFAULT_OAUTH_CLIENT_ID = "";
    public final static String DEFAULT_OAUTH_CLIENT_SECRET = "";
    public final static String DEFAULT_OAUTH_DISCOVERY_URL = "";
    public final static String DEFAULT_OAUTH_SCOPE = "";
    public final static String DEFAULT_OAUTH_JSON_CONFIG = "";

    ////StatementDefaults
    public final static boolean DEFAULT_STREAMING_BATCH_INSERT = false;
    public final static boolean DEFAULT_DISABLE_COPY_LOCAL = false;
    public final static boolean DEFAULT_BINARY_TRANSFER = true;

    ////AdvancedDefaults
    public final static int DEFAULT_NETWORK_BUFFER_SIZE = 8192;
    public final static int DEFAULT_NETWORK_TIMEOUT = 0;
    public final static boolean DEFAULT_ENABLE_ROUTABLE_QUERIES = false;
    public final static boolean DEFAULT_FAIL_ON_MULTINODE_PLANS = true;
    public final static int DEFAULT_MAX_POOLED_CONNECTIONS = 20;
    public final static int DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE = 5;
    public final static int DEFAULT_METADATA_CACHE_LIFETIME = 300;
    public final static int DEFAULT_NODE_DOWN_WAIT_TIME = 60;
    public final static int DEFAULT_MAX_POOLED_CONNECTION_USES = 1000;
    public final static boolean DEFAULT_SIMPLE_QUERIES_ONLY = false;
    public final static boolean DEFAULT_MULTIPLE_ACTIVE_RESULT_SETS = false;
    public final static String DEFAULT_PROTOCOL = "3.5";
    /**
     * Constant names are matched by fromString without regard to case.
     */
    public enum AddressFamilyPreference {
        None,
        IPv4,
        IPv6;

        /**
         * Compares the input against each of the three constant names ignoring case, so "ipv6" and
         * "IPV6" both give IPv6 and "none" gives None. An unmatched string, or null because
         * equalsIgnoreCase(null) is false, throws IllegalArgumentException naming the input.
         * Package-private, so only code in com.nortebex.core can call it.
         */
        static AddressFamilyPreference fromString(String s) {
            for (AddressFamilyPreference value : AddressFamilyPreference.values()) {
                if (value.toString().equalsIgnoreCase(s)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown address family: " + s);
        }
    }
    public final static AddressFamilyPreference DEFAULT_PREFERRED_ADDRESS_FAMILY = AddressFamilyPreference.None;

    ////Security
    public final static String DEFAULT_KEYSTORE_PATH = "";
    public final static String DEFAULT_KEYSTORE_PASSWORD = "";
    public final static String DEFAULT_TRUSTSTORE_PATH = "";
    public final static String DEFAULT_TRUSTSTORE_PASSWORD = "";
    public final static String DEFAULT_OAUTH_TRUSTSTORE_PATH = "";
    public final static String DEFAULT_OAUTH_TRUSTSTORE_PASSWORD = "";
    public final static boolean DEFAULT_REQUEST_COMPLEX_TYPES = true;

    /**
     * Assigned exactly once in the static block below, which is why that block fills local
     * temporaries first and copies them at the end.
     */
    public final static Variant BI_DIRECT_TRUE_VARIANT;
    public final static Variant BI_DIRECT_FALSE_VARIANT;
    static {
        Variant biTrue = null;
        Variant biFalse = null;
        // Variant's constructor declares UtilsException; rethrowing it unchecked makes class
        // initialization fail, which the JVM reports as ExceptionInInitializerError on first use
        // of the class and as NoClassDefFoundError on later uses.
        try  {
            biTrue = new Variant(0, "1");
            biFalse = new Variant(0, "0");
        } catch (UtilsException uEx) {
            throw new RuntimeException(uEx);
        }
        BI_DIRECT_TRUE_VARIANT = biTrue;
        BI_DIRECT_FALSE_VARIANT = biFalse;
    }

    //Boolean Properties
    public final static String TRUE = "true";
    public final static String FALSE = "false";
    
    //LogLevel
    public final static String LOG_LEVEL_OFF = "off";
    public final static String LOG_LEVEL_ERROR = "error";
    public final static String LOG_LEVEL_WARNING = "warning";
    public final static String LOG_LEVEL_INFO = "info";
    public final static String LOG_LEVEL_DEBUG = "debug";
    public final static String LOG_LEVEL_TRACE = "trace";

    //Log NameSpace
    public final static String LOG_NS_IO = "com.nortebex.io";
    public final static String LOG_NS_CORE = "com.nortebex.core";
    public final static String LOG_NS_JDBC = "com.nortebex.jdbc";
    public final static String LOG_NS_KV = "com.nortebex.jdbc.kv";
    /**
     * The same string as DEFAULT_LOG_NS, which is a prefix of every namespace listed above it.
     */
    public final static String LOG_NS_ALL = DEFAULT_LOG_NS;

    //TXN Isolation
    public final static String TXN_SERIALIZABLE = "8";
    public final static String TXN_READ_COMMITED = "2";
    public final static String TXN_SERVER_DEFAULT = "0";
}
