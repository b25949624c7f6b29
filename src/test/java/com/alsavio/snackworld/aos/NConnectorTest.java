/*
 * Checks the static Unity bridge in NConnector. The one-way call sends nothing. The returning call
 * gives back its text and also sends it to the object path set beforehand. The address lookup
 * returns the first address or an empty string.
 */
package com.alsavio.snackworld.aos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NConnectorTest {
    @Rule public UnityMessages unity = new UnityMessages();

    @Test
    public void bridgeReturnsTheTextAndSendsItBackToTheGivenObject() {
        NConnector.SetUnityReceiveComponentPath("Canvas/Bridge");
        NConnector.ConnectTestStatic("one way");
        assertEquals("", unity.text());

        assertEquals("ping", NConnector.ConnectTestRStringStatic("ping"));
        assertTrue(unity.received("Canvas/Bridge", "ReceiveTest", "ping"));
    }

    @Test
    public void addressLookupGivesTheFirstAddressOrNothing() {
        assertEquals("127.0.0.1", NConnector.getIPAddress("localhost"));
        // Names under .invalid never resolve, so the failed lookup yields the empty string rather
        // than an exception.
        assertEquals("", NConnector.getIPAddress("no-such-host.invalid"));
    }
}
