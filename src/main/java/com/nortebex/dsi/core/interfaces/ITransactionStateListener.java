package com.nortebex.dsi.core.interfaces;

import com.nortebex.support.exceptions.ErrorException;

// Told when a transaction ends while autocommit is off
public interface ITransactionStateListener {
    void notifyCommit() throws ErrorException;

    void notifyRollback() throws ErrorException;
}
