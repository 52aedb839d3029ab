package com.nortebex.dataengine;

import com.nortebex.support.exceptions.ErrorException;

// A copy that the caller runs on the connection; the connection ends it on rollback
public interface VQueryExecutor {
    void endCopy() throws ErrorException;
}
