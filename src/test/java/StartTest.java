import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class StartTest
{
	// job 2: the window joins the session and shows the unit's values; read-only settings are grayed
	@Test
	public void start_syncs_controls_with_the_unit() throws Exception
	{
		// Setting 11 is made read-only, and the Stereo Enhance checkbox must come up grayed.
		StandInRig rig = new StandInRig("11");
		rig.unit.command("set 10 1");		// mute
		rig.unit.command("set 14 2");		// resolution code 2
		rig.unit.command("set 3 1");		// line in
		SettingsGUI gui = rig.start();		// waits until every control holds the unit's value
		assertTrue(gui.isVisible());
		assertEquals(1, gui.get_control_value(10));
		assertEquals(2, gui.get_control_value(14));
		assertEquals(256, gui.get_control_value(13));
		assertEquals(StandInRig.rb.getString("GUI.Title"), gui.getTitle());
		StandInRig.wait_for("read-only grayed", () -> !rig.widget("Stereo Enhance", Checkbox.class).isEnabled());
		assertTrue(rig.widget("Mute", Checkbox.class).isEnabled());
		gui.dispose();
	}

	// job 10: a unit that never answers: Errors.Connection.Desktop within about 10 s
	@Test
	public void silent_unit_posts_desktop_error() throws Exception
	{
		StandInRig rig = new StandInRig();
		SettingsGUI gui = rig.start();
		String text = StandInRig.rb.getString("Errors.Connection.Desktop");
		assertNull(rig.dialog_showing(text));
		long connected = System.currentTimeMillis();
		// The session now points at a UDP port that was free a moment ago, so the pings go
		// unanswered.
		rig.unit.command("connect 127.0.0.1 " + StandInRig.free_udp_port());
		StandInRig.wait_for("the desktop error", () -> rig.dialog_showing(text) != null);
		long took = System.currentTimeMillis() - connected;
		// The error must come no sooner than NO_DEVCTL_TIMEOUT and within 14 s.
		assertTrue("took " + took, took >= DevControl.NO_DEVCTL_TIMEOUT && took < 14000);
		rig.dialog_showing(text).setVisible(false);
		gui.dispose();
	}

	// job 10: a session manager that closes the connection before its answer: not joined, and no exception
	@Test
	public void session_manager_closing_before_answer_is_not_joined() throws Exception
	{
		try (ServerSocket manager = new ServerSocket(0)) {
			StandInRig.set_session(manager.getLocalPort());
			new Thread(() -> {
				try (Socket client = manager.accept()) {
					// The manager reads the join line, then closes without answering.
					new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();	// the join
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			assertFalse(new Session().joined_session());
		}
	}
}
