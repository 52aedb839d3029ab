package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;

// A key store of trusted certificates; none when no path is given, and the JVM's trust store is used
public class TrustStoreResolver extends KeyStoreResolver {

    public TrustStoreResolver(DSILogger log) {
        super(null, null, log);
    }

    public TrustStoreResolver(String path, String password, DSILogger log) {
        super(path, password, log);
    }
}
