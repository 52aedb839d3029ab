package com.nortebex.deserializer;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.util.HashMap;

// Decodes a column value sent in binary (format 1) or text (format 0) form
public interface MultiFormatDeserializer {
    /**
     * Binary form, e.g. a timestamp as 8 big-endian bytes of microseconds counted from 2000-01-01.
     */
    boolean deserializeBinary(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object> session) throws Exception;

    /**
     * Text form, e.g. "0044-03-15 12:00:00+00 BC" for a timestamp with time zone.
     */
    boolean deserializeText(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object> session) throws Exception;
}
