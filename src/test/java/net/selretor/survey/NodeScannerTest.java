/*
 * Checks NodeScanner against local HTTPS nodes started through node(), whose certificates the
 * default HTTPS socket factory is set to trust. A probe must return the node's ip, mode and
 * hostname, or null for a wrong certificate name, a node that is not ok, or an address with no
 * listener. The sweep reads the Wi-Fi DHCP address and mask that onLoopback() sets.
 */
package net.selretor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class NodeScannerTest extends SurveyTest {

    @Test
    public void probeGivesTheFieldNodesIpModeAndHostname() throws Exception {
        node("127.0.0.2", "field", NodeScanner.SURVEY_HOST, true);
        NodeScanner.Node n = NodeScanner.probe("127.0.0.2", 2000);
        assertEquals("127.0.0.2", n.ip);
        assertEquals("field", n.mode);
        assertEquals("node-127.0.0.2", n.hostname);
    }

    @Test
    public void probeRefusesAnotherCertificateANodeNotOkAndAnAddressWhereNothingListens() throws Exception {
        // The certificate is trusted but issued to another name, so trust alone must not be enough
        // for probe.
        node("127.0.0.2", "field", "other.example", true);
        node("127.0.0.3", "field", NodeScanner.SURVEY_HOST, false);
        assertNull(NodeScanner.probe("127.0.0.2", 2000));
        assertNull(NodeScanner.probe("127.0.0.3", 2000));
        assertNull(NodeScanner.probe("127.0.0.4", 2000));
    }

    @Test
    public void scanSweepsTheSubnetButNotTheTabletsOwnAddress() throws Exception {
        onLoopback();
        node("127.0.0.1", "field", NodeScanner.SURVEY_HOST, true);
        node("127.0.0.2", "hub", NodeScanner.SURVEY_HOST, true);
        List<NodeScanner.Node> found = NodeScanner.scan(app);
        assertEquals(1, found.size());
        assertEquals("Hub at 127.0.0.2", found.get(0).label());
    }

    @Test
    public void scanWithoutADhcpAddressFindsNothing() {
        assertTrue(NodeScanner.scan(app).isEmpty());
    }
}
