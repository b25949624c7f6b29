/*
 * Captures System.out as a JUnit rule so tests can search the lines printed for each message sent
 * to Unity. Rules wrap @Before methods, so output from setup is captured too, and after() restores
 * the previous stream.
 */
package com.alsavio.snackworld.aos;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Catches what the Unity stand-in prints for each UnitySendMessage during a test. */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on so each println lands in the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public String text() {
        return out.toString();
    }

    public boolean received(String gameObject, String method, String message) {
        // The trailing newline makes the message match only as a whole, so "1003@1" would not
        // match a line ending in "1003@10".
        return text().contains("Unity receives " + gameObject + "." + method + "(" + message + ")\n");
    }
}
