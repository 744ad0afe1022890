package com.lorroren;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric (README):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lorroren.BootMain
 *     -Drobolectric.usePreinstrumentedJars=false
 */
public class BootMain {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(BootDemo.class);
		for (Failure f : r.getFailures()) {
			System.out.println("FAILURE: " + f.getTrace());
		}
		System.out.println("BootMain: ok=" + r.wasSuccessful());
		// Robolectric leaves a non-daemon main thread behind; exec:java would wait for it forever.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
