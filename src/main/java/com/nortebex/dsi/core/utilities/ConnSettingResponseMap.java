/*
 * Holds connection settings by key in a TreeMap, so getKeysIterator walks the keys in ascending
 * string order, and setting a key again replaces its earlier setting.
 */
package com.nortebex.dsi.core.utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ConnSettingResponseMap {

    private final Map<String, ConnectionSetting> m_settings = new TreeMap<String, ConnectionSetting>();

    public void setProperty(String key, ConnectionSetting setting) {
        m_settings.put(key, setting);
    }

    public ConnectionSetting getProperty(String key) {
        return m_settings.get(key);
    }

    public Iterator<String> getKeysIterator() {
        return m_settings.keySet().iterator();
    }
}
