/*
 * Drives the component-interface API over a live connection to an application server started once
 * from stubs/appserver. Each test opens its own session, loads USER_PROFILE and calls methods by
 * name through invokeMethod; Save stores changes, Cancel drops unsaved ones, and Get reloads from
 * the server. Collection counts and indices come back as Long values and return flags as Boolean,
 * so assertions compare with 1L and Boolean.TRUE.
 */
package psft.pt8.joa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The component-interface API against the application-server stand-in (stubs/appserver/component.txt). */
public class SessionTest {

    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer(0, Paths.get("stubs/appserver")).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static ISession connect(String user, String password) {
        // The connect result is ignored here; refusedSignIn checks a failing one.
        ISession session = API.createSession(false, 0);
        session.connect(1, "//127.0.0.1:" + server.getPort(), user, password, null);
        return session;
    }

    private static IObject component(ISession session) throws JOAException {
        return (IObject) session.getComponent("USER_PROFILE");
    }

    private static Object call(IObject o, String method, Object... args) throws JOAException {
        return o.invokeMethod(method, args);
    }

    /**
     * Count is a size and items are 0-based, so the newest message sits at Count - 1.
     */
    private static String lastMessage(ISession session) {
        IPSMessageCollection m = session.getPSMessages();
        return m.item(m.getCount() - 1).getText();
    }

    @Test
    public void getChangeSaveAndCancel() throws Exception {
        ISession session = connect("PS", "PS");
        IObject ci = component(session);
        ci.setProperty("UserID", "VP1");
        assertEquals(Boolean.TRUE, call(ci, "Get"));
        assertEquals("Vice President", ci.getProperty("UserDescription"));
        IObject roles = (IObject) ci.getProperty("Roles");
        assertEquals(1L, roles.getProperty("Count"));
        IObject role = (IObject) call(roles, "Item", 0L);
        assertEquals("Manager", role.getProperty("RoleName"));

        ci.setProperty("UserDescription", "VP one");
        role.setProperty("Dynamic", "N");
        // InsertItem(0L) is expected to add the row after row 0, so Auditor gets ItemNum 1 and
        // reloads at index 1.
        IObject added = (IObject) call(roles, "InsertItem", 0L);
        added.setProperty("RoleName", "Auditor");
        assertEquals("Auditor", added.getProperty("RoleName"));
        assertEquals(2L, roles.getProperty("Count"));
        assertEquals(1L, ((IObject) call(roles, "ItemByKeys", "Auditor")).getProperty("ItemNum"));
        assertEquals(Boolean.TRUE, call(ci, "Save"));

        // After Cancel the key is set again and Get reloads, proving the description and the
        // Dynamic change were saved.
        call(ci, "Cancel");
        ci.setProperty("UserID", "VP1");
        call(ci, "Get");
        assertEquals("VP one", ci.getProperty("UserDescription"));
        roles = (IObject) ci.getProperty("Roles");
        assertEquals("N", ((IObject) call(roles, "Item", 0L)).getProperty("Dynamic"));
        assertEquals("Auditor", ((IObject) call(roles, "Item", 1L)).getProperty("RoleName"));
        // Deleting row 0 and saving is expected to shift Auditor down to index 0.
        assertEquals(Boolean.TRUE, call(roles, "DeleteItem", 0L));
        call(ci, "Save");
        assertEquals(1L, roles.getProperty("Count"));
        assertEquals("Auditor", ((IObject) call(roles, "Item", 0L)).getProperty("RoleName"));

        ci.setProperty("EmailAddress", "dropped@example.com");
        // The email change is never saved, so after Cancel and Get the stored value comes back.
        call(ci, "Cancel");
        ci.setProperty("UserID", "VP1");
        call(ci, "Get");
        assertEquals("vp1@example.com", ci.getProperty("EmailAddress"));
    }

    @Test
    public void saveThatRemovesRowsLeavesNoStaleRows() throws Exception {
        IObject ci = component(connect("PS", "PS"));
        ci.setProperty("UserID", "PTWEBSERVER");
        call(ci, "Get");
        IObject roles = (IObject) ci.getProperty("Roles");
        ((IObject) call(roles, "Item", 0L)).setProperty("RoleName", "A");
        ((IObject) call(roles, "InsertItem", 0L)).setProperty("RoleName", "B");
        ((IObject) call(roles, "InsertItem", 1L)).setProperty("RoleName", "C");
        // Row 0 was renamed A, B inserted after it and C after B, so Save leaves three rows.
        call(ci, "Save");
        assertEquals(3L, roles.getProperty("Count"));
        call(roles, "DeleteItem", 0L);
        // Whether or not indices shift after the first delete, two rows go, so Count after Save
        // must be 1, with no deleted rows left over.
        call(roles, "DeleteItem", 1L);
        call(ci, "Save");
        assertEquals(1L, roles.getProperty("Count"));
    }

