package com.nortebex.core;

import com.nortebex.support.LogUtilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

// The primary host and the backup nodes, resolved and filtered by the preferred address family.
// The current address stays until a connection to it fails.
public class AddressList {

    private final List<InetSocketAddress> m_addresses = new ArrayList<InetSocketAddress>();
    private int m_current;
    private boolean m_currentFailed;

    public AddressList(String host, int port, String[] backupNodes, VConnectionPropertyValue.AddressFamilyPreference family, VConnection conn) {
        add(host, port, family, conn);
        for (String node : backupNodes) {
            String[] hostPort = node.trim().split(":");
            add(hostPort[0].trim(), hostPort.length > 1 ? Integer.parseInt(hostPort[1].trim()) : port, family, conn);
        }
    }

    private void add(String host, int port, VConnectionPropertyValue.AddressFamilyPreference family, VConnection conn) {
        int before = m_addresses.size();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (family == VConnectionPropertyValue.AddressFamilyPreference.None
                        || (family == VConnectionPropertyValue.AddressFamilyPreference.IPv4) == (address instanceof Inet4Address)) {
                    m_addresses.add(new InetSocketAddress(address, port));
                }
            }
        } catch (UnknownHostException e) {
            LogUtilities.logWarning("Cannot resolve " + host + ": " + e.getMessage(), conn.getConnectionLog());
        }
        if (m_addresses.size() == before) {
            // Kept so that connecting to it fails with the reason
            m_addresses.add(InetSocketAddress.createUnresolved(host, port));
        }
    }

    // The address to connect to: the next one once the current one has failed
    public InetSocketAddress getAddress() {
        if (m_currentFailed && !isLastAddress()) {
            m_current++;
        }
        m_currentFailed = false;
        return m_addresses.get(m_current);
    }

    public void setCurrentFailed() {
        m_currentFailed = true;
    }

    public boolean isLastAddress() {
        return m_current == m_addresses.size() - 1;
    }
}
