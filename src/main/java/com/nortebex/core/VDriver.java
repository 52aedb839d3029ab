package com.nortebex.core;

import com.nortebex.support.exceptions.ExceptionBuilder;

// The driver's start: the loading layer creates it, and it creates the environment
public class VDriver {

    public static final String DRIVER_VERSION = "1.0.0";
    public static final String SERVER_PRODUCT_NAME = "Vertica Database";
    public static final ExceptionBuilder s_vExceptionBuilder = new ExceptionBuilder();

    public VEnvironment createEnvironment() {
        return new VEnvironment();
    }
}
