/*
 * A base class that gives each test class its own test server for the duration of that class.
 */
package com.mi.vtalk;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that runs the app against the server stand-in: started before the class, stopped after it. */
public abstract class WithServer {

    /**
     * Runs once per class before any test, so all test methods in a class share one server and its
     * accounts.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }
}
