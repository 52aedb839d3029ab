/*
 * Gathers the connection, metadata source id, column-tag transform map, class name, method name
 * and pause flag given to the constructor into final fields, set once.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;

import java.util.Map;

// A catalog metadata source handed to the loading layer
public class VMetadataSource {

    private final VConnection m_connection;
    private final MetadataSourceID m_metadataSourceID;
    /**
     * Maps metadata column tags to strings; the map passed in is stored itself, not copied.
     */
    private final Map<MetadataSourceColumnTag, String> m_transformMap;
    private final String m_metaClassName;
    private final String m_metaMethodName;
    private final boolean m_addPause;

    public VMetadataSource(VConnection connection, MetadataSourceID metadataSourceID, Map<MetadataSourceColumnTag, String> transformMap,
                           String metaClassName, String metaMethodName, boolean addPause) {
        m_connection = connection;
        m_metadataSourceID = metadataSourceID;
        m_transformMap = transformMap;
        m_metaClassName = metaClassName;
        m_metaMethodName = metaMethodName;
        m_addPause = addPause;
    }
}
