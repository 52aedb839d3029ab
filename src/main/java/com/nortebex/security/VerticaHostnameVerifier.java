/*
 * Decides whether a TLS peer's certificate names the host. verify takes the peer's first
 * certificate, gets its names from getNames and accepts when matches holds for any of them, with
 * both sides in lower case. getNames falls back to the subject's CN values only when the
 * certificate has no DNS or IP alternative name. A failure to read the peer or parse the names
 * gives false.
 */
package com.nortebex.security;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

// Matches the host name against the server certificate's DNS and IP names, or its common name when it has none
public class VerticaHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            // The peer's own certificate comes first in the chain; the issuers further along are
            // not consulted.
            X509Certificate cert = (X509Certificate) chain[0];
            for (String name : getNames(cert)) {
                if (matches(hostname.toLowerCase(), name.toLowerCase())) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException e) {
            return false;
        }
        return false;
    }

    private static List<String> getNames(X509Certificate cert) throws CertificateParsingException, InvalidNameException {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> alternatives = cert.getSubjectAlternativeNames();
        if (alternatives != null) {
            for (List<?> alternative : alternatives) {
                int type = (Integer) alternative.get(0);
                if (type == 2 || type == 7) { // DNS name or IP address
                    names.add((String) alternative.get(1));
                }
            }
        }
        if (names.isEmpty()) {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    names.add(rdn.getValue().toString());
                }
            }
        }
        return names;
    }

    // A leading "*." matches exactly one label
    private static boolean matches(String host, String name) {
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            // For "*.example.com", host "db.example.com" has dot 2 and suffix ".example.com", so
            // it matches; "a.db.example.com" and "example.com" fail, and dot > 0 rejects a host
            // with no dot or a leading one.
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return host.equals(name);
    }
}
