import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class HotkeyTest
{
	/** A program of its own: java, the native library, the class path, then args; output into a file. */
	static Process spawn(File out, String... args) throws Exception
	{
		// The test's own class path lets the child run HotkeyTest's main; the native library is
		// found under target/native.
		List<String> command = new ArrayList<String>(List.of("java", "-Djava.library.path=target/native",
			"-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		// Both streams go to one file, which is truncated at each start, so a later run's check
		// reads only its own output.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
	}

	static boolean shown(Process p)
	{
		try {
			// xdotool search exits 0 only when it finds a visible window of that process.
			return new ProcessBuilder("xdotool", "search", "--onlyvisible", "--pid", "" + p.pid())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Presses the keys on the X server until the condition holds: the program grabs them in a thread of its own. */
	static void press_until(String keys, BooleanSupplier condition) throws Exception
	{
		// At most ten presses, 1.5 s apart, about 15 s in all before the assert fails.
		for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
			StandInRig.run("xdotool", "key", keys);
			long end = System.currentTimeMillis() + 1500;
			while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		assertTrue("no effect of " + keys, condition.getAsBoolean());
	}

	// job 11: -H starts hidden and paused; the hotkey shows (polling resumes) and hides; closing hides
	@Test
	public void hotkey_shows_and_hides_window() throws Exception
	{
		StandInRig rig = new StandInRig();
		// rig.gui is set so that devctl() can reach the program's private field.
		SettingsGUI gui = rig.gui = new SettingsGUI(new String[] { "-H", "-k", "Ctrl F5" });
		DevControl d = rig.devctl();
		assertFalse(gui.isVisible());
		StandInRig.wait_for("paused", () -> d.getState() == Thread.State.WAITING);
		rig.unit.command("set 5 20");
		press_until("ctrl+F5", gui::isVisible);
		StandInRig.wait_for("volume 20", () -> gui.get_control_value(5) == 20);
		press_until("ctrl+F5", () -> !gui.isVisible());
		press_until("ctrl+F5", gui::isVisible);
		// With -H, the close box hides the window and pauses polling instead of ending the
		// program.
		StandInRig.act(() -> {}, gui, new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
		assertFalse(gui.isVisible());
		StandInRig.wait_for("paused", () -> d.getState() == Thread.State.WAITING);
		press_until("ctrl+F5", gui::isVisible);
		gui.dispose();
	}

	// job 11: -H -e shows the window at once and the hotkey ends the program with 0
	@Test
	public void exit_on_hotkey() throws Exception
	{
		// The rig is kept only for its side effects: the root-window session and a unit for the
		// child to join.
		new StandInRig();
		Process p = spawn(File.createTempFile("utsettings", ".out"), "SettingsGUI", "-H", "-e", "-k", "Ctrl F6");
		StandInRig.wait_for("window", () -> shown(p));
		press_until("ctrl+F6", () -> !p.isAlive());
		assertEquals(0, p.exitValue());
	}

	// job 11: no -k: the user's ~/.utsettings.properties, else "Shift SunProps"; job 14: the debug trace
	@Test
	public void hotkey_from_user_defaults_else_default() throws Exception
	{
		new StandInRig();
		File home = Files.createTempDirectory("home").toFile();
		File out = File.createTempFile("utsettings", ".out");
		// The -D words come before the class name, so they go to the child's JVM; an empty home
		// keeps real user defaults out.
		String[] args = { "-Duser.home=" + home, "-DSETTINGS_DEBUG=1", "SettingsGUI", "-H" };
		Process p = spawn(out, args);
		press_until("shift+SunProps", () -> shown(p));
		p.destroy();
		assertTrue(read(out).contains("using default hotkey of Shift SunProps"));

		Files.write(new File(home, ".utsettings.properties").toPath(), "utsettings.hotkey=Ctrl F8\n".getBytes());
		Process q = spawn(out, args);
		press_until("ctrl+F8", () -> shown(q));
		q.destroy();
		assertTrue(read(out).contains("hotkey is Ctrl F8"));
	}

	// job 11: a hotkey of two keys watches the first; one that can't be watched ends the program with 1
	@Test
	public void hotkey_errors() throws Exception
	{
		new StandInRig();
		File out = File.createTempFile("utsettings", ".out");
		// Only F10 is watched; the extra key is reported with Errors.HotKey.MultipleKeys.
		Process p = spawn(out, "SettingsGUI", "-H", "-k", "Ctrl F10 F11");
		press_until("ctrl+F10", () -> shown(p));
		p.destroy();
		assertTrue(read(out).contains(StandInRig.rb.getString("Errors.HotKey.MultipleKeys")));

		Process q = spawn(out, "SettingsGUI", "-H", "-k", "Ctrl NoSuchKey");
		// waitFor with a limit returns false if the child is still running, failing the test
		// rather than hanging it.
		assertTrue(q.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, q.exitValue());
		assertTrue(read(out).contains(StandInRig.rb.getString("Errors.HotKey.Exiting")));
	}

	// job 11: without -H, closing the window ends the program with 0
	@Test
	public void closing_window_exits() throws Exception
	{
		new StandInRig();
		Process p = spawn(File.createTempFile("utsettings", ".out"), "HotkeyTest");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/** Run by closing_window_exits: the program, then a click on its close box. */
	public static void main(String[] args)
	{
		SettingsGUI gui = new SettingsGUI(args);
		// invokeLater queues the close after the events the constructor left on the queue.
		EventQueue.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
	}

	// job 14: printThreadInfo writes this process's ids to /tmp/utsettings.<pid>
	@Test
	public void print_thread_info_writes_pid() throws Exception
	{
		SettingsGUI.printThreadInfo("x");
		long pid = ProcessHandle.current().pid();
		String written = read(new File("/tmp/utsettings." + pid));
		// (?s) lets .* run across lines; the tid may be negative.
		assertTrue(written, written.matches("(?s).*x: pid = " + pid + ", tid = -?\\d+, lwpid = \\d+\n.*"));
	}
}
