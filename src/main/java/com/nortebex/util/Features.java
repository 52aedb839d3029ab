/*
 * Maps each feature to its lowest protocol version, packed by protocolStrToInt. isSupported is a
 * plain numeric comparison, so ComplexTypes (3.12) holds at 3.14 but not at 3.6.
 */
package com.nortebex.util;

public final class Features {

    public enum Feature {
        MARS("3.6"),
        ComplexTypes("3.12");

        private final int m_minProtocolVersion;

        Feature(String minProtocolVersion) {
            m_minProtocolVersion = ProtocolUtils.protocolStrToInt(minProtocolVersion);
        }
    }

    public static boolean isSupported(Feature feature, int protocolVersion) {
        return protocolVersion >= feature.m_minProtocolVersion;
    }
}