    @Test
    public void findAndCreate() throws Exception {
        ISession session = connect("PS", "PS");
        IObject ci = component(session);
        // Find with UserID P returns a collection of two matches, the second being PTWEBSERVER,
        // which Get can load directly.
        ci.setProperty("UserID", "P");
        IObject found = (IObject) call(ci, "Find");
        assertEquals(2L, found.getProperty("Count"));
        IObject second = (IObject) call(found, "Item", 1L);
        assertEquals("PTWEBSERVER", second.getProperty("UserID"));
        assertEquals(Boolean.TRUE, call(second, "Get"));
        assertEquals("Web Server", second.getProperty("UserDescription"));

        call(ci, "Cancel");
        ci.setProperty("UserID", "NEW1");
        // Create succeeds for a key that has no row yet; once saved, the same key makes Create
        // return FALSE with a message.
        assertEquals(Boolean.TRUE, call(ci, "Create"));
        ci.setProperty("EmailAddress", "new1@example.com");
        assertEquals(Boolean.TRUE, call(ci, "Save"));
        call(ci, "Cancel");
        ci.setProperty("UserID", "NEW1");
        assertEquals(Boolean.FALSE, call(ci, "Create"));
        assertEquals("An instance with these keys already exists.", lastMessage(session));
        assertEquals(Boolean.TRUE, call(ci, "Get"));
        assertEquals("new1@example.com", ci.getProperty("EmailAddress"));
        IObject roles = (IObject) ci.getProperty("Roles");     // a blank row to fill in
        assertEquals(1L, roles.getProperty("Count"));
        assertEquals("", ((IObject) call(roles, "Item", 0L)).getProperty("RoleName"));
    }

    @Test
    public void getRefusesUnknownKeysAndReadOnlyFields() throws Exception {
        ISession session = connect("PS", "PS");
        IObject ci = component(session);
        ci.setProperty("UserID", "NOBODY");
        // An unknown key makes Get return FALSE rather than throw, and leaves an error pending.
        assertEquals(Boolean.FALSE, call(ci, "Get"));
        assertEquals("No rows exist for the specified keys.", lastMessage(session));
        assertTrue(session.getErrorPending());

        // Clearing the messages makes lastMessage read only what the next steps add.
        session.getPSMessages().deleteAll();
        ci.setProperty("UserID", "PS");
        call(ci, "Get");
        ci.setProperty("UserID", "X");
        try {
            // Reading any property is what sends the key change; whether or not this throws, the
            // refusal ends up as the last message.
            ci.getProperty("UserDescription");
        } catch (JOAException e) {
            // the queued change is refused when it is sent
        }
        assertEquals("Property UserID is read-only.", lastMessage(session));
    }

    @Test
    public void propertyInfo() throws Exception {
        IObject ci = component(connect("PS", "PS"));
        IObject infos = (IObject) ci.getProperty("PropertyInfoCollection");
        // USER_PROFILE exposes five properties, with Roles counted among them as a collection.
        assertEquals(5L, infos.getProperty("Count"));
        IObject id = (IObject) call(infos, "ItemByName", "UserID");
        assertEquals("User ID", id.getProperty("LabelLong"));
        assertEquals(Boolean.TRUE, id.getProperty("Key"));
        assertEquals(Boolean.TRUE, id.getProperty("IsReadOnly"));
        IObject logins = (IObject) call(infos, "ItemByName", "FailedLogins");
        // Type and Length are compared as the raw numbers the server reports.
        assertEquals(2L, logins.getProperty("Type"));
        assertEquals(5L, logins.getProperty("Length"));
        assertEquals(Boolean.TRUE, ((IObject) call(infos, "ItemByName", "Roles")).getProperty("IsCollection"));
    }

    @Test
    public void methodWithNoReturnValueHasTypeZero() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
        // The bytes are laid out in the order MethodInfo reads them from the ReadStream: an int, a
        // UTF string, then two single bytes.
        data.writeInt(2);
        data.writeUTF("SSave");
        data.writeByte(0);                  // no return type
        data.writeByte(0);                  // no arguments
        MethodInfo save = new MethodInfo(null, "Save",
                new psft.pt8.net.ReadStream(new psft.pt8.io.PSByteArrayInputStream(bytes.toByteArray())));
        assertEquals("void", save.getType());
        assertEquals(0, save.getTypeID());
    }

    @Test
    public void refusedSignIn() {
        ISession session = API.createSession(false, 0);
        // A wrong password makes connect return false, with exactly one message queued.
        assertFalse(session.connect(1, "//127.0.0.1:" + server.getPort(), "PS", "wrong", null));
        assertTrue(session.getErrorPending());
        assertEquals(1L, session.getPSMessages().getCount());
    }

    @Test
    public void unknownComponent() throws Exception {
        ISession session = connect("PS", "PS");
        // An unknown interface yields null rather than an exception; the reason sits in the
        // session's messages, with a number and explain text.
        assertNull(session.getComponent("NO_SUCH_CI"));
        IPSMessage m = session.getPSMessages().item(0);
        assertEquals("Unknown component interface NO_SUCH_CI.", m.getText());
        assertEquals(2L, m.getMessageNumber());
        assertFalse(m.getExplainText().isEmpty());
    }
}
