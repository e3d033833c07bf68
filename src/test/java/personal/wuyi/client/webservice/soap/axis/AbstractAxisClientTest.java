/*
 * Starts Axis's SimpleAxisServer on a free loopback port and calls its CalculatorService through
 * AbstractAxisClient, checking both the returned values and the fault for an unknown operation.
 */
package personal.wuyi.client.webservice.soap.axis;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.AxisFault;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls the stand-in service of stubs/soap, hosted by Axis's own SimpleAxisServer.
 */
public class AbstractAxisClientTest {
    private SimpleAxisServer server = new SimpleAxisServer();
    private AbstractAxisClient client;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a port; the client's endpoint URL reads the bound port
        // back.
        server.setServerSocket(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        server.start(true);
        client = new AbstractAxisClient("http://localhost:" + server.getServerSocket().getLocalPort()
                + "/axis/services/CalculatorService", "urn:calculator");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void invokeCallReturnsTheResult() throws Exception {
        // Results come back as plain Java objects: an Integer equal to 5 for add, and the joined
        // String for join.
        assertEquals(5, client.invokeCall("add", new Object[] { 2, 3 }));
        assertEquals("foobar", client.invokeCall("join", new Object[] { "foo", "bar" }));
    }

    @Test(expected = AxisFault.class)
    public void unknownOperationFails() throws Exception {
        // The service defines no subtract operation, so the call must surface as an AxisFault.
        client.invokeCall("subtract", new Object[] { 2, 3 });
    }
}
