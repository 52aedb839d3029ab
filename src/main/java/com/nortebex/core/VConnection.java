package com.nortebex.core;

import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VMetadataSource;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.impl.DSIConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.CopyErrorRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.TerminateRequestMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.security.KeyStoreResolver;
import com.nortebex.security.TLSMode;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.FailedPropertiesReason;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ClientException;
import com.nortebex.util.FeatureNotSupportedClientException;
import com.nortebex.util.Features;
import com.nortebex.util.LRSException;
import com.nortebex.util.LRSWork;
import com.nortebex.util.ProtocolUtils;
import com.nortebex.util.ServerErrorData;
import com.nortebex.util.TransactionStateException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VConnection extends DSIConnection {

    private static final int MAX_LABEL_LENGTH = 255;
    private static final String LOG_PREFIX_NAME = "vjdbc";
    private static final String CLIENT_INFO_PROPERTY_APPLICATION_NAME = "APPLICATIONNAME";
    private static final String CLIENT_INFO_PROPERTY_CLIENT_USER = "CLIENTUSER";
    private static SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd_HH.mm.ss.SSSS");
    private static final AtomicInteger s_connectionCounter = new AtomicInteger(0);
    private static final Properties s_buildProps;

    // Auth error codes
    static final int AUTH_FAILED = 2248;
    static final int INVALID_USERNAME_OR_PASSWORD = 3781;
    static final int MISSING_USERNAME_FIELD = 4131;

    private OAuthConnection oauthConnection;

    public static final String VERTICA_CHARSET;
    public static final String DRIVER_FILENAME;

    private DSILogger m_log; // Member variable for the log
    private String m_logPackage; // Member variable for the namespace whose logs will be written
    private String m_logPath; // Path of the log file
    private String m_backupServerNode;
    private String[] m_backupNodes = null;
    private boolean m_connectionLoadBalance;
    private String m_jaasConfigName;
    private String m_kerberosServiceName;
    private String m_kerberosHostName;
    private boolean m_kerberosUsesDefaultValues = true;
    private String m_oauthAccessToken;
    private String m_oauthRefreshToken;
    private String m_oauthTokenUrl;
    private String m_oauthClientId;
    private String m_oauthClientSecret;
    private String m_oauthDiscoveryUrl;
    private String m_oauthScope;
    private String m_oauthJsonConfig;
    private boolean m_streamingBatchInsert = false;
    private boolean m_disableCopyLocal = false;
    private AddressList m_addressList;

    private ProtocolStream m_protocolStream; // I/O connection between the driver and the server
    private SimpleQueryExecutor m_simpleQueryExecutor; // For executing queries on this connection
    private String m_host; // String holding this connections host name
    private String m_dbname; // This connections database name
    private String m_user; // This connections user name
    private String m_password; // This connections password
    private int m_port; // The port where the server is listening
    private String m_hostnameVerifier; // Allow user-defined hostname verifiers

    /*
     * SSL settings
     */
    private TLSMode m_tlsMode;
    private String m_sslSocketFactory;
    private KeyStoreResolver m_keyStore;
    private TrustStoreResolver m_trustStore;
    private TrustStoreResolver m_oauth_trustStore;

    public String getHostnameVerifier() {
        return m_hostnameVerifier;
    }

    public KeyStoreResolver getKeyStoreResolver() {
        return m_keyStore;
    }

    public TrustStoreResolver getTrustStoreResolver() {
        return m_trustStore;
    }

    public TrustStoreResolver getOauthTrustStoreResolver() {
        return m_oauth_trustStore;
    }

    public String getKeyStorePath() {
        return m_keyStore.path;
    }

    public String getTrustStorePath() {
        return m_trustStore.path;
    }

    public String getOauthTrustStorePath() {
        return m_oauth_trustStore.path;
    }

    public String getSSLSocketFactoryName() {
        return m_sslSocketFactory;
    }

    public String getPassword() {
        return m_password;
    }

    public String getKeyStorePassword() {
        return m_keyStore.password;
    }

    public String getTrustStorePassword() {
        return m_trustStore.password;
    }

    private AtomicInteger m_statementCounter; // Counter for statement names
    private VStatement m_currentOpenStatement; // Currently open statement
    private VResultSet m_currentOpenResult; // The currently open result

    private boolean m_useStandardConformingStrings; // Should we use standard conforming strings?
    private boolean m_isConnected; // Is the connection connected to the server?
    private long m_resultBufferSize; // Result buffer size
    private String m_locale; // session locale
    private String m_sessionTimezone = "Not set";

    private int m_loginTimeout; // Timeout for login
    private int m_loginNetworkTimeout; // Timeout for login for read
    private int m_loginNodeTimeout; // Timeout for login for connection
    private String m_socketFactoryName; // Name of class that implements SocketFactory interface
    private String m_sessionLabel; // Label of the current session
    private String m_connSettingsSql; // Optional SQL to send immediately after connection is made
    private int m_networkBufferSize; // the socket buffer size
    private int m_networkTimeout; // the socket timeout
    private int m_fixedProtocolVersion; // The protocol version to request from the server
    private int m_effectiveProtocolVersion; // The protocol actually in use
    private boolean m_directBatchInsert; // Should we use direct batch inserts?
    private boolean m_stringBatchInsert; // Should we use string batch inserts?

    private boolean m_failOnMultinodePlans;
    private boolean m_enableRoutableQueries; // Enable the use of routable query messages
    private boolean m_simpleQueriesOnly; // Enable the use of simple queries only (no bind vars)
    private int m_maxPooledConnectionUses; // Maximum uses for a connection in the pool
    private int m_maxPooledConnections; // Maximum number of pooled connections
    private int m_maxPooledConnectionsPerNode; // Maximum number of pooled connections to a node
    private int m_nodeDownWaitTime; // Time connection pool waits before trying to reconnect a failed node
    private int m_cancelKey;
    private int m_metadataCacheLifetime; // Number of seconds between metadata cache updates
    private int m_serverProcId; // The process ID of this connection's backend server
    private String m_serverVersion = "00.00.0000"; // String holding this connection's server version
    private boolean m_useStrictCatalogFiltering; // Use strict catalog filtering in metadata queries
    private boolean m_addTzToTimestampParameters;
    private boolean m_binaryTransfer = true; // Use binary transfer of data if true
    private boolean m_requestComplexTypes = true; // Request Complex Type meta data if true

    // LRS member variables
    private boolean m_inLRS;
    private List<LRSWork> m_lrsWorkQueue;
    private ReentrantLock m_connectionLock;

    private boolean m_useThreePartNaming; // Whether we use 3-part naming

    // Keeps track of whether or not the server is in a transaction
    private boolean m_withinTransaction;
    private char m_serverTransactionState;

    private boolean m_marsEnabled = false; // Assume this; it can be changed when setProtocol is called.

    // Whether long strings are enabled
    private boolean m_areLongStringEnabled = true;

    // To keep track of the currently open copy (if any):
    private VQueryExecutor m_currentCopyExecutor;
    private boolean m_inTransactionAPICall; // Whether we are currently inside a API call method (commit, rollback, etc.)
    private boolean m_isTimeout; // whether the login was a timeout
    private ServerErrorData m_currentServerError; // Store data about the current server error (if one has occured)
    private ServerErrorData m_lastServerError; // Store data about the last error the connection encountered
    private boolean m_interruptedSBI = false;
    private VConnectionPropertyValue.AddressFamilyPreference m_preferredAddressFamily;

    // Checks UTF-8 support and loads the driver build properties
    static {
        Properties props = new Properties();

        InputStream propsStream = VDriver.class.getResourceAsStream("driver.properties");

        boolean success = true;

        try {
            Charset.forName("UTF-8");
            "test".getBytes("UTF-8");
        } catch (Exception e) {
            success = false;
        }

        VERTICA_CHARSET = success ? "UTF-8" : null;

        try {
            if (propsStream != null)
                props.load(propsStream);
            else
                success = false;
        } catch (MissingResourceException e) {
            System.err.println(e.getLocalizedMessage());
            success = false;
        } catch (IOException e) {
            System.err.println(e.getLocalizedMessage());
            success = false;
        } finally {
            s_buildProps = props;

            if (null != propsStream) {
                try {
                    propsStream.close();
                } catch (IOException e) {
                    System.err.println(e.getLocalizedMessage());
                    success = false;
                }
            }

            if (!success) {
                throw new RuntimeException("Error loading driver properties.");
            }
        }

        DRIVER_FILENAME = s_buildProps.getProperty("driver.filename");
    }

    public void lock() {
        m_connectionLock.lock();
    }

    public void unlock() {
        m_connectionLock.unlock();
    }

    protected VConnection(VEnvironment env) throws ErrorException {
        super(env);

        // If we weren't able to set a charset, we can't create the connection.
        if (null == VERTICA_CHARSET) {
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_NO_UTF8.toString());
        }

        // Create the connection's log
        getConnectionLog();

        LogUtilities.logFunctionEntrance(m_log, env);
        m_simpleQueryExecutor = new SimpleQueryExecutor(this);
        m_statementCounter = new AtomicInteger();
        m_lrsWorkQueue = new ArrayList<LRSWork>();
        m_connectionLock = new ReentrantLock(true); // Fair ordered lock

        // Initialize the effective protocol to the default
        // This is done because some operations (SetProtocol) can occur prior to connection
        setEffectiveProtocolVersion("3.14");
    }

    // This Task will try to connect the current node in the address list.
    // If connecting that node didn't succeed, then we pick up the next node to
    // connect. This continues until we successfully connect
    // or we run out of nodes in the address list
    public void connectTask() throws BadAuthException, InvalidAuthorizationException, ErrorException {
        boolean connectionSuccessful = false;
        boolean triedOauthRefresh = false;
        while (!connectionSuccessful) {
            try {
                connectNode();
                connectionSuccessful = true;
            } catch (BadAuthException e) {
                // Bad username/password, no need to try other addresses.
                throw e;
            } catch (InvalidAuthorizationException e) {
                if (triedOauthRefresh || this.oauthConnection == null) {
                    throw e;
                }

                // These error codes mean the server did not answer with an OAuth failure
                int errorCode = getCurrentServerErrorData().getErrorCode();
                boolean wrongOauthErrorCode = (errorCode == AUTH_FAILED || errorCode == INVALID_USERNAME_OR_PASSWORD || errorCode == MISSING_USERNAME_FIELD);
                if (wrongOauthErrorCode) {
                    throw new ClientErrorException("Did not receive proper OAuth Authentication response from server. Please upgrade to the latest Vertica server for OAuth Support.");
                }

                // If we have the capability to refresh oauth token, let's do it and try again
                triedOauthRefresh = true;
                this.setOAuthAccessToken(this.oauthConnection.GetActiveToken());
            } catch (NonTransientConnectionException e) {
                // Can't handle NonTransientConnection exception
                throw e;
            } catch (ErrorException e) {
                if (m_addressList.isLastAddress()) {
                    throw e;
                }
            }
        }
    }

    // A trivial wrapper here, just to take care of Timeout
    public void connectNode() throws BadAuthException, InvalidAuthorizationException, ErrorException {
        if (m_loginNodeTimeout <= 0) {
            connectNodeTask();
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = executor.submit(new Callable<String>() {
                @Override
                public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
                    connectNodeTask();
                    return "Node Connected";
                }
            });
            try {
                future.get(m_loginNodeTimeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NonTransientConnectionException(
                        DiagState.DIAG_CLIENT_CANT_CONNECT,
                        101,
                        VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                        new String[]{
                                this.getServer(),
                                this.getPort() + "",
                                "Failed to establish a session because the current thread is interrupted"
                        },
                        e);
            } catch (ExecutionException e) {
                Throwable t = e.getCause();
                if (t instanceof BadAuthException) {
                    throw (BadAuthException) t;
                } else if (t instanceof ErrorException) {
                    throw (ErrorException) t;
                } else {
                    throw new ErrorException(
                            DiagState.DIAG_CLIENT_CANT_CONNECT,
                            101,
                            "Unexpected error when connect to node",
                            t);
                }
            } catch (TimeoutException e) {
                LogUtilities.logError(e, m_log);
                m_addressList.setCurrentFailed();
                m_protocolStream.close();
                throw new ErrorException(
                        DiagState.DIAG_CLIENT_CANT_CONNECT,
                        101,
                        "timeout when connect to node after " + m_loginNodeTimeout + " seconds");
            } finally {
                executor.shutdownNow();
            }
        }
    }


    // Connect to a single address (one node only)
    // This actually carries the real code for establishing the connection
    public void connectNodeTask() throws BadAuthException, InvalidAuthorizationException, ErrorException {
        m_protocolStream = new ProtocolStream(this);
        try {
            m_protocolStream.initSession(m_password);
        } catch (IOException ioe) {
            String[] placeHolders = {m_host, String.format("%d", m_port), ioe.getLocalizedMessage()};
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_CONNECTION_FAILED.toString(), placeHolders);
        }
    }

    // Task for connecting to the server
    @Override
    public void connect(ConnSettingRequestMap connSettings) throws BadAuthException, InvalidAuthorizationException, ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        boolean isConnected = false;

        // Load in connection properties
        try {
            loadPreConnectSettings(connSettings);

            // Connect to the DB
            LogUtilities.logInfo(String.format("Connecting as %s to %s on %s:%d", m_user, m_dbname, m_host, m_port), m_log);
            if (m_loginTimeout <= 0) {
                connectTask();
                m_isConnected = true;
            } else {
                // Create the thread pool for the task to run
                // Use ExecutorService, which supports await termination and thus interruptable
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<String> future = executor.submit(
                        new Callable<String>() {
                            @Override
                            public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
                                connectTask();
                                m_isConnected = true;
                                return "Connected!";
                            }
                        });
                try {
                    future.get(m_loginTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new NonTransientConnectionException(
                            DiagState.DIAG_CLIENT_CANT_CONNECT,
                            101,
                            VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                            new String[]{
                                    this.getServer(),
                                    this.getPort() + "",
                                    "Failed to establish a session because the current thread is interrupted"
                            },
                            e);
                } catch (ExecutionException e) {
                    Throwable t = e.getCause();
                    if (t instanceof BadAuthException) {
                        throw (BadAuthException) t;
                    } else if (t instanceof ErrorException) {
                        throw (ErrorException) t;
                    } else {
                        throw new ErrorException(
                                DiagState.DIAG_CLIENT_CANT_CONNECT,
                                101,
                                "Unexpected error during connect",
                                t);
                    }
                } catch (TimeoutException e) {
                    m_isTimeout = true;
                    LogUtilities.logError(e, m_log);
                    throw new NonTransientConnectionException(
                            DiagState.DIAG_CONN_TIMEOUT_EXPIRED,
                            101,
                            VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                            new String[]{
                                    this.getServer(),
                                    this.getPort() + "",
                                    "Failed to establish a session after " + m_loginTimeout + " seconds"
                            },
                            e);
                } finally {
                    executor.shutdownNow();
                }
            }

            loadPostConnectSettings(connSettings);

            // Tell the server what connections properties we will be using
            setConnectionProperties();
            // Set flag to indicate that we have finished with the login handshake
            isConnected = true;

            // Inform the protocol stream that the statement check is now enabled
            m_protocolStream.enableOpenChecking();
        } finally {
            if (!isConnected) {
                close();
            } else {
                LogUtilities.logInfo("Connection is ready", m_log);
            }
        }
    }

    // Sets up connection properties passed in through the URL
    private void loadPreConnectSettings(ConnSettingRequestMap connSettings) throws GeneralException, BadAuthException, ClientErrorException {
        Variant setting = null;

        m_host = getRequiredSetting("host", connSettings).getString();
        Variant databaseVar = getOptionalSetting("database", connSettings);
        m_dbname = (databaseVar == null ? "" : databaseVar.getString());

        // User can log in with a personal access token or oauth tokens
        Variant accessTokenVar = getOptionalSetting("oauthaccesstoken", connSettings);
        String accessToken = (accessTokenVar == null ? "" : accessTokenVar.getString());
        setOAuthAccessToken(accessToken);

        // Tokens and endpoints
        Variant refreshTokenVar = getOptionalSetting("oauthrefreshtoken", connSettings);
        String refreshToken = (refreshTokenVar == null ? "" : refreshTokenVar.getString());
        setOAuthRefreshToken(refreshToken);

        Variant oauthTokenUrlVar = getOptionalSetting("oauthtokenurl", connSettings);
        String oauthTokenUrl = (oauthTokenUrlVar == null ? "" : oauthTokenUrlVar.getString());
        setLegacyOAuthTokenUrl(oauthTokenUrl);

        Variant oauthClientVar = getOptionalSetting("oauthclientid", connSettings);
        String oauthClient = (oauthClientVar == null ? "" : oauthClientVar.getString());
        setLegacyOAuthClientId(oauthClient);

        // Client secret
        Variant oauthSecretVar = getOptionalSetting("oauthclientsecret", connSettings);
        String oauthSecret = (oauthSecretVar == null ? "" : oauthSecretVar.getString());
        setLegacyOAuthClientSecret(oauthSecret);

        Variant oauthDiscoveryUrlVar = getOptionalSetting("oauthdiscoveryurl", connSettings);
        String oauthDiscoveryUrl = (oauthDiscoveryUrlVar == null ? "" : oauthDiscoveryUrlVar.getString());
        setLegacyOAuthDiscoveryUrl(oauthDiscoveryUrl);

        Variant oauthScopeVar = getOptionalSetting("oauthscope", connSettings);
        String oauthScope = (oauthScopeVar == null ? "" : oauthScopeVar.getString());
        setLegacyOAuthScope(oauthScope);

        Variant oauthJsonConfigVar = getOptionalSetting("oauthjsonconfig", connSettings);
        String oauthJsonConfig = (oauthJsonConfigVar == null ? "" : oauthJsonConfigVar.getString());
        setOAuthJsonConfig(oauthJsonConfig);

        // Logic for the driver to handle the case when all the oauth props are null
        boolean allOAuthPropsNull = (accessTokenVar == null && refreshTokenVar == null && oauthTokenUrlVar == null &&
                oauthClientVar == null && oauthSecretVar == null && oauthDiscoveryUrlVar == null &&
                oauthScopeVar == null && oauthJsonConfigVar == null);

        if (allOAuthPropsNull) {
            // Standard username/password login
            m_user = getRequiredSetting("user", connSettings).getString();
            m_password = getRequiredSetting("password", connSettings).getString();
        } else {
            // OAuth login
            Variant userVar = getOptionalSetting("user", connSettings);
            m_user = (userVar == null ? "" : userVar.getString());

            setting = getOptionalSetting("password", connSettings);
            m_password = (setting == null ? "" : setting.getString());
        }

        // Set the port setting
        try {
            setting = getOptionalSetting("port", connSettings);
            m_port = setting == null ? VConnectionPropertyValue.DEFAULT_PORT : setting.getInt();
        } catch (UtilsException e) {
            m_port = VConnectionPropertyValue.DEFAULT_PORT;
            warnBadParameter("port", setting);
        }

        // Set the log level setting
        setting = getOptionalSetting("loglevel", connSettings);
        String logLevelStr = (setting == null ? VConnectionPropertyValue.DEFAULT_LOG_LEVEL.toString() : setting.getString());
        setLogLevel(logLevelStr);

        // Set the namespace
        setting = getOptionalSetting("lognamespace", connSettings);
        String namespace = (setting == null ? VConnectionPropertyValue.DEFAULT_LOG_NS : setting.getString());
        setLogPackage(namespace);

        // Set the log path
        setting = getOptionalSetting("logpath", connSettings);
        String logPath = (setting == null ? "" : setting.getString());
        setLogPath(logPath);

        // Set the resultbuffsize setting
        try {
            setting = getOptionalSetting("resultbuffersize", connSettings);
            setResultBufferSize(setting == null ? VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE : setting.getLong());
        } catch (GeneralException | UtilsException unused) {
            setResultBufferSize(VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE);
            warnBadParameter("resultbuffersize", setting);
        }

        // Set the login timeout setting
        try {
            setting = getOptionalSetting("logintimeout", connSettings);
            setLoginTimeout(setting == null ? VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT : setting.getInt());
        } catch (UtilsException ue) {
            setLoginTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT);
            warnBadParameter("logintimeout", setting);
        }

        try {
            setting = getOptionalSetting("loginnetworktimeout", connSettings);
            setLoginNetworkTimeout(setting == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT : setting.getInt());
        } catch (UtilsException ue) {
            setLoginNetworkTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT);
            warnBadParameter("loginnetworktimeout", setting);
        }

        try {
            setting = getOptionalSetting("loginnodetimeout", connSettings);
            setLoginNodeTimeout(setting == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT : setting.getInt());
        } catch (UtilsException ue) {
            setLoginNodeTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT);
            warnBadParameter("loginnodetimeout", setting);
        }

        // Set the protocol setting
        setting = getOptionalSetting("protocol", connSettings);
        String protocolSetting = (setting == null ? VConnectionPropertyValue.DEFAULT_PROTOCOL : setting.getString());
        setFixedProtocolVersion(protocolSetting);

        // Get the socket factory name, if it exists
        setting = getOptionalSetting("socketfactoryname", connSettings);
        String factoryName = (setting == null ? "" : setting.getString());
        setSocketFactoryName(factoryName);

        // Get the custom specified session label, if it exists
        // Otherwise, name the session label based on the version of the driver being used
        setting = getOptionalSetting("sessionlabel", connSettings);
        String sessionLabel = (setting == null ? ("jdbc-" + VDriver.DRIVER_VERSION + "-" + UUID.randomUUID().toString()) : setting.getString());
        setSessionLabel(sessionLabel);

        // Set whether to use direct batch inserts
        setting = getOptionalSetting("directbatchinsert", connSettings);
        boolean directBatchInsert = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setDirectBatchInsert(directBatchInsert);

        // Set whether or not we use string batch inserts
        setting = getOptionalSetting("stringbatchinsert", connSettings);
        boolean stringBatchInsert = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
        setStringBatchInsert(stringBatchInsert);

        // Set whether or not catalog filtering will be strict
        setting = getOptionalSetting("strictcatalogfiltering", connSettings);
        boolean useStrictCatalogFiltering = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setUseStrictCatalogFiltering(useStrictCatalogFiltering);

        // Set if we should append local time zone to timestamp parameters
        setting = getOptionalSetting("addtztotimestampparameters", connSettings);
        boolean addTzToTimestampParameters = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setAddTzToTimestampParameters(addTzToTimestampParameters);

        // Set how we should negotiate an SSL connection
        // Generate default tlsMode from ssl
        setting = getOptionalSetting("ssl", connSettings);
        boolean sslEnabled = (setting == null ? false : Boolean.parseBoolean(setting.getString()));

        setTLSMode(
            setting == null
                ? VConnectionPropertyValue.DEFAULT_TLSMODE : (sslEnabled ? TLSMode.VERIFY_CA : TLSMode.DISABLE));

        // However, use tlsMode if it exists.
        setting = getOptionalSetting("tlsmode", connSettings);
        if (setting != null) {
            TLSMode tlsMode = TLSMode.fromString(setting.getString());
            setTLSMode(tlsMode);
        }

        // Get the name of the hostnameverifier, if it exists
        setting = getOptionalSetting("hostnameverifier", connSettings);
        m_hostnameVerifier = setting == null ?
                VConnectionPropertyValue.DEFAULT_HOST_NAME_VERIFIER :
                setting.getString();

        // Get the name of the SSLSocketFactory, if it exists
        setting = getOptionalSetting("sslsocketfactoryname", connSettings);
        m_sslSocketFactory = setting == null ?
                "" :
                setting.getString();

        // Inform that a custom SSLSocketFactory overrides keystore/truststore options
        if (!"".equals(m_sslSocketFactory)) {
            LogUtilities.logInfo("Using custom SSLSocketFactory " + m_sslSocketFactory +
                    "; keyStore & trustStore connection options will not take effect", m_log);
        }

        // Get the keystore path and password, if they exist
        setting = getOptionalSetting("keystorepath", connSettings);
        if (setting == null) {
            // If no keystore is set, create a default one that shares the connection logger
            m_keyStore = new KeyStoreResolver(m_log);
        } else {
            String keyStorePath = setting.getString();
            LogUtilities.logInfo("Using a custom keystore: " + keyStorePath, m_log);

            setting = getOptionalSetting("keystorepassword", connSettings);
            String keyStorePassword = (setting == null ?
                    "" :
                    setting.getString());

            m_keyStore = new KeyStoreResolver(keyStorePath, keyStorePassword, m_log);
        }

        // Get the truststore path and password, if they exist
        setting = getOptionalSetting("truststorepath", connSettings);
        if (setting == null) {
            // If no truststore is set, create a default one that shares the connection logger
            m_trustStore = new TrustStoreResolver(m_log);
        } else {
            String trustStorePath = setting.getString();
            LogUtilities.logInfo("Using a custom truststore: " + trustStorePath, m_log);

            setting = getOptionalSetting("truststorepassword", connSettings);
            String trustStorePassword = (setting == null ?
                    "" :
                    setting.getString());

            m_trustStore = new TrustStoreResolver(trustStorePath, trustStorePassword, m_log);
        }

        // Get the oauth truststore path and password, if they exist
        setting = getOptionalSetting("oauthtruststorepath", connSettings);
        if (setting == null) {
            // If no truststore is set, create a default one that shares the connection logger
            m_oauth_trustStore = new TrustStoreResolver(m_log);
        } else {
            String trustStorePath = setting.getString();
            LogUtilities.logInfo("Using a custom truststore for oauth idp: " + trustStorePath, m_log);

            setting = getOptionalSetting("oauthtruststorepassword", connSettings);
            String trustStorePassword = (setting == null ?
                    "" :
                    setting.getString());

            m_oauth_trustStore = new TrustStoreResolver(trustStorePath, trustStorePassword, m_log);
        }

        // Set whether to use three part naming
        setting = getOptionalSetting("threepartnaming", connSettings);
        boolean threePartNaming = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
        setUseThreePartNaming(threePartNaming);

        // Save the backup host for later use
        setting = getOptionalSetting("backupservernode", connSettings);
        String backupNode = (setting == null ? "" : setting.getString());
        setBackupServerNode(backupNode);

        // Save the connection load balance flag for later use
        setting = getOptionalSetting("connectionloadbalance", connSettings);
        boolean connLoadBalance = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setConnectionLoadBalance(connLoadBalance);

        // Set the jaas config name
        setting = getOptionalSetting("jaasconfigname", connSettings);
        String jaasConfigName = (setting == null ? VConnectionPropertyValue.DEFAULT_JAAS_CONFIG_NAME : setting.getString());
        setJAASConfigName(jaasConfigName);

        // Set the kerberos specific settings
        String kerberosService = VConnectionPropertyValue.DEFAULT_KRB_SERVICE_NAME;
        setKerberosUsesDefaultValues(true);
        setting = getOptionalSetting("kerberosservicename", connSettings);
        if (setting != null) {
            setKerberosUsesDefaultValues(false);
        }
        kerberosService = (setting == null ? kerberosService : setting.getString());
        setKerberosServiceName(kerberosService);
        setting = getOptionalSetting("kerberoshostname", connSettings);
        if (setting != null && setting.getString().length() != 0) {
            setKerberosUsesDefaultValues(false);
        }
        String kerberosHost = (setting == null || setting.getString().length() == 0 ? this.m_host : setting.getString());
        setKerberosHostName(kerberosHost);


        // If the connection uses a refresh token and provides what is needed
        // to request new tokens from the IDP, keep those parameters for later refreshes.
        if ( refreshTokenVar != null
                && (oauthTokenUrlVar != null && oauthClientVar != null && oauthSecretVar != null || oauthJsonConfigVar != null)) {
            oauthConnection = new OAuthConnection(getOAuthRefreshToken(), getLegacyOAuthTokenUrl(), getLegacyOAuthClientId(), getLegacyOAuthClientSecret(), getLegacyOAuthDiscoveryUrl(), getLegacyOAuthScope(), m_oauth_trustStore, m_log);

            if (oauthJsonConfigVar != null && !getOAuthJsonConfig().isEmpty()) {
                oauthConnection.ParseJsonConfig(getOAuthJsonConfig());
            }
        }


        // Set whether or not we use streaming batch inserts
        setting = getOptionalSetting("streamingbatchinsert", connSettings);
        boolean streamingBatchInsert = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setStreamingBatchInsert(streamingBatchInsert);

        // Set if Complex Type meta data should be requested or not
        // If the effective protocol doesn't support ComplexTypes,
        // setEffectiveProtocolVersion disables this value
        setting = getOptionalSetting("requestcomplextypes", connSettings);
        boolean requestComplex = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
        setRequestComplexTypes(requestComplex);

        setting = getOptionalSetting("disablecopylocal", connSettings);
        boolean disableCopyLocal = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setDisableCopyLocal(disableCopyLocal);
        // Set binary transfer flag
        setting = getOptionalSetting("binarytransfer", connSettings);
        boolean binaryTransfer = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
        setBinaryTransfer(binaryTransfer);

        // Set the network buffer size
        try {
            setting = getOptionalSetting("networkbuffersize", connSettings);
            setNetworkBufferSize(setting == null ? VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE : setting.getInt());
        } catch (UtilsException ue) {
            setNetworkBufferSize(VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE);
            warnBadParameter("networkbuffersize", setting);
        }

        // Set the network timeout
        try {
            setting = getOptionalSetting("networktimeout", connSettings);
            setNetworkTimeoutMember(setting == null ? VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT : setting.getInt());
        } catch (IOException ioe) {
            LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + ioe.toString(), m_log);
        } catch (UtilsException ue) {
            try {
                setNetworkTimeoutMember(VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT);
            } catch (IOException ioe) {
                LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + ioe.toString(), m_log);
            }
            warnBadParameter("networktimeout", setting);
        }

        // Set flag indicating whether or not to use routable queries
        setting = getOptionalSetting("enableroutablequeries", connSettings);
        boolean enableRoutable = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setEnableRoutableQueries(enableRoutable);
        if (this.getEnableRoutableQueries()) {
            LogUtilities.logWarning("Routable query support has been deprecated and is subject to removal in a future release", m_log);
        }

        // Determine if simple queries only
        setting = getOptionalSetting("simplequeriesonly", connSettings);
        boolean simpleQueriesOnly = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
        setSimpleQueriesOnly(simpleQueriesOnly);

        // Determine if FailOnMultiNodePlans is enabled or not
        setting = getOptionalSetting("failonmultinodeplans", connSettings);
        boolean failOnMultiNodePlans = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
        setFailOnMultinodePlans(failOnMultiNodePlans);

        // Set how many times a pooled connection can be used
        try {
            setting = getOptionalSetting("maxpooledconnectionuses", connSettings);
            setMaxPooledConnectionUses(setting == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES : setting.getInt());
        } catch (UtilsException unused) {
            setMaxPooledConnectionUses(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES);
            warnBadParameter("maxpooledconnectionuses", setting);
        }

        // Set the maximum number of pooled connections
        try {
            setting = getOptionalSetting("maxpooledconnections", connSettings);
            setMaxPooledConnections(setting == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS : setting.getInt());
        } catch (UtilsException unused) {
            setMaxPooledConnections(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS);
            warnBadParameter("maxpooledconnections", setting);
        }

        // Set the maximum number of pooled connections per node
        try {
            setting = getOptionalSetting("maxpooledconnectionspernode", connSettings);
            setMaxPooledConnectionsPerNode(setting == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE : setting.getInt());
        } catch (UtilsException unused) {
            setMaxPooledConnectionsPerNode(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE);
            warnBadParameter("maxpooledconnectionspernode", setting);
        }

        // Set how long between metadata cache updates
        try {
            setting = getOptionalSetting("metadatacachelifetime", connSettings);
            setMetadataCacheLifetime(setting == null ? VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME : setting.getInt());
        } catch (UtilsException unused) {
            setMetadataCacheLifetime(VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME);
            warnBadParameter("metadatacachelifetime", setting);
        }

        // Set the time to wait before reconnecting a down node
        try {
            setting = getOptionalSetting("nodedownwaittime", connSettings);
            setNodeDownWaitTime(setting == null ? VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME : setting.getInt());
        } catch (UtilsException unused) {
            setNodeDownWaitTime(VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME);
            warnBadParameter("nodedownwaittime", setting);
        }

        // Set the preferredAddressFamily
        try {
            setting = getOptionalSetting("preferredaddressfamily", connSettings);
            setPreferredAddressFamily(setting == null ?
                                      VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY :
                                      VConnectionPropertyValue.AddressFamilyPreference.fromString(setting.getString()));
        } catch (IllegalArgumentException unused) {
            setPreferredAddressFamily(VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY);
            warnBadParameter("preferredaddressfamily", setting);
        }

        // The Address List holds the primary host and the backup nodes (if any)
        m_addressList = new AddressList(m_host, m_port, m_backupNodes, m_preferredAddressFamily, this);

        // Determine if MARS is enabled or not
        setting = getOptionalSetting("mars", connSettings);
        if (setting != null) {
            LogUtilities.logDebug("MARS is " + setting.getString(), m_log);
            setMarsEnabled(Boolean.parseBoolean(setting.getString()));
        }

        if (m_clientInfoProperties != null) {
            m_clientInfoProperties.put(CLIENT_INFO_PROPERTY_APPLICATION_NAME,
                new ClientInfoData(
                    CLIENT_INFO_PROPERTY_APPLICATION_NAME,
                    MAX_LABEL_LENGTH,
                    null,
                    "The name of the label of current connection."));
        }

        if (this.m_marsEnabled) {
            int mars_protocol_version = ProtocolUtils.protocolStrToInt("3.6");
            if (m_fixedProtocolVersion < mars_protocol_version) {
                m_fixedProtocolVersion = mars_protocol_version;
                LogUtilities.logInfo("Multiple active result sets specified; increasing base protocol version to 3.6", m_log);
            }
        }
    }

    // After the connection is established, load the post setting requests
    private void loadPostConnectSettings(ConnSettingRequestMap connSettings) throws ErrorException {
        Variant setting = null;

        try {
            setProperty(139, new Variant(0, m_user));
        } catch (BadAttrValException bave) {
            throw new ClientErrorException(bave.getMessage());
        } catch (UtilsException ue) {
            throw new ClientErrorException(ue.getMessage());
        }

        // Determine if autocommit is enabled or not
        try {
            setting = getOptionalSetting("autocommit", connSettings);
            boolean autocommitEnabled = (setting == null ? true : Boolean.parseBoolean(setting.getString()));
            Variant autocommitStatus = new Variant(3, Long.valueOf(autocommitEnabled ? 1L : 0L));
            if (autocommitEnabled) {
                setProperty(19, autocommitStatus);
            } else {
                setPropertySDKOnly(19, autocommitStatus);
            }
        } catch (BadAttrValException | UtilsException unused) {
            warnBadParameter("autocommit", setting);
        }

        try {
            setting = getOptionalSetting("readonly", connSettings);
            boolean readOnly = (setting == null ? false : Boolean.parseBoolean(setting.getString()));
            Variant readOnlyStatus = new Variant(3, Long.valueOf(readOnly ? 1L : 0L));
            if (readOnly) {
                setProperty(16, readOnlyStatus);
            } else {
                setPropertySDKOnly(16, readOnlyStatus);
            }
        } catch (BadAttrValException | UtilsException unused) {
            warnBadParameter("readonly", setting);
        }

        try {
            setting = getOptionalSetting("transactionisolation", connSettings);

            if (null != setting && setting.getLong() != VConnectionPropertyValue.DEFAULT_TXN_ISOLATION) // Read-Committed is default for Vertica
            {
                int isolationLevel = setting.getInt();
                setProperty(26, new Variant(3, Long.valueOf(isolationLevel)));
            } else {
                setPropertySDKOnly(26, new Variant(3, Long.valueOf(VConnectionPropertyValue.DEFAULT_TXN_ISOLATION)));
            }
        } catch (BadAttrValException | UtilsException unused) {
            warnBadParameter("transactionisolation", setting);
        }

        // Set the locale
        setting = getOptionalSetting("locale", connSettings);
        if (setting != null) {
            setServerLocale(setting.getString(), true);
        }

        setting = getOptionalSetting("sessiontimezone", connSettings);
        if (setting != null) {
            String timezone = setting.getString();
            if (timezone != null && !timezone.isEmpty()) {
                this.setAndSendSessionTimezone(timezone);
            }
        }

        // Set the initial search path
        setting = getOptionalSetting("searchpath", connSettings);

        // The search path is set before the connSettings SQL is executed
        setSearchPath((setting == null ? "" : setting.getString()), true);

        // Sets the optional SQL to send/execute immediately after connection
        // but after setting up the default connection settings, including the search path
        setting = getOptionalSetting("connsettings", connSettings);
        String connSettingsSql = (setting == null ? "" : setting.getString());
        setConnSettings(connSettingsSql);
        if (!"".equals(connSettingsSql)) {
            m_simpleQueryExecutor.execute(connSettingsSql, false);
        }

        try {
            setProperty(20, new Variant(3, Long.valueOf(0L)));
        } catch (BadAttrValException bave) {
            throw new ClientErrorException(bave.getMessage());
        } catch (UtilsException ue) {
            throw new ClientErrorException(ue.getMessage());
        }
    }

    // Convenience method for logging warnings regarding bad properties in the connection String.
    private void warnBadParameter(String keywordSpecified, Variant value) {
        String errorMsg = getMessageSource().loadMessage(
                getLocale(),
                101,
                VMessageKey.ERROR_ILLEGAL_PARAM_VALUE.toString(),
                new Object[]{
                        new String[]{
                                keywordSpecified,
                                (null == value ? "null" : value.getString()),
                        },
                        false}
        );

        LogUtilities.logWarning(errorMsg, m_log);
        this.getWarningListener().postWarning(new Warning(WarningCode.INVALID_CONNECTION_STRING_ATTRIBUTE, errorMsg));
    }

    // Sets the connection properties describing the driver's capabilities
    private void setConnectionProperties() throws ErrorException {
        try {
            setProperty(169, new Variant(0, DRIVER_FILENAME));
            setProperty(1, new Variant(0, "N"));
            setProperty(2, new Variant(0, "Y"));
            Long property4Flags = 0x40L | 1L | 2L | 0x20L | 4L | 8L | 0x10L;
            setProperty(4, new Variant(3, property4Flags));
            setProperty(5, new Variant(3, Long.valueOf(0L)));
            Long property6Flags = 0x20L | 8L | 0x8000L | 0x40L | 0x1000L | 0x40L | 0x200L | 0x2000L | 0x4000L | 0x100L;
            setProperty(6, new Variant(3, property6Flags));
            setProperty(140, new Variant(3, Long.valueOf(2L)));
            setProperty(141, new Variant(3, Long.valueOf(3L)));
            setProperty(7, new Variant(3, Long.valueOf(0L)));
            setProperty(8, new Variant(3, Long.valueOf(1L)));
            setProperty(10, new Variant(0, "."));
            setProperty(11, new Variant(0, "catalog"));
            setProperty(12, new Variant(3, Long.valueOf(21L)));
            setProperty(13, new Variant(0, ""));
            setProperty(14, new Variant(0, "Y"));
            setProperty(15, new Variant(3, Long.valueOf(0L)));

            // Shared info masks; some depend on whether long strings are enabled
            Variant fullInfo = new Variant(3, Long.valueOf(1597951L));
            Variant basicInfo = new Variant(3, Long.valueOf(25087L));
            Variant basicInfo2 = new Variant(3, Long.valueOf(25087L));
            long extendedInfoMask = 1831423L;
            Variant extendedInfo = new Variant(3, Long.valueOf(extendedInfoMask));
            Variant extendedInfoWithLongStrings = new Variant(3, Long.valueOf(extendedInfoMask | (m_areLongStringEnabled ? 512L : 0L)));
            Variant longStringInfo = new Variant(3, Long.valueOf(769L));
            Variant longStringLimit = new Variant(3, Long.valueOf(262144L));
            Variant zeroValue = new Variant(3, Long.valueOf(0L));
            setProperty(106, fullInfo);
            setProperty(107, new Variant(3, Long.valueOf(3072L)));
            setProperty(108, new Variant(3, Long.valueOf(4353L)));
            setProperty(109, extendedInfo);
            setProperty(111, new Variant(3, Long.valueOf(164097L)));
            setProperty(112, basicInfo2);
            setProperty(113, basicInfo);
            setProperty(114, basicInfo);
            setProperty(115, fullInfo);
            setProperty(116, new Variant(3, Long.valueOf(549145L)));
            setProperty(117, new Variant(3, Long.valueOf(1138969L)));
            setProperty(118, m_areLongStringEnabled ? longStringLimit : zeroValue);
            setProperty(119, m_areLongStringEnabled ? longStringInfo : zeroValue);
            setProperty(120, basicInfo2);
            setProperty(121, basicInfo);
            setProperty(122, fullInfo);
            setProperty(123, new Variant(3, Long.valueOf(1114369L)));
            setProperty(124, new Variant(3, Long.valueOf(229633L)));
            setProperty(125, fullInfo);
            setProperty(126, new Variant(3, Long.valueOf(0xc00L | (m_areLongStringEnabled ? 262144L : 0L))));
            setProperty(127, extendedInfoWithLongStrings);
            setProperty(128, extendedInfo);
            setProperty(130, extendedInfoWithLongStrings);
            setProperty(28, new Variant(3, Long.valueOf(2L)));
            setProperty(29, new Variant(3, Long.valueOf(0L)));
            setProperty(30, new Variant(3, Long.valueOf(0L)));
            setProperty(31, new Variant(3, Long.valueOf(0L)));
            setProperty(32, new Variant(3, Long.valueOf(0L)));
            setProperty(27, new Variant(3, Long.valueOf(3L)));
            setProperty(33, new Variant(3, Long.valueOf(3L)));
            Long property34Flags = 0x10L | 4L | 0x400L | 1L;
            setProperty(34, new Variant(3, property34Flags));
            setProperty(35, new Variant(3, Long.valueOf(0L)));
            setProperty(36, new Variant(3, Long.valueOf(1L)));
            setProperty(37, new Variant(3, Long.valueOf(1L)));
            setProperty(38, new Variant(3, Long.valueOf(1L)));
            setProperty(39, new Variant(3, Long.valueOf(0L)));
            setProperty(40, new Variant(0, "N"));
            Long property43Flags = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L | 0x400L | 0x800L | 0x1000L | 0x2000L
                    | 0x4000L | 0x8000L | 0x200L;
            setProperty(43, new Variant(3, property43Flags));
            setProperty(41, new Variant(0, VDriver.SERVER_PRODUCT_NAME));
            setProperty(42, new Variant(0, m_serverVersion));
            setProperty(44, new Variant(3, Long.valueOf(0L)));
            setProperty(45, new Variant(3, Long.valueOf(2L)));
            setProperty(46, new Variant(0, "N"));
            setProperty(47, new Variant(3, Long.valueOf(0L)));
            setProperty(48, new Variant(3, Long.valueOf(0L)));
            setProperty(49, new Variant(3, Long.valueOf(0L)));
            setProperty(50, new Variant(3, Long.valueOf(0L)));
            Long property51Flags = 1L | 4L | 2L;
            setProperty(51, new Variant(3, property51Flags));
            Long property52Flags = 1L | 4L | 2L;
            setProperty(52, new Variant(3, property52Flags));
            setProperty(53, new Variant(3, Long.valueOf(0L)));
            setProperty(54, new Variant(3, Long.valueOf(1L)));
            setProperty(1000, new Variant(5, Short.valueOf((short) 1)));
            setProperty(1001, new Variant(3, Long.valueOf(0L)));
            setProperty(142, new Variant(3, Long.valueOf(0L)));
            setProperty(143, new Variant(3, Long.valueOf(0L)));
            setProperty(55, new Variant(0, "Y"));
            setProperty(144, new Variant(3, Long.valueOf(1L)));
            setProperty(145, new Variant(3, Long.valueOf(1L)));
            setProperty(56, new Variant(3, Long.valueOf(2L)));
            setProperty(57, new Variant(2, Character.valueOf('\u0004')));
            setProperty(58, new Variant(0, "\""));
            setProperty(59, new Variant(3, Long.valueOf(0L)));
            setProperty(146, new Variant(3, Long.valueOf(0L)));
            Long property60Flags = 1L | 2L | 4L;
            setProperty(60, new Variant(3, property60Flags));
            setProperty(61, new Variant(0, "N"));
            setProperty(147, new Variant(3, Long.valueOf(0L)));
            setProperty(148, new Variant(3, Long.valueOf(0L)));
            setProperty(1002, new Variant(3, Long.valueOf(0L)));
            setProperty(1012, new Variant(3, Long.valueOf(1L)));
            Character noChar = '\0';
            Character highChar = '\u0080';
            setProperty(63, new Variant(0, "Y"));
            setProperty(64, new Variant(3, Long.valueOf(0L)));
            setProperty(1004, new Variant(3, Long.valueOf(65000L)));
            setProperty(1005, new Variant(3, Long.valueOf(65000L)));
            setProperty(65, zeroValue);
            setProperty(66, new Variant(2, noChar));
            setProperty(67, zeroValue);
            setProperty(68, new Variant(2, highChar));
            setProperty(69, new Variant(2, noChar));
            setProperty(70, new Variant(2, noChar));
            setProperty(71, new Variant(2, noChar));
            setProperty(72, new Variant(2, noChar));
            setProperty(73, new Variant(2, noChar));
            setProperty(74, new Variant(2, noChar));
            setProperty(75, new Variant(2, noChar));
            setProperty(76, new Variant(2, highChar));
            setProperty(77, new Variant(3, Long.valueOf(0L)));
            setProperty(78, new Variant(2, highChar));
            setProperty(79, new Variant(3, Long.valueOf(32000000L)));
            setProperty(80, new Variant(0, m_areLongStringEnabled ? "Y" : "N"));
            setProperty(81, new Variant(2, highChar));
            setProperty(82, new Variant(3, Long.valueOf(0L)));
            setProperty(83, new Variant(2, highChar));
            setProperty(84, new Variant(2, noChar));
            setProperty(85, new Variant(2, highChar));
            setProperty(86, new Variant(0, "Y"));
            setProperty(87, new Variant(0, "Y"));
            setProperty(88, new Variant(3, Long.valueOf(1L)));
            setProperty(89, new Variant(3, Long.valueOf(1L)));
            Long property90Flags = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x40000L | 0x100L | 0x200L | 0x400L | 0x800L
                    | 0x10000L | 0x100000L | 0x200000L | 0x400000L | 0x1000L | 0x2000L | 0x4000L | 0x8000L;
            setProperty(90, new Variant(3, property90Flags));
            setProperty(91, new Variant(5, Short.valueOf((short) 1)));
            Long property92Flags = 0x40L | 4L | 0x20L | 1L | 8L | 0x10L | 2L;
            setProperty(92, new Variant(3, property92Flags));
            setProperty(93, new Variant(0, "N"));
            setProperty(95, new Variant(3, Long.valueOf(1L)));
            setProperty(149, new Variant(3, Long.valueOf(1L)));
            setProperty(96, new Variant(0, "function"));
            setProperty(97, new Variant(0, "Y"));
            setProperty(98, new Variant(2, Character.valueOf('\u0004')));
            setProperty(150, new Variant(0, "N"));
            setProperty(99, new Variant(0, "schema"));
            setProperty(100, new Variant(3, Long.valueOf(21L)));
            setProperty(151, new Variant(0, "\\"));
            setProperty(101, new Variant(0, m_host));
            setProperty(102, new Variant(0, ""));
            setProperty(103, new Variant(3, Long.valueOf(1L)));
            setProperty(154, new Variant(3, Long.valueOf(7L)));
            setProperty(155, new Variant(3, Long.valueOf(0L)));
            setProperty(156, new Variant(3, Long.valueOf(0L)));
            Long property159Flags = 0x400L | 0x40L | 0x800L | 0x20L | 0x100L | 0x10L;
            setProperty(159, new Variant(3, property159Flags));
            Long property157Flags = 1L | 0x10L | 0x20L | 4L;
            setProperty(157, new Variant(3, property157Flags));
            Long property158Flags = 0x800L | 0x1000L | 1L | 0x400L | 2L | 4L | 0x2000L | 0x80L;
            setProperty(158, new Variant(3, property158Flags));
            Long property160Flags = 2L | 8L | 0x10L | 0x80L | 0x40L | 0x100L;
            setProperty(160, new Variant(3, property160Flags));
            setProperty(94, new Variant(0, "Y"));
            Long property161Flags = 0x80L | 0x20L | 0x400L | 0x100L | 0x2000L | 0x1000L | 0x1000L | 0x10L;
            setProperty(161, new Variant(3, property161Flags));
            Long property162Flags = 4L | 2L | 1L;
            setProperty(162, new Variant(3, property162Flags));
            Long property163Flags = 1L | 2L | 8L | 0x10L | 0x20L | 0x40L | 0x80L;
            setProperty(163, new Variant(3, property163Flags));
            Long property164Flags = 1L | 2L | 8L | 4L;
            setProperty(164, new Variant(3, property164Flags));
            setProperty(152, new Variant(3, Long.valueOf(0L)));
            setProperty(153, new Variant(3, Long.valueOf(0L)));
            Long property104Flags = 0x2000L | 0x4000L | 0x100000L | 1L | 2L | 0x40L | 4L | 0x10L | 8L | 0x400000L | 0x800000L | 0x80L
                    | 0x100L | 0x200L | 0x400L | 0x40000L | 0x800L | 0x1000L;
            setProperty(104, new Variant(3, property104Flags));
            setProperty(105, new Variant(3, Long.valueOf(31L)));
            setProperty(131, new Variant(3, Long.valueOf(7L)));
            setProperty(132, new Variant(0, "table"));
            long property133And134Flags = 1L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L;
            setProperty(133, new Variant(3, Long.valueOf(property133And134Flags)));
            setProperty(134, new Variant(3, Long.valueOf(property133And134Flags)));
            Long property135Flags = 0x20000L | 0x40000L | 0x80000L | 2L | 0x200L | 8L | 4L | 0x10L | 0x100000L | 0x400L | 0x800L
                    | 0x20L | 1L | 0x40L | 0x1000L | 0x2000L | 0x4000L | 0x80L | 0x100L;
            setProperty(135, new Variant(3, property135Flags));
            setProperty(136, new Variant(2, Character.valueOf('\u0003')));
            setProperty(137, new Variant(3, Long.valueOf(10L)));
            setProperty(138, new Variant(3, Long.valueOf(3L)));
            setProperty(177, new Variant(3, Long.valueOf(0L)));
            setProperty(1010, new Variant(0, "N"));
            setProperty(1004, new Variant(3, Long.valueOf(65000L)));
            setProperty(1005, new Variant(3, Long.valueOf(65000L)));
        } catch (BadAttrValException bave) {
            throw new ClientErrorException(bave.getMessage());
        } catch (IncorrectTypeException ie) {
            throw new ClientErrorException(ie.getMessage());
        } catch (NumericOverflowException ne) {
            throw new ClientErrorException(ne.getMessage());
        }
    }

    // When the finalizer runs, close the conn
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_log);
        disconnect();
    }

    @Override
    public void disconnect() {

        lock();
        try {
            LogUtilities.logFunctionEntrance(m_log);

            if (m_protocolStream == null) {
                m_isConnected = false;
                return;
            }

            if ((!m_isConnected && !m_isTimeout)) {
                // Tell the protocol stream to close the conn
                m_protocolStream.close();
                return;
            }

            // Send the terminate message and make sure it has been sent
            try {
                m_protocolStream.sendMessage(new TerminateRequestMessage());
                m_protocolStream.flush();
            } catch (ErrorException ee) // Make sure we still disconnect
            {
                LogUtilities.logError(ee, m_log);
            }
            finally {
                m_protocolStream.close();
                try {
                    setProperty(20, new Variant(3, Long.valueOf(0L)));
                } catch (BadAttrValException bae) {
                    throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + bae);
                } catch (ErrorException ee) {
                    throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + ee);
                } catch (IncorrectTypeException ie) {
                    throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + ie);
                } catch (NumericOverflowException ne) {
                    throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t" + ne);
                }
                m_isConnected = false;
            }
        } finally {
            unlock();
        }
    }

    // Create a statement
    @Override
    public VStatement createStatement() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        return new VStatement(this);
    }

    // Get the connection's log
    @Override
    public DSILogger getConnectionLog() {
        // Create the log on first use
        if (m_log == null) {
            synchronized (LOG_DATE_FORMAT) {
                m_log = new DSILogger(LOG_PREFIX_NAME + '-' + s_connectionCounter.incrementAndGet() + '-' + LOG_DATE_FORMAT.format(new Date()) + ".log");
            }
        }
        return m_log;
    }

    // Set a connection property/attribute
    @Override
    public void setProperty(int attributeID, Variant attributeVal) throws BadAttrValException, ErrorException {
        try {
            if (attributeID == 19) {
                String toggle = attributeVal.getLong() == 1 ? "on" : "off";
                executeTransactionStatement("set session autocommit to " + toggle, true);
            } else if (attributeID == 26) {
                if (attributeVal.getLong() == java.sql.Connection.TRANSACTION_READ_UNCOMMITTED) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read uncommitted");
                } else if (attributeVal.getLong() == java.sql.Connection.TRANSACTION_READ_COMMITTED) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read committed");
                } else if (attributeVal.getLong() == java.sql.Connection.TRANSACTION_REPEATABLE_READ) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level repeatable read");
                } else if (attributeVal.getLong() == java.sql.Connection.TRANSACTION_SERIALIZABLE) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level serializable");
                } else {
                    // Unknown levels are recorded as read committed without changing the server
                    attributeVal = new Variant(3, Long.valueOf(java.sql.Connection.TRANSACTION_READ_COMMITTED));
                }
            } else if (attributeID == 16) {
                if (attributeVal.getLong() == 1) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction read only");
                } else if (attributeVal.getLong() == 0) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction read write");
                } else {
                    throw new ClientErrorException("Illegal property value [" + attributeVal.getLong() + "]");
                }
            }
            super.setProperty(attributeID, attributeVal);
        } catch (IncorrectTypeException ie) {
            throw new ClientErrorException(ie.getMessage());
        } catch (NumericOverflowException ne) {
            throw new ClientErrorException(ne.getMessage());
        }
    }

    public void setPropertySDKOnly(int attributeID, Variant attributeVal) throws ClientErrorException {
        try {
            super.setProperty(attributeID, attributeVal);
        } catch (ErrorException e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    // Update the connection's settings
    @Override
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connSettingRequests)
            throws BadAuthException, GeneralException {
        LogUtilities.logFunctionEntrance(m_log);
        ConnSettingResponseMap connSettings = new ConnSettingResponseMap();

        verifyRequiredSetting("host", connSettingRequests, connSettings);
        verifyOptionalSetting("port", connSettingRequests, connSettings);
        verifyOptionalSetting("database", connSettingRequests, connSettings);
        verifyOptionalSetting("user", connSettingRequests, connSettings);
        verifyOptionalSetting("password", connSettingRequests, connSettings);

        verifyOptionalSetting("loglevel", connSettingRequests, connSettings);
        verifyOptionalSetting("logpath", connSettingRequests, connSettings);
        verifyOptionalSetting("lognamespace", connSettingRequests, connSettings);
        verifyOptionalSetting("autocommit", connSettingRequests, connSettings);
        verifyOptionalSetting("directbatchinsert", connSettingRequests, connSettings);
        verifyOptionalSetting("logintimeout", connSettingRequests, connSettings);
        verifyOptionalSetting("readonly", connSettingRequests, connSettings);
        verifyOptionalSetting("resultbuffersize", connSettingRequests, connSettings);
        verifyOptionalSetting("sessionlabel", connSettingRequests, connSettings);
        verifyOptionalSetting("ssl", connSettingRequests, connSettings);
        verifyOptionalSetting("tlsmode", connSettingRequests, connSettings);
        verifyOptionalSetting("hostnameverifier", connSettingRequests, connSettings);
        verifyOptionalSetting("threepartnaming", connSettingRequests, connSettings);
        verifyOptionalSetting("transactionisolation", connSettingRequests, connSettings);
        verifyOptionalSetting("connsettings", connSettingRequests, connSettings);
        verifyOptionalSetting("backupservernode", connSettingRequests, connSettings);
        verifyOptionalSetting("connectionloadbalance", connSettingRequests, connSettings);
        verifyOptionalSetting("jaasconfigname", connSettingRequests, connSettings);
        verifyOptionalSetting("kerberosservicename", connSettingRequests, connSettings);
        verifyOptionalSetting("kerberoshostname", connSettingRequests, connSettings);

        verifyOptionalSetting("oauthaccesstoken", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthrefreshtoken", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthclientid", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthclientsecret", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthdiscoveryurl", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthscope", connSettingRequests, connSettings);

        verifyOptionalSetting("streamingbatchinsert", connSettingRequests, connSettings);
        verifyOptionalSetting("disablecopylocal", connSettingRequests, connSettings);
        verifyOptionalSetting("binarytransfer", connSettingRequests, connSettings);
        verifyOptionalSetting("networktimeout", connSettingRequests, connSettings);

        verifyOptionalSetting("socketfactoryname", connSettingRequests, connSettings);
        verifyOptionalSetting("sslsocketfactoryname", connSettingRequests, connSettings);
        verifyOptionalSetting("keystorepath", connSettingRequests, connSettings);
        verifyOptionalSetting("truststorepath", connSettingRequests, connSettings);
        verifyOptionalSetting("keystorepassword", connSettingRequests, connSettings);
        verifyOptionalSetting("truststorepassword", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthtruststorepath", connSettingRequests, connSettings);
        verifyOptionalSetting("oauthtruststorepassword", connSettingRequests, connSettings);

        verifyOptionalSetting("enableroutablequeries", connSettingRequests, connSettings);
        verifyOptionalSetting("failonmultinodeplans", connSettingRequests, connSettings);
        verifyOptionalSetting("maxpooledconnectionuses", connSettingRequests, connSettings);
        verifyOptionalSetting("maxpooledconnections", connSettingRequests, connSettings);
        verifyOptionalSetting("maxpooledconnectionspernode", connSettingRequests, connSettings);
        verifyOptionalSetting("metadatacachelifetime", connSettingRequests, connSettings);
        verifyOptionalSetting("nodedownwaittime", connSettingRequests, connSettings);
        verifyOptionalSetting("preferredaddressfamily", connSettingRequests, connSettings);

        verifyOptionalSetting("mars", connSettingRequests, connSettings);
        verifyOptionalSetting("requestcomplextypes", connSettingRequests, connSettings);

        Iterator it = connSettings.getKeysIterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            ConnectionSetting cs = connSettings.getProperty(key);
            ArrayList values = VConnectionPropertyKey.getLegalValueVariants(key);
            if (null != values)
                cs.setValues(values);

            cs.setLabel(VConnectionPropertyKey.getProperyDescription(key));
        }
        return connSettings;
    }

    @Override
    public void beginTransaction() throws GeneralException {
        LogUtilities.logFunctionEntrance(m_log);
        // Assume this will succeed
        m_withinTransaction = true;
    }

    public boolean withinTransaction() {
        return m_withinTransaction;
    }

    @Override
    public void commit() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        executeTransactionStatement("commit", true);
    }

    @Override
    public void rollback() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        try {
            this.endCurrentCopy();
        } catch (ErrorException ee) {
            m_interruptedSBI = false;
            handleError(false, ee);
        }

        executeTransactionStatement("rollback", true);
    }

    @Override
    public void createSavepoint(String savepoint) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepoint);
        executeTransactionStatement("savepoint " + quoteIdentifier(savepoint), false);
    }

    @Override
    public void releaseSavepoint(String savepoint) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepoint);
        executeTransactionStatement("release savepoint " + quoteIdentifier(savepoint), false);
    }

    @Override
    public void rollback(String savepoint) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepoint);

        try {
            this.endCurrentCopy();
        } catch (ErrorException ee) {
            m_interruptedSBI = false;
            handleError(false, ee);
        }

        executeTransactionStatement("rollback to " + quoteIdentifier(savepoint), true);
    }

    private String quoteIdentifier(String identifier) {
        if (!identifier.startsWith("\"")) {
            identifier = "\"" + identifier.replace("\"", "\"\"") + "\"";
        }

        return identifier;
    }

    // Quotes a value as an SQL string literal
    private String quoteLiteral(String value) {
        String escaped = String.valueOf(value);
        if (!m_useStandardConformingStrings) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return "'" + escaped.replace("'", "''") + "'";
    }


    private void executeTransactionStatement(String sql, boolean closeOpenResults) throws ErrorException {
        lock();
        try {
            if (m_inTransactionAPICall) {
                throw new ClientErrorException("Illegally in transaction API call scope");
            }

            while (closeOpenResults && inLRS()) {
                if (null == m_currentOpenResult) {
                    throw new ClientErrorException("Current open result must not be null");
                }
                m_currentOpenResult.close();
            }

            m_inTransactionAPICall = true;
            m_simpleQueryExecutor.execute(sql);
        } finally {
            m_inTransactionAPICall = false;
            unlock();
        }
    }

    public boolean inTransactionAPICall() {
        return m_inTransactionAPICall;
    }

    // Cancels the statement if it is the current one or owns the current result
    public void cancelCurrentStatement(VStatement theStatementToCancel) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        VStatement currentStatement = getCurrentStatement();
        VResultSet currentResult = getCurrentResult();
        if (currentStatement == theStatementToCancel
                || currentResult != null && currentResult.getParentStatement() == theStatementToCancel) {
            m_protocolStream.cancelCurrentStatement();
        }
    }

    public void setLongStringsEnabled(boolean areLongStringsEnabled) {
        m_areLongStringEnabled = areLongStringsEnabled;
    }

    public void setServerVersion(String v) {
        try {
            String[] digits = v.substring(1).split("[.]");
            int major = tryParseInt(digits[0]);
            int minor = tryParseInt(digits[1]);
            int build = 0;
            int subBuild = 0;
            if (digits.length > 2) {
                String[] tokens = digits[2].split("-");
                if (tokens.length > 0)
                    build = tryParseInt(tokens[0]);
                if (tokens.length > 1) {
                    subBuild = tryParseInt(tokens[1].split("_")[0]);
                    if (subBuild < 0 || subBuild > 99)  // If subBuild has more than two digits, set it to 00.
                        subBuild = 0;
                }
            }

            m_serverVersion = String.format("%02d.%02d.%02d%02d", major, minor, build, subBuild);
        } catch (Exception e) {
            LogUtilities.logError("Could not parse the server version string. Server version will remain " + m_serverVersion, m_log);
        }

        LogUtilities.logInfo("Server version is " + m_serverVersion, m_log);
    }

    public String getServerVersion() {
        return m_serverVersion;
    }

    private int tryParseInt(String s) {
        int i = 0;

        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            LogUtilities.logError(nfe, m_log);
        }

        return i;
    }

    public final ProtocolStream getProtocolStream() {
        return m_protocolStream;
    }

    // This method tells whether a connection is in LRS mode
    public boolean inLRS() {
        // if disconnected, LRS is definitely not active
        return m_inLRS && m_isConnected;
    }

    // Toggle the client's handling of server messages (used to toggle LRS)
    public void setInLRS(boolean newIsInLRSState) {
        // Log the state changing
        if (newIsInLRSState != m_inLRS) {
            LogUtilities.logInfo("LRS mode " + (newIsInLRSState ? "enabled." : "disabled."), m_log);
        }

        m_inLRS = newIsInLRSState;
    }

    public void executeLRSWorkQueue() throws ErrorException {
        try {
            for (LRSWork lrsWork : m_lrsWorkQueue) {
                lrsWork.execute();
            }
        } finally {
            m_lrsWorkQueue.clear();
        }
    }

    public void enqueueLRSWork(LRSWork work) {
        m_lrsWorkQueue.add(work);
    }

    // This method ensures no other operation is running before
    // an LRS operation.
    public void ensureNotInLRS(String operation, long newBufferSize) throws LRSException, ErrorException {
        lock();
        try {
            if (null != m_currentOpenResult) {
                m_currentOpenResult.tryFinishReadingResult();
            }

            if (m_inLRS) {
                if (null == m_currentOpenResult) {
                    throw new ClientErrorException("Current open result must not be null");
                }

                throw new LRSException(operation, m_currentOpenResult.getResultBufferSize());
            }
        } finally {
            unlock();
        }
    }

    // Set the currently open copy
    public void setCurrentCopy(VQueryExecutor theCopy) throws GeneralException {
        LogUtilities.logFunctionEntrance(m_log, theCopy);
        m_currentCopyExecutor = theCopy;
    }

    // Ends the currently open copy
    public void endCurrentCopy() throws ErrorException {
        m_interruptedSBI = false;
        try {
            if (m_currentCopyExecutor != null) {
                if (m_streamingBatchInsert) {
                    if (m_currentCopyExecutor instanceof VStreamQueryExecutor) {
                        VStreamQueryExecutor executor = (VStreamQueryExecutor) m_currentCopyExecutor;
                        if (!executor.getIsPreparedExecuteBatch() && executor.getBatchCount() > 0) {
                            m_interruptedSBI = true;
                            throw new ErrorException(
                                    DiagState.DIAG_FUNC_SQNCE_ERR,
                                    101,
                                    VMessageKey.ERROR_STREAMING_BATCH_INSERT_INTERRUPTED.toString()
                            );
                        }
                    }
                }
                m_currentCopyExecutor.endCopy();
            }
        } finally {
            if (!m_interruptedSBI) {
                m_currentCopyExecutor = null;
            }
        }
    }

    public void abortCurrentCopy() throws ErrorException {
        m_protocolStream.sendMessage(new CopyErrorRequestMessage(null));
    }

    // Get the currently open copy
    public VQueryExecutor getCurrentCopyExecutor() {
        return m_currentCopyExecutor;
    }

    // Record the current server error; a non-null one also becomes the last error
    public void setCurrentServerErrorData(ServerErrorData serverError) {
        m_currentServerError = serverError;
        if (serverError != null) {
            m_lastServerError = m_currentServerError;
        }
    }

    public ServerErrorData getCurrentServerErrorData() {
        return m_currentServerError;
    }

    public ServerErrorData getLastServerErrorData() {
        return m_lastServerError;
    }

    public void clearLastServerErrorData() {
        LogUtilities.logFunctionEntrance(m_log);
        m_lastServerError = null;
    }

    public void handleError(boolean isSyncError, ErrorException theException) throws ErrorException {
        lock();
        try {
            LogUtilities.logError(theException, m_log);

            // Client exceptions need no protocol reset
            if (theException instanceof ClientException) {
                return;
            }

            // If a SBI is interrupted by a client-side error (not received from the server),
            // then do NOT reset the protocol stream/connection
            if (m_interruptedSBI) {
                return;
            }

            try {
                boolean shouldRollback = false;

                if (m_currentServerError != null) {
                    String severity = m_currentServerError.getErrorLevel();
                    if ("FATAL".equalsIgnoreCase(severity)) {
                        // A fatal connection has no need to resync, and it sure isn't
                        // going to be ready for query
                        close();
                        return;
                    } else {
                        shouldRollback = "ROLLBACK".equalsIgnoreCase(severity);
                    }
                } else if (this.getCurrentCopyExecutor() != null) {
                    isSyncError = false;

                    Throwable cause = theException;
                    if (theException.getCause() != null) {
                        cause = theException.getCause();
                    }
                    m_interruptedSBI = false;

                    // Tell the server the copy failed
                    m_protocolStream.sendMessage(new CopyErrorRequestMessage(cause));
                } else {
                    isSyncError = true;
                }

                // Resynchronize the protocol stream with the server
                ResponseMessage withinErrorMessage = m_protocolStream.resetProtocolState("Reset protocol state from error", isSyncError);

                setInLRS(false);
                setCurrentCopy(null);
                setCurrentResult(null);
                setCurrentServerErrorData(null);
                setServerTxnState(((ReadyForQueryResponseMessage) withinErrorMessage).getTxnState(), true, shouldRollback);
            } catch (TransactionStateException ie) {
                throw new ClientErrorException(ie.getMessage());
            } catch (ErrorException ee) {
                // The connection cannot be recovered and must be closed.
                LogUtilities.logError(ee, m_log);
                close();
                throw ee;
            }
        } finally {
            unlock();
        }
    }

    public String makeStatementName() {
        return "s" + m_statementCounter.incrementAndGet();
    }


    public VMetadataSource getMetadataSource(MetadataSourceID metadataSourceID, Map<MetadataSourceColumnTag, String> transformMap, String metaClassName, String metaMethodName, boolean addPause) throws ErrorException {
        return new VMetadataSource(this, metadataSourceID, transformMap, metaClassName, metaMethodName, addPause);
    }

    public ITransactionStateListener getTransactionStateListener() {
        return m_transactionListener;
    }

    public void setCurrentResult(VResultSet newResult) {
        LogUtilities.logFunctionEntrance(m_log, newResult);
        m_currentOpenResult = newResult;
    }

    public VResultSet getCurrentResult() {
        return m_currentOpenResult;
    }

    public VStatement getCurrentStatement() {
        return m_currentOpenStatement;
    }

    public void setCurrentStatement(VStatement newCurrent) {
        LogUtilities.logFunctionEntrance(m_log, newCurrent);
        m_currentOpenStatement = newCurrent;
    }

    public void setServerTxnState(char newTxnState, boolean notifyListener, boolean shouldRollback) throws TransactionStateException {
        if (m_serverTransactionState != newTxnState) {
            m_serverTransactionState = newTxnState;
            m_withinTransaction = (m_serverTransactionState == 'T');

            try {
                // If autocommit is off and the transaction is over, inform the transaction listener
                if (notifyListener && !isAutoCommitEnabled() && (m_serverTransactionState == 'I')) {
                    if (shouldRollback) {
                        getTransactionStateListener().notifyRollback();
                    } else {
                        getTransactionStateListener().notifyCommit();
                    }
                }
            } catch (ErrorException ee) {
                throw new TransactionStateException(ee);
            }
        }
    }

    public char getServerTxnState() {
        return m_serverTransactionState;
    }

    public boolean isAutoCommitEnabled() throws ClientErrorException {
        String errorMessage = null;
        try {
            return getProperty(19).getLong() == 1;
        } catch (IncorrectTypeException ite) {
            errorMessage = ite.getMessage();
        } catch (BadPropertyKeyException bpk) {
            errorMessage = bpk.getMessage();
        } catch (ErrorException ee) {
            errorMessage = ee.getMessage();
        } catch (NumericOverflowException ne) {
            errorMessage = ne.getMessage();
        }
        throw new ClientErrorException(errorMessage);
    }

    public boolean isReadOnly() throws ClientErrorException {
        String errorMessage = null;
        try {
            return getProperty(16).getLong() == 1;
        } catch (IncorrectTypeException ite) {
            errorMessage = ite.getMessage();
        } catch (BadPropertyKeyException bpk) {
            errorMessage = bpk.getMessage();
        } catch (ErrorException ee) {
            errorMessage = ee.getMessage();
        } catch (NumericOverflowException ne) {
            errorMessage = ne.getMessage();
        }
        throw new ClientErrorException(errorMessage);
    }

    // Set/Get the database name
    public void setDatabaseName(String dbName) {
        m_dbname = dbName;
    }

    public String getDatabaseName() {
        return m_dbname;
    }

    public String getHost() {
        return m_host;
    }

    // Set/Get the log path
    public String getLogPath() {
        return m_logPath;
    }

    public void setLogPath(String logPath) {
        m_logPath = logPath;
        m_log.setLogPath(m_logPath);
    }

    // Getter and setter for the login timeout
    public int getLoginTimeout() {
        return m_loginTimeout;
    }

    public void setLoginTimeout(int loginTimeout) {
        LogUtilities.logInfo("Login timeout set to " + loginTimeout, m_log);
        m_loginTimeout = loginTimeout;
    }

    // Getter and setter for the login network timeout
    public int getLoginNetworkTimeout() {
        return m_loginNetworkTimeout;
    }

    public void setLoginNetworkTimeout(int loginNetworkTimeout) {
        LogUtilities.logInfo("LoginNetworktimeout set to " + loginNetworkTimeout, m_log);
        m_loginNetworkTimeout = loginNetworkTimeout;
    }

    // Getter and setter for the login node timeout
    public int getLoginNodeTimeout() {
        return m_loginNodeTimeout;
    }

    public void setLoginNodeTimeout(int loginNodeTimeout) {
        LogUtilities.logInfo("LoginNodetimeout set to " + loginNodeTimeout, m_log);
        m_loginNodeTimeout = loginNodeTimeout;
    }

    // Getter and setter for the socket factory name
    public String getSocketFactoryName() {
        return m_socketFactoryName;
    }

    public void setSocketFactoryName(String socketFactoryName) {
        LogUtilities.logInfo("Socket Factory Name set to " + socketFactoryName, m_log);
        m_socketFactoryName = socketFactoryName;
    }

    // Setter and getter for session label
    public void setSessionLabel(String label) {
        if (label.length() > MAX_LABEL_LENGTH) {
            label = label.substring(0, MAX_LABEL_LENGTH);
        }

        LogUtilities.logInfo("Session label is " + label, m_log);
        m_sessionLabel = label;
    }

    public String getSessionLabel() {
        return m_sessionLabel;
    }

    // Getter for TLSMode
    public TLSMode getTLSMode() {
        return m_tlsMode;
    }

    // Getter for the transaction's isolation level
    public int getTxnIsolation() {
        try {
            return this.getProperty(26).getInt();
        } catch (Exception e) {
        }

        return java.sql.Connection.TRANSACTION_READ_COMMITTED;
    }

    // Setter and getter for log level
    public void setLogLevel(String level) {
        LogUtilities.logInfo("Log level set to " + level, m_log);
        m_log.setLogLevel(LogLevel.getLogLevel(level));
    }

    public String getLogLevel() {
        return m_log.getLogLevel().toString();
    }

    // Setter and getter for log package
    public void setLogPackage(String logPackage) {
        LogUtilities.logInfo("Log package set to " + logPackage, m_log);
        m_logPackage = logPackage;
        m_log.setLogPackage(m_logPackage);
    }

    public String getLogNamespace() {
        return m_logPackage;
    }

    // Setter and getter for the server locale
    public void setServerLocale(String locale, boolean pushToServer) throws ErrorException {
        if (pushToServer)
            m_simpleQueryExecutor.execute("set locale to " + quoteLiteral(locale));

        m_locale = locale;
    }

    public String getServerLocale() {
        return m_locale;
    }

    public String getSessionTimezone() {
        return this.m_sessionTimezone;
    }

    public void updateSessionTimezone(String timezone) {
        this.m_sessionTimezone = timezone;
    }
    public void setAndSendSessionTimezone(String timezone) throws ErrorException {
        LogUtilities.logInfo("Setting session timezone to " + timezone, m_log);
        this.m_sessionTimezone = timezone;
        m_simpleQueryExecutor.execute("set timezone to " + quoteLiteral(this.m_sessionTimezone));
    }

    // Setter and Getter for strict catalog filtering
    public void setUseStrictCatalogFiltering(boolean useStrictCatalogFiltering) {
        LogUtilities.logInfo("Strict catalog filtering " + (useStrictCatalogFiltering ? "enabled." : "disabled."), m_log);
        m_useStrictCatalogFiltering = useStrictCatalogFiltering;
    }

    public boolean getUseStrictCatalogFiltering() {
        return m_useStrictCatalogFiltering;
    }

    // Setter and Getter for AddTzToTimestampParameters
    public void setAddTzToTimestampParameters(boolean addTzToTimestampParameters) {
        LogUtilities.logInfo("AddTzToTimestampParameters" + (addTzToTimestampParameters ? "enabled." : "disabled."), m_log);
        m_addTzToTimestampParameters = addTzToTimestampParameters;
    }

    public boolean getAddTzToTimestampParameters() {
        return m_addTzToTimestampParameters;
    }

    // Setter and getter for direct batch insert
    public boolean getDirectBatchInsert() {
        return m_directBatchInsert;
    }

    public void setDirectBatchInsert(boolean newDirectBatchInsert) {
        LogUtilities.logInfo("Direct batch insert " + (newDirectBatchInsert ? "enabled." : "disabled."), m_log);
        m_directBatchInsert = newDirectBatchInsert;
    }

    public long getResultBufferSize() {
        return m_resultBufferSize;
    }

    public void setResultBufferSize(long resultBufferSize) throws GeneralException {
        // Zero or negative is handled as unbounded
        if (resultBufferSize <= 0)
            resultBufferSize = Long.MAX_VALUE;

        if (m_resultBufferSize != resultBufferSize)
            LogUtilities.logInfo("ResultBufferSize set to " + resultBufferSize, m_log);

        m_resultBufferSize = resultBufferSize;
    }

    // Getter for the server's name
    public String getServer() {
        return m_host;
    }

    // Getter for the port where Vertica is listening for connections
    public int getPort() {
        return m_port;
    }

    // Getter for standard conforming strings
    public boolean useStandardConformingStrings() {
        return m_useStandardConformingStrings;
    }

    // Setter for standard conforming strings
    public void setUseStandardConformingStrings(boolean newStrings) {
        LogUtilities.logInfo("Standard conforming strings " + (newStrings ? "enabled." : "disabled."), m_log);
        m_useStandardConformingStrings = newStrings;
    }

    // Setter for flag enabling routable query messages
    public void setEnableRoutableQueries(boolean enableRoutable) {
        LogUtilities.logInfo("Routable queries " + (enableRoutable ? "enabled." : "disabled."), m_log);
        m_enableRoutableQueries = enableRoutable;
    }

    // Setter for flag enabling simples queries only
    public void setSimpleQueriesOnly(boolean simpleQueriesOnly) {
        m_simpleQueriesOnly = simpleQueriesOnly;
    }

    // Setter for FailOnMultiNodePlans
    public void setFailOnMultinodePlans(boolean isFailOnMultinodePlansEnabled) {
        LogUtilities.logInfo("FailOnMultiNodePlans " + (isFailOnMultinodePlansEnabled ? "enabled." : "disabled."), m_log);
        m_failOnMultinodePlans = isFailOnMultinodePlansEnabled;
    }

    // Setter for Max Pooled Connections
    public void setMaxPooledConnections(int maxPooledConnections) {
        if (maxPooledConnections < 0) {
            maxPooledConnections = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS;
        } else if (maxPooledConnections == 0) {
            maxPooledConnections = Integer.MAX_VALUE;
        }

        LogUtilities.logInfo("MaxPooledConnections set to " + maxPooledConnections, m_log);
        m_maxPooledConnections = maxPooledConnections;
    }

    // Setter for Max Pooled Connections Per Node
    public void setMaxPooledConnectionsPerNode(int maxPooledConnectionsPerNode) {
        if (maxPooledConnectionsPerNode < 0) {
            maxPooledConnectionsPerNode = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE;
        } else if (maxPooledConnectionsPerNode == 0) {
            maxPooledConnectionsPerNode = Integer.MAX_VALUE;
        }

        LogUtilities.logInfo("MaxPooledConnectionsPerNode set to " + maxPooledConnectionsPerNode, m_log);
        m_maxPooledConnectionsPerNode = maxPooledConnectionsPerNode;
    }

    // Setter for Max Pooled Connection Uses
    public void setMaxPooledConnectionUses(int maxPooledConnectionUses) {
        if (maxPooledConnectionUses < 0) {
            maxPooledConnectionUses = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES;
        } else if (maxPooledConnectionUses == 0) {
            maxPooledConnectionUses = Integer.MAX_VALUE;
        }

        LogUtilities.logInfo("MaxPooledConnectionUses set to " + maxPooledConnectionUses, m_log);
        m_maxPooledConnectionUses = maxPooledConnectionUses;
    }

    // Setter for the connection pool's node down wait time
    public void setNodeDownWaitTime(int nodeDownWaitTime) {
        if (nodeDownWaitTime < 0) {
            nodeDownWaitTime = VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME;
        } else if (nodeDownWaitTime == 0) {
            nodeDownWaitTime = Integer.MAX_VALUE;
        }

        LogUtilities.logInfo("NodeDownWaitTime set to " + nodeDownWaitTime, m_log);
        m_nodeDownWaitTime = nodeDownWaitTime;
    }

    // Setter for the metadata cache's lifetime
    public void setMetadataCacheLifetime(int newMetadataCacheLifetime) {
        if (newMetadataCacheLifetime < 0) {
            newMetadataCacheLifetime = VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME;
        }

        LogUtilities.logInfo("MetadataCacheLifeTime set to " + newMetadataCacheLifetime, m_log);
        m_metadataCacheLifetime = newMetadataCacheLifetime;
    }

    // Setter for the preferred address family
    public void setPreferredAddressFamily(VConnectionPropertyValue.AddressFamilyPreference newPrefer) {
        m_preferredAddressFamily = newPrefer;
        LogUtilities.logInfo("PreferredAddressFamily set to " + newPrefer, m_log);
    }

    public VConnectionPropertyValue.AddressFamilyPreference getPreferredAddressFamily() {
        return m_preferredAddressFamily;
    }

    // Setter for MARS
    public void setMarsEnabled(boolean newMars) {
        if (m_marsEnabled != newMars) {
            if (newMars && (!Features.isSupported(Features.Feature.MARS, this.getEffectiveProtocolVersion()))) {
                LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", m_log);
                return;
            }
            m_marsEnabled = newMars;
            LogUtilities.logInfo("Mars set to " + (newMars ? "on" : "off"), m_log);
        } else {
            LogUtilities.logInfo("Mars unchanged: it is already " + (newMars ? "on" : "off"), m_log);
        }
    }

    public void setServerMarsEnabled(boolean newMars) throws ErrorException {
        if (newMars != m_marsEnabled) {
            if (newMars && (!Features.isSupported(Features.Feature.MARS, this.getEffectiveProtocolVersion()))) {
                LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", m_log);
                throw new FeatureNotSupportedClientException("0A", "Server does not support multiple active result sets", 0);
            }

            m_simpleQueryExecutor.execute("set mars to " + (newMars ? "on" : "off"));
            m_marsEnabled = newMars;
            LogUtilities.logInfo("Mars session parameter changed to " + (newMars ? "on" : "off"), m_log);
        }
    }

    public boolean getMarsEnabled() {
        return m_marsEnabled;
    }

    public boolean getEnableRoutableQueries() {
        return m_enableRoutableQueries;
    }

    public boolean getSimpleQueriesOnly() {
        return m_simpleQueriesOnly;
    }

    public boolean getFailOnMultiNodePlans() {
        return m_failOnMultinodePlans;
    }

    public int getMaxPooledConnections() {
        return m_maxPooledConnections;
    }

    public int getMaxPooledConnectionsPerNode() {
        return m_maxPooledConnectionsPerNode;
    }

    public int getMaxPooledConnectionUses() {
        return m_maxPooledConnectionUses;
    }

    public int getNodeDownWaitTime() {
        return m_nodeDownWaitTime;
    }

    public int getMetadataCacheLifetime() {
        return m_metadataCacheLifetime;
    }

    public String getCatalogName() {
        // Return the quoted database name if 3-part naming is enabled, otherwise "NULL"
        return m_useThreePartNaming ? "'" + m_dbname + "'" : "NULL";
    }

    public boolean getUseThreePartNaming() {
        return m_useThreePartNaming;
    }

    public void setUseThreePartNaming(boolean newUse) throws ClientErrorException {
        LogUtilities.logInfo("Three part naming " + (newUse ? "enabled." : "disabled."), m_log);
        m_useThreePartNaming = newUse;

        // Set the catalog properties according to 3-part naming
        try {
            if (newUse) {
                setProperty(9, new Variant(0, "Y"));
                setProperty(22, new Variant(0, m_dbname));
            } else {
                setProperty(9, new Variant(0, "N"));
                setProperty(22, new Variant(0, null));
            }
        } catch (Exception e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    // Setter for host
    public void setHost(String host) {
        m_host = host;
    }

    // Setter for port
    public void setPort(int port) {
        m_port = port;
    }

    // Setter/Getter for backupservernode
    public void setBackupServerNode(String newNode) {
        LogUtilities.logInfo("Backup server node set to " + newNode, m_log);
        m_backupServerNode = newNode;

        // Transform the comma separated backup hosts to a string array
        if (m_backupServerNode.equals("")) {
            m_backupNodes = new String[0];
        } else {
            m_backupNodes = m_backupServerNode.split(",");
        }
    }

    public String getBackupServerNode() {
        return m_backupServerNode;
    }

    public String[] getBackupNodes() {
        return m_backupNodes;
    }

    // Setter for connectionLoadBalance
    public void setConnectionLoadBalance(boolean newConnLB) {
        LogUtilities.logInfo("Connection load balancing " + (newConnLB ? "enabled." : "disabled."), m_log);
        m_connectionLoadBalance = newConnLB;
    }

    public boolean getConnectionLoadBalance() {
        return m_connectionLoadBalance;
    }

    // Setter/Getter for jaasConfigName
    public void setJAASConfigName(String newConfigName) {
        LogUtilities.logInfo("JAAS config name set to " + newConfigName, m_log);
        m_jaasConfigName = newConfigName;
    }

    public String getJAASConfigName() {
        return m_jaasConfigName;
    }

    // Setter/Getter for kerberosUsesDefaultValues
    public void setKerberosUsesDefaultValues(boolean newDefaultValuePreference) {
        m_kerberosUsesDefaultValues = newDefaultValuePreference;
    }

    public boolean getKerberosUsesDefaultValues() {
        return m_kerberosUsesDefaultValues;
    }

    // Setter/Getter for kerberosServiceName
    public void setKerberosServiceName(String newKerberosService) {
        LogUtilities.logInfo("Kerberos service set to " + newKerberosService, m_log);
        m_kerberosServiceName = newKerberosService;
    }

    public String getKerberosServiceName() {
        return m_kerberosServiceName;
    }

    // Setter/Getter for kerberosHostName
    public void setKerberosHostName(String newKerberosHost) {
        LogUtilities.logInfo("Kerberos host set to " + newKerberosHost, m_log);
        m_kerberosHostName = newKerberosHost;
    }

    public String getKerberosHostName() {
        return m_kerberosHostName;
    }


    // Setter/Getter for oauthAccessToken
    public void setOAuthAccessToken(String newOAuthAccessToken) {
        m_oauthAccessToken = newOAuthAccessToken;
    }

    public String getOAuthAccessToken() {
        return m_oauthAccessToken;
    }

    // Setter/Getter for oauthRefreshToken
    public void setOAuthRefreshToken(String newOAuthRefreshToken) {
        m_oauthRefreshToken = newOAuthRefreshToken;
    }

    public String getOAuthRefreshToken() {
        return m_oauthRefreshToken;
    }

    // Setter/Getter for m_oauthJsonConfig
    public void setOAuthJsonConfig(String newOAuthJsonConfig) {
        m_oauthJsonConfig = newOAuthJsonConfig;
    }

    public String getOAuthJsonConfig() {
        return m_oauthJsonConfig;
    }

    // Setter/Getter for oauthTokenUrl
    public void setLegacyOAuthTokenUrl(String newOAuthTokenUrl) {
        m_oauthTokenUrl = newOAuthTokenUrl;
    }

    public String getLegacyOAuthTokenUrl() {
        return m_oauthTokenUrl;
    }

    // Setter/Getter for oauthClientId
    public void setLegacyOAuthClientId(String newOAuthClientId) {
        m_oauthClientId = newOAuthClientId;
    }

    public String getLegacyOAuthClientId() {
        return m_oauthClientId;
    }

    // Setter/Getter for oauthClientSecret
    public void setLegacyOAuthClientSecret(String newOAuthClientsecret) {
        m_oauthClientSecret = newOAuthClientsecret;
    }

    public String getLegacyOAuthClientSecret() {
        return m_oauthClientSecret;
    }

    // Setter/Getter for oauthDiscoveryUrl
    public void setLegacyOAuthDiscoveryUrl(String newOAuthDiscoveryUrl) {
        m_oauthDiscoveryUrl = newOAuthDiscoveryUrl;
    }

    public String getLegacyOAuthDiscoveryUrl() {
        return m_oauthDiscoveryUrl;
    }

    // Setter/Getter for oauthScope
    public void setLegacyOAuthScope(String newOAuthScope) {
        m_oauthScope = newOAuthScope;
    }

    public String getLegacyOAuthScope() {
        return m_oauthScope;
    }

    // Setter for streamingBatchInsert
    public void setStreamingBatchInsert(boolean streamingBatchInsert) throws ClientErrorException {
        LogUtilities.logInfo("Streaming batch inserts " + (streamingBatchInsert ? "enabled." : "disabled."), m_log);
        m_streamingBatchInsert = streamingBatchInsert;
        String streamingBatchInsertValue = m_streamingBatchInsert ? "Y" : "N";

        try {
            setProperty(1006, new Variant(0, streamingBatchInsertValue));
        } catch (Exception e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    // Getter for streamingBatchInsert
    public boolean getStreamingBatchInsert() {
        return m_streamingBatchInsert;
    }

    // Setter for requestComplexTypes
    public void setRequestComplexTypes(boolean requestComplex) throws ClientErrorException {
        LogUtilities.logInfo("Requesting Complex Type Meta Data is " + (requestComplex ? "enabled." : "disabled."), m_log);
        this.m_requestComplexTypes = requestComplex;
    }

    public boolean getRequestComplexTypes() {
        return this.m_requestComplexTypes;
    }

    // Setter for disableCopyLocal
    public void setDisableCopyLocal(boolean disableCopyLocal) {
        LogUtilities.logInfo("COPY LOCAL is " + (disableCopyLocal ? "disabled." : "enabled."), m_log);
        m_disableCopyLocal = disableCopyLocal;
    }

    // Getter for disableCopyLocal
    public boolean getDisableCopyLocal() {
        return m_disableCopyLocal;
    }

    // Setter for binaryTransfer
    public void setBinaryTransfer(boolean binaryTransfer) {
        LogUtilities.logInfo("Binary transfer is " + (binaryTransfer ? "enabled." : "disabled."), m_log);
        m_binaryTransfer = binaryTransfer;
    }

    // Getter for binaryTransfer
    public boolean getBinaryTransfer() {
        return m_binaryTransfer;
    }

    // Setter for network buffer size
    public void setNetworkBufferSize(int size) {
        m_networkBufferSize = size > 0 ? size : VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE;

        if (m_networkBufferSize != VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE) {
            LogUtilities.logInfo("NetworkBufferSize set to " + size, m_log);
        }
    }

    // Only sets the member; it does not alter the protocol stream
    private void setNetworkTimeoutMember(int newTimeout) throws IOException {
        m_networkTimeout = ((newTimeout >= 0) ? newTimeout : 0);

        if (newTimeout < 0) {
            LogUtilities.logWarning("User specified illegal network timeout value: " + newTimeout, m_log);
        }

        LogUtilities.logInfo("NetworkTimeout set to " + m_networkTimeout, m_log);
    }

    public void setNetworkTimeout(int newNetworkTimeout) throws IOException {
        // Sets the local member, then applies it to the protocol stream,
        // which must already exist.
        setNetworkTimeoutMember(newNetworkTimeout);
        m_protocolStream.setNetworkTimeout(m_networkTimeout);
    }

    public int getNetworkTimeout() {
        return m_networkTimeout;
    }

    // Getter for network buffer size
    public int getNetworkBufferSize() {
        return m_networkBufferSize;
    }

    // Setters and getters for Connection Settings
    public void setConnSettings(String connSettingsSql) {
        if (!"".equals(connSettingsSql))
            LogUtilities.logInfo("ConnSettings set to " + connSettingsSql, m_log);

        m_connSettingsSql = connSettingsSql;
    }

    public String getConnSettings() {
        return m_connSettingsSql;
    }

    public void setTLSMode(TLSMode tlsMode) {
        LogUtilities.logInfo("TLSMode set to " + tlsMode.toString(), m_log);
        m_tlsMode = tlsMode;
    }

    // Whether the connection is read only; false if the property can't be read
    public boolean getReadOnly() {
        try {
            return this.getProperty(16).getLong() == 1;
        } catch (Exception e) {
            return false;                          // assume false
        }
    }

    public String getUser() {
        return m_user;
    }

    public void setSearchPath(String searchPath, boolean sendToServer) throws ErrorException {
        String query = searchPath.trim();
        if (query.equals(""))
            return;

        String[] schemas = query.split(",");
        StringBuilder sb = new StringBuilder(query.length() + schemas.length * 2 + 19);
        sb.append("set search_path to ");

        for (int i = 0; i < schemas.length; ++i) {
            // Remove any white space surrounding this schema, and add it to the SP
            // And then, quote the identifier
            sb.append(quoteIdentifier(schemas[i].trim()));

            // If this isn't the last schema, add a comma
            if (i < schemas.length - 1)
                sb.append(",");
        }

        if (sendToServer)
            m_simpleQueryExecutor.execute(sb.toString());
    }

    public String getSearchPath() throws ErrorException, IncorrectTypeException {
        VResultSet searchPathResultSet = m_simpleQueryExecutor.execute("show search_path");
        searchPathResultSet.moveToNextRow();

        DataWrapper wrapper = new DataWrapper();
        searchPathResultSet.getData(1, 0L, -1L, wrapper);
        return wrapper.getVarChar();
    }

    public boolean useStringBatchInserts() {
        return m_stringBatchInsert;
    }

    public void setStringBatchInsert(boolean stringBatchInsert) {
        m_stringBatchInsert = stringBatchInsert;
    }

    // Method used by connection pooling to check if a connection has been broken
    public boolean isClosed() {
        return !m_isConnected;
    }

    @Override
    public boolean isAlive() {
        try {
            m_connectionLock.lockInterruptibly();

            try {
                // If the connection is already closed, then return false.
                if (!this.isClosed()) {
                    // Check if the server is alive
                    try {
                        if (this.inLRS()) {
                            try {
                                m_currentOpenResult.tryFinishReadingResult();
                            } catch (ErrorException ee) {
                                handleError(false, ee);
                            }

                        } else if (m_currentCopyExecutor != null) {
                            // The server cannot be polled while data is being streamed to it
                            LogUtilities.logDebug("Connection isValid() check doesn't work during streaming process (Batch Insert or Copy Local)", m_log);

                        } else {
                            m_protocolStream.resetProtocolState("Connection isValid() check.", true);
                        }

                    } catch (ErrorException ee) {
                        // There was a communication error; treat the connection as closed
                        close();
                        LogUtilities.logInfo("Failed to communicate with server during isAlive(). Connection is probably closed.", m_log);
                    }
                }
                // Return the current state of the connection
                return !this.isClosed();
            } finally {
                this.unlock();
            }
        } catch (InterruptedException e) {
            // If this thread gets interrupted while waiting on the lock acquisition,
            // reset this thread's interrupted flag and return false
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public AddressList getAddressList() {
        return m_addressList;
    }

    @Override
    public void setClientInfoProperty(String name, String value) throws ClientInfoException {
        LogUtilities.logFunctionEntrance(m_log);
        if (name.equals(CLIENT_INFO_PROPERTY_APPLICATION_NAME)) {
            setApplicationNameClientInfoProperty(value);
        } else if (name.equals(CLIENT_INFO_PROPERTY_CLIENT_USER)) {
            setUserClientInfoProperty(value);
        } else {
            setLocalClientInfoProperty(name, value);
        }
    }

    private void setApplicationNameClientInfoProperty(String value) throws ClientInfoException {
        try {
            if (value == null) {
                m_simpleQueryExecutor.execute("select set_client_label('')");
                LogUtilities.logInfo("Client label is set to (null)", m_log);
            } else {
                m_simpleQueryExecutor.execute("select set_client_label(" + quoteLiteral(value) + ")");
                LogUtilities.logInfo("Client label is set to " + (value.length() > MAX_LABEL_LENGTH ? value.substring(0, MAX_LABEL_LENGTH) : value), m_log);
            }
        } catch (ErrorException e) {
            LogUtilities.logError(e, m_log);
            Map<String, FailedPropertiesReason> failureDetails = new HashMap<String, FailedPropertiesReason>();
            failureDetails.put(CLIENT_INFO_PROPERTY_APPLICATION_NAME, FailedPropertiesReason.UNKNOWN);
            throw new ClientInfoException(e.getDiagState(), 100024, CLIENT_INFO_PROPERTY_APPLICATION_NAME, failureDetails);
        }
    }

    private void setUserClientInfoProperty(String value) throws ClientInfoException {
        ClientInfoData data = m_clientInfoProperties.get(CLIENT_INFO_PROPERTY_CLIENT_USER);

        // If the value is too big, just truncate it.
        if (data != null && value != null && value.length() > data.getMaxLength()) {
            super.setClientInfoProperty(CLIENT_INFO_PROPERTY_CLIENT_USER, value.substring(0, data.getMaxLength()));
        } else {
            super.setClientInfoProperty(CLIENT_INFO_PROPERTY_CLIENT_USER, value);
        }
    }

    public void setLocalClientInfoProperty(String name, String value) throws ClientInfoException {
        super.setClientInfoProperty(name, value);
    }

    public int getFixedProtocolVersion() {
        return this.m_fixedProtocolVersion;
    }

    public void setFixedProtocolVersion(String newValue) {
        this.m_fixedProtocolVersion = ProtocolUtils.protocolStrToInt(newValue);
    }

    public int getEffectiveProtocolVersion() {
        return this.m_effectiveProtocolVersion;
    }

    public void setEffectiveProtocolVersion(String newVersion) {
        this.m_effectiveProtocolVersion = ProtocolUtils.protocolStrToInt(newVersion);

        // If we were trying to set MARS but the server doesn't support it, disable MARS.
        if (this.m_marsEnabled) {
            if (!(Features.isSupported(Features.Feature.MARS, this.m_effectiveProtocolVersion))) {
                this.m_marsEnabled = false;
                LogUtilities.logWarning("Multiple active result sets are disabled; feature is not supported by server", m_log);
            }
        }

        // If we requested Complex Types and the Server does not support it - disable it and complain
        if ((this.m_requestComplexTypes) && (!Features.isSupported(Features.Feature.ComplexTypes, this.m_effectiveProtocolVersion))) {
            this.m_requestComplexTypes = false;
            LogUtilities.logWarning("Complex Type support is disabled; feature is not supported by server", m_log);
        }
    }

    @Override
    protected void doReset() throws ErrorException {

    }

}
