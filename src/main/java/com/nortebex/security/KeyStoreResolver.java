package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

// Loads a key store from its path and password, or from the JVM's javax.net.ssl properties when none is given
public class KeyStoreResolver {

    public String path;
    public String password;
    private final DSILogger m_log;

    public KeyStoreResolver(DSILogger log) {
        this(System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.keyStorePassword"), log);
    }

    public KeyStoreResolver(String path, String password, DSILogger log) {
        this.path = path;
        this.password = password;
        m_log = log;
    }

    // Null when there is no store to load
    public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        LogUtilities.logDebug("Loading key store " + path, m_log);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, getPasswordChars());
        }
        return store;
    }

    public char[] getPasswordChars() {
        return password == null ? new char[0] : password.toCharArray();
    }
}
