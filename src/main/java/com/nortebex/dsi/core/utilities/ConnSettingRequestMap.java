package com.nortebex.dsi.core.utilities;

import java.util.HashMap;

// The connection settings the caller asks for, by lower-case key
public class ConnSettingRequestMap extends HashMap<String, Variant> {
}
