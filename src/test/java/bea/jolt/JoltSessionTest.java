/*
 * Tests the Jolt client classes against one stub application server, started from stubs/appserver
 * before all tests and closed after them. Each test builds session attributes with attributes(),
 * which points APPADDRESS at the server's port and sets RECVTIMEOUT to 10. It then opens a
 * session, works through services or the repository, and ends the session. One test starts its own
 * server to cut the connection mid-session, and one captures standard output.
 */
package bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appserver.AppServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JoltSessionTest {

    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed, so attributes() reads the port actually used back from getPort instead
        // of assuming one.
        server = new AppServer(0, Paths.get("stubs/appserver")).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static JoltSessionAttributes attributes() {
        return attributes(server);
    }

    /**
     * Takes the server as a parameter so a test can aim a session at a server it closes itself.
     */
    private static JoltSessionAttributes attributes(AppServer server) {
        JoltSessionAttributes attr = new JoltSessionAttributes();
        attr.setString("APPADDRESS", "//127.0.0.1:" + server.getPort());
        attr.setInt("RECVTIMEOUT", 10);
        return attr;
    }

    @Test
    public void sessionCallsAServiceAndEnds() {
        JoltSession session = new JoltSession(attributes(), "PS", "JavaClient", "PS", null);
        assertTrue(session.isAlive());
        JoltRemoteService svc = new JoltRemoteService("TOUPPER", session);
        svc.setString("TEXT", "hello");
        svc.call(null);
        assertEquals("HELLO", svc.getStringDef("RESULT", null));
        session.endSession();
        assertFalse(session.isAlive());
    }

    @Test
    public void repositoryLooksUpDefinitions() {
        JoltSession session = new JoltSession(attributes(), "JPOOL_1", "JavaClient", null, "PS");
        JoltRepository rep = session.getRepository();
        JoltDefinition def = rep.getDefinition("SVC", "TOUPPER");
        assertEquals("TOUPPER", def.getName());
        assertEquals(1, def.getVersion());
        // An unknown definition gives null, whereas constructing a JoltRemoteService for an
        // unknown name throws ServiceException with errno 6.
        assertNull(rep.getDefinition("SVC", "NOSUCH"));

        JoltRemoteService all = new JoltRemoteService(".GETALL", session);
        all.setString("PATTERN", "SVC/[.A-Z]*$");
        all.call(null);
        // The stub holds two keys matching the pattern (letters and dots after SVC/ up to the
        // end); the occurrence at index 1 is TOUPPER's.
        assertEquals(2, all.getOccurrenceCount("REPVALUE"));
        assertTrue(all.getStringItemDef("REPVALUE", 1, null).startsWith("SVC/TOUPPER:"));
        session.endSession();
    }

    @Test
    public void adminSessionLogsOn() {
        JoltAdmSession session = new JoltAdmSession(attributes(), "PS", "PS", null, "admin");
        assertTrue(session.isAlive());
        session.endSession();
    }

    @Test
    public void refusedLogonAndUnknownServiceThrow() {
        try {
            // Only the fourth argument differs from the logon that succeeds below; the refusal
            // comes as SessionException errno 8.
            new JoltSession(attributes(), "PS", "JavaClient", "wrong", null);
            fail();
        } catch (SessionException e) {
            assertEquals(8, e.getErrno());
        }
        JoltSession session = new JoltSession(attributes(), "PS", "JavaClient", "PS", null);
        try {
            new JoltRemoteService("NOSUCH", session);
            fail();
        } catch (ServiceException e) {
            assertEquals(6, e.getErrno());
        }
        session.endSession();
    }

    @Test
    public void lostConnectionGivesARetryableServiceError() throws Exception {
        AppServer other = new AppServer(0, Paths.get("stubs/appserver")).start();
        JoltSession session = new JoltSession(attributes(other), "PS", "JavaClient", "PS", null);
        // Creating a service while the server runs proves the session works. After close, building
        // another service still succeeds and only the call fails.
        new JoltRemoteService("TOUPPER", session);
        other.close();
        JoltRemoteService svc = new JoltRemoteService("TOUPPER", session);
        svc.setString("TEXT", "x");
        try {
            svc.call(null);
            fail();
        } catch (ServiceException e) {
            // The ServiceException with errno 100 carries the network SessionException in its
            // text, and the session then reports itself no longer alive.
            assertEquals(100, e.getErrno());
            assertTrue(e.toString().contains("bea.jolt.SessionException: Network Error"));
        }
        assertFalse(session.isAlive());
    }

    @Test
    public void getJoltVersionPrintsTheClientVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            GetJoltVersion.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps a failing main from leaving later tests
            // writing into the buffer.
            System.setOut(out);
        }
        assertEquals("Jolt client, protocol version 15", buf.toString().trim());
    }
}
