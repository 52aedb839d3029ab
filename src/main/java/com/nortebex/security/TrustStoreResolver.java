package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;

// A key store of trusted certificates; the JVM's javax.net.ssl.trustStore when none is given
public class TrustStoreResolver extends KeyStoreResolver {

    public TrustStoreResolver(DSILogger log) {
        super(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"), log);
    }

    public TrustStoreResolver(String path, String password, DSILogger log) {
        super(path, password, log);
    }
}
