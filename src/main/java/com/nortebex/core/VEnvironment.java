/*
 * Creates connections: each createConnection call builds a new VConnection bound to this
 * environment.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSIEnvironment;
import com.nortebex.support.exceptions.ErrorException;

public class VEnvironment extends DSIEnvironment {

    @Override
    public VConnection createConnection() throws ErrorException {
        return new VConnection(this);
    }
}
