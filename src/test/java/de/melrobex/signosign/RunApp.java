/*
 * Runs the single JUnit test method AppHost.launch through JUnitCore, prints each failure's stack
 * trace to standard error and exits with status 0 on success or 1 on any failure.
 */
package de.melrobex.signosign;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The app's start as a program: runs AppHost under Robolectric; exits, since Robolectric leaves threads behind. */
public final class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "launch"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
