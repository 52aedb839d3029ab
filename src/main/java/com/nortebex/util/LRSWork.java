package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

// Work that waits until a streaming result has been read
public interface LRSWork {
    void execute() throws ErrorException;
}
