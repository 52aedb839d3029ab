/*
 * Abstract base for a driver connection: subclasses supply connect, close, statements,
 * transactions, savepoints and settings updates. The base keeps state shared by those
 * implementations: a map of numeric properties, a map of client info values, descriptors of the
 * allowed client info properties, a message source, a warning listener and at most one transaction
 * listener. Its helpers read connection settings, raising BadAuthException for a missing required
 * one, and record missing settings in a response map.
 */
package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.support.MessageSource;
import com.nortebex.support.WarningListener;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// The connection framework that the driver's connection builds on
public abstract class DSIConnection {

    /**
     * Maximum length recorded in the CLIENTUSER descriptor.
     */
    private static final int CLIENT_USER_MAX_LENGTH = 255;

    /**
     * The constructor adds the CLIENTUSER descriptor, so every connection starts with that entry;
     * the map is protected, so subclasses may add more.
     */
    protected Map<String, ClientInfoData> m_clientInfoProperties = new HashMap<String, ClientInfoData>();
    /**
     * Only one listener is held; each registration replaces the previous one.
     */
    protected ITransactionStateListener m_transactionListener;

    /**
     * Keyed by integer property id; getProperty fails for ids never set.
     */
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();
    /**
     * Holds client info values by name, apart from the descriptors in m_clientInfoProperties.
     */
    private final Map<String, String> m_clientInfo = new HashMap<String, String>();
    private final MessageSource m_messageSource = new MessageSource();
    private final WarningListener m_warningListener = new WarningListener();

    protected DSIConnection(DSIEnvironment environment) {
        m_clientInfoProperties.put("CLIENTUSER",
                new ClientInfoData("CLIENTUSER", CLIENT_USER_MAX_LENGTH, null, "The user of the client application."));
    }

    public abstract void connect(ConnSettingRequestMap connSettings) throws ErrorException;

    public abstract void close();

    public abstract void disconnect();

    public abstract Object createStatement() throws ErrorException;

    public abstract DSILogger getConnectionLog();

    public abstract ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connSettingRequests) throws ErrorException;

    public abstract void beginTransaction() throws ErrorException;

    public abstract void commit() throws ErrorException;

    public abstract void rollback() throws ErrorException;

    public abstract void rollback(String savepoint) throws ErrorException;

    public abstract void createSavepoint(String savepoint) throws ErrorException;

    public abstract void releaseSavepoint(String savepoint) throws ErrorException;

    public abstract boolean isAlive();

    protected abstract void doReset() throws ErrorException;

    public void registerTransactionStateListener(ITransactionStateListener listener) {
        m_transactionListener = listener;
    }

    /**
     * A missing key raises BadAuthException with the invalid-authorization state and code 101
     * instead of returning null.
     */
    public Variant getRequiredSetting(String key, ConnSettingRequestMap connSettings) throws BadAuthException {
        Variant value = connSettings.get(key);
        if (value == null) {
            throw new BadAuthException(DiagState.DIAG_INVALID_AUTH_SPEC, 101, "Missing required connection setting: " + key);
        }
        return value;
    }

    /**
     * Returns null when the key is absent; the caller chooses the default.
     */
    public Variant getOptionalSetting(String key, ConnSettingRequestMap connSettings) {
        return connSettings.get(key);
    }

    /**
     * Adds an entry only for a missing key, flagged as required by the true argument; keys already
     * present leave the responses unchanged.
     */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap requests, ConnSettingResponseMap responses) {
        if (!requests.containsKey(key)) {
            responses.setProperty(key, new ConnectionSetting(true));
        }
    }

    /**
     * Same as verifyRequiredSetting, but the entry for a missing key is flagged false, as
     * optional.
     */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap requests, ConnSettingResponseMap responses) {
        if (!requests.containsKey(key)) {
            responses.setProperty(key, new ConnectionSetting(false));
        }
    }

    /**
     * Stores the value under the id, replacing any earlier one.
     */
    public void setProperty(int key, Variant value) throws BadAttrValException, ErrorException {
        m_properties.put(key, value);
    }

    /**
     * A never-set id raises BadPropertyKeyException with code 101 rather than returning null.
     */
    public Variant getProperty(int key) throws BadPropertyKeyException {
        Variant value = m_properties.get(key);
        if (value == null) {
            throw new BadPropertyKeyException(DiagState.DIAG_GENERAL_ERROR, 101, "Unknown connection property " + key);
        }
        return value;
    }

    /**
     * Stores the value under the name given, replacing any earlier one.
     */
    public void setClientInfoProperty(String name, String value) throws ClientInfoException {
        m_clientInfo.put(name, value);
    }

    /**
     * Returns null for a name that was never set.
     */
    public String getClientInfoProperty(String name) {
        return m_clientInfo.get(name);
    }

    public MessageSource getMessageSource() {
        return m_messageSource;
    }

    public Locale getLocale() {
        // Read on each call, so a change to the JVM default locale shows in later calls.
        return Locale.getDefault();
    }

    public WarningListener getWarningListener() {
        return m_warningListener;
    }
}
