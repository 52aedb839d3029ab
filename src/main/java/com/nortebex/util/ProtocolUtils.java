package com.nortebex.util;

public final class ProtocolUtils {

    // "3.14" -> major in the high 16 bits, minor in the low 16 bits
    public static int protocolStrToInt(String version) {
        String[] parts = version.trim().split("\\.");
        return (Integer.parseInt(parts[0]) << 16) | Integer.parseInt(parts[1]);
    }

    public static String protocolIntToStr(int version) {
        return (version >>> 16) + "." + (version & 0xFFFF);
    }
}
