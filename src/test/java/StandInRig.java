import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

/** Test helper: a SunRayStandIn on free ports, the session on the X root window, the program and its widgets. */
class StandInRig
{
	static final ResourceBundle rb = ResourceBundle.getBundle("UTSettings");
	final SunRayStandIn unit;
	final int session_port = free_port();
	final int unit_port = free_udp_port();
	SettingsGUI gui;

	StandInRig(String... read_only) throws Exception
	{
		// "79" is the session id, the same one set_session writes after the port; read-only
		// setting numbers follow it.
		List<String> args = new ArrayList<String>(List.of("" + session_port, "" + unit_port, "79"));
		args.addAll(List.of(read_only));
		unit = new SunRayStandIn(args.toArray(new String[0]));
		set_session(session_port);
	}

	/** The session on the X root window, as the Sun Ray server sets it: a session manager on this port. */
	static void set_session(int port) throws Exception
	{
		run("xprop", "-root", "-f", "_SUN_SUNRAY_SESSION", "8s", "-set", "_SUN_SUNRAY_SESSION",
			"localhost:" + port + ":79");
	}

	/** The program as main() builds it, once it holds the unit's values. */
	SettingsGUI start()
	{
		gui = new SettingsGUI(new String[0]);
		// A control that reads -1 is passed over; every other must equal the unit's setting.
		wait_for("initial sync", () -> java.util.stream.IntStream.range(0, SettingsGUI.NUM_DEVS).allMatch(
			i -> gui.get_control_value(i) == -1 || gui.get_control_value(i) == unit.get_setting(i)));
		return gui;
	}

	/** A private field of the program's, such as the DevControl (also its polling thread) or its Session. */
	static Object field(Object owner, String name) throws Exception
	{
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	DevControl devctl() throws Exception
	{
		return (DevControl) field(gui, "devctl");
	}

	/** Waits until the unit holds the value and the program has had its answer. */
	void wait_sent(int setting, int value) throws Exception
	{
		DevControl d = devctl();
		wait_for("setting " + setting + " = " + value, () -> unit.get_setting(setting) == value
			&& (d.get_newt_value(setting) & 0xffff) == value);
	}

	static int free_port()
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int free_udp_port()
	{
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int run(String... command) throws Exception
	{
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	static void wait_for(String what, BooleanSupplier condition)
	{
		// Polls every 100 ms and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** A user's action: the change, then its event to the widget, on the event thread. */
	static void act(Runnable change, Component target, AWTEvent event) throws Exception
	{
		EventQueue.invokeLater(() -> { change.run(); target.dispatchEvent(event); });
		// The event queue runs in order, so this empty task returns only after the queued change
		// and event have run.
		EventQueue.invokeAndWait(() -> {});
	}

	static List<Component> components(Container c, List<Component> into)
	{
		for (Component child : c.getComponents()) {
			into.add(child);
			if (child instanceof Container)
				components((Container) child, into);
		}
		return into;
	}

	/** The first widget of a type after the caption (a label's text, or a widget's own label). */
	<T> T widget(String caption, Class<T> type)
	{
		List<Component> all = components(gui, new ArrayList<Component>());
		boolean seen = false;
		for (Component c : all) {
			// A checkbox matches by its own label wherever it stands; any other widget must come
			// after the label "caption:".
			if (seen && type.isInstance(c)
				|| c instanceof Checkbox && ((Checkbox) c).getLabel().trim().equals(caption))
				return type.cast(c);
			// seen is set after the test, so the caption label itself is never returned.
			seen |= c instanceof Label && ((Label) c).getText().equals(caption + ":");
		}
		throw new AssertionError("no " + type.getSimpleName() + " for " + caption);
	}

	/** The program's dialog that is showing this text, or null. */
	CDialog dialog_showing(String text)
	{
		for (Window w : gui.getOwnedWindows())
			if (w.isVisible() && w instanceof CDialog)
				for (Component c : components((CDialog) w, new ArrayList<Component>()))
					if (c instanceof Label && text.startsWith(((Label) c).getText()))
						return (CDialog) w;
		return null;
	}
}
