/*
 * Runs ChangePasswordService against an AppServer started on a free port with the data in
 * stubs/appserver. The test signs on as VP1, changes the password and ends the session. It then
 * checks that the old password is refused and the new one signs on, and that asking for the same
 * password again is reported as not valid. The server is closed in finally.
 */
package psft.pt8.signon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appserver.AppServer;
import java.nio.file.Paths;
import org.junit.Test;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;

/** StmChgPswd changes the signed-on user's password at the stand-in; the next sign-in needs the new one. */
public class ChangePasswordServiceTest {

	/**
	 * Builds a NetSession for VP1 on the server's actual port. A refused password makes this
	 * throw, and the test relies on that to detect the old password.
	 */
	private static NetSession signOn(AppServer server, String password) throws Exception {
		return new NetSession(new LoginInfo(NetSession.getServerURL("//127.0.0.1:" + server.getPort(), ""),
			"VP1", password, null, true), null, null, null);
	}

	@Test
	public void changedPasswordSignsOnNext() throws Exception {
		AppServer server = new AppServer(0, Paths.get("stubs/appserver")).start();
		try {
			NetSession session = signOn(server, "VP1");
			ChangePasswordService svc = new ChangePasswordService(session, null, "secret2");
			svc.requestService();
			assertTrue(svc.isValid());
			session.endSession(true);
			try {
				signOn(server, "VP1");
				fail("the old password still signs on");
			} catch (Exception expected) {
			}
			// The password was set in lower case, yet the sign-on that must succeed uses its
			// upper-case form.
			session = signOn(server, "SECRET2");
			// the current password again is refused (return code 23)
			svc = new ChangePasswordService(session, null, "secret2");
			svc.requestService();
			assertFalse(svc.isValid());
			session.endSession(true);
		} finally {
			server.close();
		}
	}
}
