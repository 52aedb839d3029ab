package com.nortebex.core;

// A statement of a connection; the connection cancels it through its protocol stream
public class VStatement {

    /**
     * The constructor keeps nothing from the connection it is given.
     */
    public VStatement(VConnection connection) {
    }
}
