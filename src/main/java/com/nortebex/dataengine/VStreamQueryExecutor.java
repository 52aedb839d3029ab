package com.nortebex.dataengine;

// A streaming batch insert that the caller runs on the connection
public interface VStreamQueryExecutor extends VQueryExecutor {
    boolean getIsPreparedExecuteBatch();

    int getBatchCount();
}
