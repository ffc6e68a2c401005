import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;

public class ControlsTest
{
	/**
	 * Set only by start(); close() disposes rig.gui after every test, so each test must call
	 * start() first.
	 */
	StandInRig rig;

	@After
	public void close()
	{
		rig.gui.dispose();
	}

	SettingsGUI start() throws Exception
	{
		rig = new StandInRig();
		return rig.start();
	}

	/**
	 * The value is set before a TRACK event with the same value is dispatched, as a drag would;
	 * act returns once the event thread has run both.
	 */
	void slide(String caption, int value) throws Exception
	{
		CScrollbar s = rig.widget(caption, CScrollbar.class);
		StandInRig.act(() -> s.setValue(value), s,
			new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
	}

	String text(String caption)
	{
		return rig.widget(caption, CLabel.class).getText();
	}

	void tick(String caption, boolean state) throws Exception
	{
		Checkbox c = rig.widget(caption, Checkbox.class);
		StandInRig.act(() -> c.setState(state), c, new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c,
			state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	void choose(String caption, int index) throws Exception
	{
		Choice c = rig.widget(caption, Choice.class);
		StandInRig.act(() -> c.select(index), c,
			new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getItem(index), ItemEvent.SELECTED));
	}

	/**
	 * Waits up to 15 s for a visible dialog holding a label whose text starts the message. It then
	 * clicks each button whose label equals button exactly; a label that matches none clicks
	 * nothing.
	 */
	void answer(String message, String button) throws Exception
	{
		String text = StandInRig.rb.getString(message);
		StandInRig.wait_for(message, () -> rig.dialog_showing(text) != null);
		for (Component c : StandInRig.components(rig.dialog_showing(text), new ArrayList<Component>()))
			if (c instanceof Button && ((Button) c).getLabel().equals(button))
				StandInRig.act(() -> {}, c, new ActionEvent(c, ActionEvent.ACTION_PERFORMED, button));
	}

	// job 3: the pulldown shows the chosen card and its name in the caption
	@Test
	public void category_pulldown_shows_card() throws Exception
	{
		SettingsGUI gui = start();
		// Brightness sits on a card not shown at start; menu index 4 brings it up, and the caption
		// reads the card name after two spaces.
		Label brightness = rig.widget("Brightness", Label.class);
		assertFalse(brightness.isShowing());
		choose("Category", 4);
		assertTrue(brightness.isShowing());
		assertTrue(StandInRig.components(gui, new ArrayList<Component>()).stream().anyMatch(
			c -> c instanceof Label && ((Label) c).getText().equals("  VIDEO")));
	}

	// job 4: a slider's value text and the value the unit gets
	@Test
	public void sliders_show_and_send_values() throws Exception
	{
		SettingsGUI gui = start();
		// Balance 28 is 4 left of centre 32, shown "< 4"; treble 9 is 3 above 6, shown "+3";
		// acceleration 15 shows "1.5" and reaches the unit as 15 * 128 / 5 = 384.
		slide("Balance", 28);
		slide("Treble", 9);
		slide("Acceleration", 15);
		slide("Screen Blanking", 1);
		assertEquals("< 4", text("Balance"));
		assertEquals("+3", text("Treble"));
		assertEquals("1.5", text("Acceleration"));
		assertEquals("1 minute", text("Screen Blanking"));
		rig.wait_sent(6, 28);
		rig.wait_sent(7, 9);
		rig.wait_sent(13, 15 * 128 / 5);
		rig.wait_sent(15, 1);
		// Two quick moves: only the last, 22, must end up on the unit and in get_control_value.
		slide("Volume", 20);
		slide("Volume", 22);
		rig.wait_sent(5, 22);
		assertEquals(22, gui.get_control_value(5));
		// get_display_value formats a raw value with no widget involved: 40 is 8 right of 32, bass
		// 2 is 4 below 6, and blanking 0 reads "Off".
		assertEquals("> 8", gui.get_display_value(6, 40));
		assertEquals("0", gui.get_display_value(6, 32));
		assertEquals("-4", gui.get_display_value(8, 2));
		assertEquals("Off", gui.get_display_value(15, 0));
		assertEquals("5 minutes", gui.get_display_value(15, 5));
	}

	// job 5: input select, mute, and output select's rules
	@Test
	public void checkboxes_send_values_and_output_select_rules() throws Exception
	{
		start();
		tick("Line In", true);
		rig.wait_sent(3, 1);
		tick("Mute", true);
		rig.wait_sent(10, 1);

		Checkbox speaker = rig.widget("Speaker", Checkbox.class);
		Checkbox headphone = rig.widget("Headphone", Checkbox.class);
		assertFalse(speaker.isEnabled() || headphone.isEnabled());
		tick("Auto", false);
		rig.wait_sent(9, 1);
		assertTrue(speaker.isEnabled() && headphone.isEnabled());

		// Unticking Speaker while it is the only ticked output leaves it ticked and sends nothing.
		int sent = rig.unit.get_sets_received();
		tick("Speaker", false);
		assertTrue(speaker.getState());
		assertEquals(sent, rig.unit.get_sets_received());

		// Output codes as the unit receives them: 3 for both, 2 for headphone, and 0x8000 for
		// auto. Auto disables both boxes but keeps their states.
		tick("Headphone", true);
		rig.wait_sent(9, 3);
		tick("Speaker", false);
		rig.wait_sent(9, 2);
		tick("Auto", true);
		rig.wait_sent(9, 0x8000);
		assertFalse(speaker.isEnabled() || headphone.isEnabled());
		assertTrue(headphone.getState() && !speaker.getState());
	}

	// job 6: the resolution change and its two confirmations
	@Test
	public void resolution_change_is_confirmed_or_restored() throws Exception
	{
		start();
		Choice res = rig.widget("Resolution/Refresh Rate", Choice.class);
		int sent = rig.unit.get_sets_received();
		// First confirmation cancelled: the menu goes back to index 0 and nothing is sent.
		choose("Resolution/Refresh Rate", 3);
		answer("GUI.Display.ResRefresh.Confirm.Message1", "Cancel");
		StandInRig.wait_for("menu restored", () -> res.getSelectedIndex() == 0);
		assertEquals(sent, rig.unit.get_sets_received());

		// Menu index 3 goes out as resolution code 2, and index 6 as code 4.
		choose("Resolution/Refresh Rate", 3);
		answer("GUI.Display.ResRefresh.Confirm.Message1", "OK");
		rig.wait_sent(14, 2);
		answer("GUI.Display.ResRefresh.Confirm.Message2", "OK");
		assertEquals(3, res.getSelectedIndex());

		choose("Resolution/Refresh Rate", 6);
		answer("GUI.Display.ResRefresh.Confirm.Message1", "OK");
		rig.wait_sent(14, 4);
		// Cancel on the second confirmation resends the previous code 2 and puts the menu back on
		// index 3.
		answer("GUI.Display.ResRefresh.Confirm.Message2", "Cancel");
		rig.wait_sent(14, 2);
		assertEquals(3, res.getSelectedIndex());
		answer("GUI.Display.ResRefresh.Confirm.Message3", "OK");

		// With the second confirmation left unanswered, more than 9 s after the first OK the
		// window restores code 2 itself and shows Message3.
		choose("Resolution/Refresh Rate", 6);
		answer("GUI.Display.ResRefresh.Confirm.Message1", "OK");
		long shown = System.currentTimeMillis();
		rig.wait_sent(14, 4);
		String note = StandInRig.rb.getString("GUI.Display.ResRefresh.Confirm.Message3");
		StandInRig.wait_for("timeout", () -> rig.dialog_showing(note) != null);
		assertTrue(System.currentTimeMillis() - shown > 9000);
		rig.wait_sent(14, 2);
		assertEquals(3, res.getSelectedIndex());
		answer("GUI.Display.ResRefresh.Confirm.Message3", "OK");
	}

	// job 7: a change made on the unit reaches the window at the next status poll, and is not sent back
	@Test
	public void unit_change_reaches_window() throws Exception
	{
		SettingsGUI gui = start();
		int sent = rig.unit.get_sets_received();
		rig.unit.command("set 5 20");
		StandInRig.wait_for("volume 20", () -> gui.get_control_value(5) == 20 && text("Volume").equals("20"));
		assertEquals(sent, rig.unit.get_sets_received());
	}

	// job 8: nothing is sent while disconnected; a connect re-syncs
	@Test
	public void disconnect_sends_nothing_and_connect_resyncs() throws Exception
	{
		SettingsGUI gui = start();
		rig.unit.command("disconnect");
		Session session = (Session) StandInRig.field(rig.devctl(), "session");
		StandInRig.wait_for("disconnect", () -> !session.session_connected());
		int sent = rig.unit.get_sets_received();
		// The slider's 25 is never sent; after connect, the window takes the unit's values, with
		// volume back to 16 and balance 40 shown as "> 8".
		slide("Volume", 25);
		rig.unit.command("set 6 40");

		rig.unit.command("connect");
		StandInRig.wait_for("re-sync", () -> gui.get_control_value(6) == 40 && text("Balance").equals("> 8")
			&& gui.get_control_value(5) == 16);
		assertEquals(sent, rig.unit.get_sets_received());
		assertEquals(16, rig.unit.get_setting(5));
	}

	// job 9: polling pauses while the window is hidden and resumes when it shows
	@Test
	public void hidden_window_pauses_polling() throws Exception
	{
		SettingsGUI gui = start();
		// Hiding parks the DevControl thread in WAITING, so the unit's new volume stays out for
		// two poll intervals plus a second; showing the window brings it in.
		gui.set_visible(false);
		DevControl d = rig.devctl();
		StandInRig.wait_for("paused", () -> d.getState() == Thread.State.WAITING);
		rig.unit.command("set 5 20");
		Thread.sleep(2 * DevControl.SEND_DEVCTL_INTERVAL + 1000);
		assertEquals(16, gui.get_control_value(5));
		gui.set_visible(true);
		StandInRig.wait_for("volume 20", () -> gui.get_control_value(5) == 20);
	}
}
