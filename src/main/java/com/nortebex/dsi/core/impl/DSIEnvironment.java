package com.nortebex.dsi.core.impl;

import com.nortebex.support.exceptions.ErrorException;

// Creates the connections of one driver environment
public abstract class DSIEnvironment {
    public abstract DSIConnection createConnection() throws ErrorException;
}
