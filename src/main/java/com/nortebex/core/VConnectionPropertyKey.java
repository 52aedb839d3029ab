/*
 * Keeps two static tables keyed by lowercase setting name: a description for every setting, and
 * the list of legal values for settings limited to fixed choices. The static block fills both
 * through add, once when the class loads. getLegalValueVariants turns a list into Variants for
 * callers, and getProperyDescription looks up the text. Lookups are case-sensitive, so "Host"
 * finds nothing where "host" does.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// The legal values and a description of each connection setting
public final class VConnectionPropertyKey {

    /**
     * One array shared by every boolean setting; the same instance is stored under each of those
     * keys.
     */
    private static final String[] BOOLEAN = {VConnectionPropertyValue.TRUE, VConnectionPropertyValue.FALSE};
    /**
     * Holds an entry for every key passed to add, whether or not it has legal values.
     */
    private static final Map<String, String> s_descriptions = new HashMap<String, String>();
    /**
     * Holds only keys whose values are limited, so free-form settings such as host or port have no
     * entry.
     */
    private static final Map<String, String[]> s_legalValues = new HashMap<String, String[]>();

    static {
        // Every key here is lowercase, and callers must look up in lowercase because the HashMap
        // lookups compare exactly.
        add("host", "The host name or IP address of the server");
        add("port", "The port the server listens on");
        add("database", "The name of the database");
        add("user", "The user name to log in as");
        add("password", "The password of the user");
        // Legal values are kept in argument order, so the returned Variants list the log levels
        // from off to trace.
        add("loglevel", "The level of the entries written to the log", VConnectionPropertyValue.LOG_LEVEL_OFF,
                VConnectionPropertyValue.LOG_LEVEL_ERROR, VConnectionPropertyValue.LOG_LEVEL_WARNING, VConnectionPropertyValue.LOG_LEVEL_INFO,
                VConnectionPropertyValue.LOG_LEVEL_DEBUG, VConnectionPropertyValue.LOG_LEVEL_TRACE);
        add("logpath", "The folder of the log file");
        add("lognamespace", "The package whose classes are logged", VConnectionPropertyValue.LOG_NS_ALL, VConnectionPropertyValue.LOG_NS_CORE,
                VConnectionPropertyValue.LOG_NS_IO, VConnectionPropertyValue.LOG_NS_JDBC, VConnectionPropertyValue.LOG_NS_KV);
        add("autocommit", "Whether each statement is committed when it ends", BOOLEAN);
        add("directbatchinsert", "Whether batch inserts go directly to disk storage", BOOLEAN);
        add("logintimeout", "Seconds to wait for the whole login; 0 waits forever");
        add("readonly", "Whether the session is read only", BOOLEAN);
        add("resultbuffersize", "Bytes of a result held in memory before it is streamed");
        add("sessionlabel", "The label of the session on the server");
        add("ssl", "Whether to use TLS, checking the server's certificate (legacy; see tlsmode)", BOOLEAN);
        // The legal values are the toString forms of the TLSMode constants, so these strings
        // follow whatever those constants print.
        add("tlsmode", "How TLS is negotiated", TLSMode.DISABLE.toString(), TLSMode.PREFER.toString(), TLSMode.REQUIRE.toString(),
                TLSMode.VERIFY_CA.toString(), TLSMode.VERIFY_FULL.toString());
        add("hostnameverifier", "The class that checks the host name against the server's certificate");
        add("threepartnaming", "Whether the database name is used as the catalog", BOOLEAN);
        add("transactionisolation", "The isolation level of transactions", VConnectionPropertyValue.TXN_SERVER_DEFAULT,
                VConnectionPropertyValue.TXN_READ_COMMITED, VConnectionPropertyValue.TXN_SERIALIZABLE);
        add("connsettings", "SQL run right after the login");
        add("backupservernode", "Comma-separated host[:port] nodes tried when the host can't be reached");
        add("connectionloadbalance", "Whether the server may redirect the connection to another node", BOOLEAN);
        add("jaasconfigname", "The JAAS configuration entry used for Kerberos");
        add("kerberosservicename", "The Kerberos service name of the server");
        add("kerberoshostname", "The Kerberos host name of the server");
        add("oauthaccesstoken", "The OAuth access token to log in with");
        add("oauthrefreshtoken", "The OAuth refresh token used to get a new access token");
        add("oauthclientid", "The OAuth client id");
        add("oauthclientsecret", "The OAuth client secret");
        add("oauthdiscoveryurl", "The identity provider's discovery URL");
        add("oauthscope", "The OAuth scope asked for");
        add("streamingbatchinsert", "Whether batch inserts are streamed", BOOLEAN);
        add("disablecopylocal", "Whether COPY LOCAL is refused", BOOLEAN);
        add("binarytransfer", "Whether values are transferred in binary form", BOOLEAN);
        add("networktimeout", "Milliseconds a read from the server may wait; 0 waits forever");
        add("socketfactoryname", "The javax.net.SocketFactory class that creates the socket");
        add("sslsocketfactoryname", "The SSLSocketFactory class that replaces the key and trust stores");
        add("keystorepath", "The key store offered to the server");
        add("truststorepath", "The trust store that checks the server's certificate");
        add("keystorepassword", "The password of the key store");
        add("truststorepassword", "The password of the trust store");
        add("oauthtruststorepath", "The trust store that checks the identity provider's certificate");
        add("oauthtruststorepassword", "The password of the identity provider's trust store");
        add("enableroutablequeries", "Whether routable queries are used (deprecated)", BOOLEAN);
        add("failonmultinodeplans", "Whether routable queries that need several nodes fail", BOOLEAN);
        add("maxpooledconnectionuses", "How often a pooled connection is used before it is replaced");
        add("maxpooledconnections", "The most pooled connections");
        add("maxpooledconnectionspernode", "The most pooled connections to one node");
        add("metadatacachelifetime", "Seconds between metadata cache updates");
        add("nodedownwaittime", "Seconds before a down node is tried again");
        // Unlike most choices here, these values are literal strings rather than constants.
        add("preferredaddressfamily", "The address family used for host names", "none", "ipv4", "ipv6");
        add("mars", "Whether several results may be open at once", BOOLEAN);
        add("requestcomplextypes", "Whether complex type metadata is asked for", BOOLEAN);
    }

    /**
     * The description is always stored. With no varargs the array is empty and the legal-value
     * table is left alone, so a repeated key would overwrite its description but keep any earlier
     * legal values.
     */
    private static void add(String key, String description, String... legalValues) {
        s_descriptions.put(key, description);
        if (legalValues.length > 0) {
            s_legalValues.put(key, legalValues);
        }
    }

    /**
     * Returns null both for free-form settings and for unknown keys, so callers cannot tell the
     * two apart from the result.
     */
    public static ArrayList<Variant> getLegalValueVariants(String key) {
        String[] values = s_legalValues.get(key);
        if (values == null) {
            return null;
        }
        // A new list of new Variants is built on each call, so a caller changing it leaves the
        // stored array as it was.
        ArrayList<Variant> variants = new ArrayList<Variant>();
        try {
            for (String value : values) {
                variants.add(new Variant(0, value));
            }
        } catch (UtilsException e) {
            // Variant creation declares the checked UtilsException; it is rethrown unchecked so
            // this method declares no exception.
            throw new RuntimeException(e);
        }
        return variants;
    }

    /**
     * Returns null for a key that add never registered.
     */
    public static String getProperyDescription(String key) {
        return s_descriptions.get(key);
    }
}
