package com.nortebex.deserializer;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.util.HashMap;

// Decodes one column value from the wire into a DataWrapper; returns true when more of the value remains
public interface Deserializer {
    /**
     * dataOffset and length pick a slice of bytes. The tests pass 0 and -1 to read the whole
     * array, and the session carries settings such as sessiontimezone.
     */
    boolean deserialize(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object> session) throws Exception;
}
