import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest
{
	// job 13: Session joins through the root window and follows connect and disconnect
	@Test
	public void session_joins_and_follows_disconnect() throws Exception
	{
		StandInRig rig = new StandInRig();
		Session session = new Session();
		assertTrue(session.joined_session());
		StandInRig.wait_for("connect", session::session_connected);
		assertEquals("127.0.0.1", session.desktop_ip_addr());
		assertEquals(rig.unit_port, session.desktop_port());
		rig.unit.command("disconnect");
		StandInRig.wait_for("disconnect", () -> !session.session_connected());
		// After a disconnect the desktop port reads -1.
		assertEquals(-1, session.desktop_port());
	}
}
