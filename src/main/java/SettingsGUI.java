/*
 * Builds and drives an AWT window that shows and edits a fixed set of device settings: audio
 * output, audio input, mouse, display and video, each on its own card chosen from a pulldown. The
 * constructor parses options and, in hotkey mode, resolves a hotkey from layered properties files.
 * It then lays out every card, fills the parallel control and display arrays so that one integer
 * index names each setting, registers listeners and creates DevControl. Widget events pass through
 * component_to_setting_index, get_control_value and get_display_value to
 * devctl.gui_control_changed. set_control_value and set_control_state move values and enabled
 * state the other way. In hotkey mode a background thread runs the native watcher, and every show,
 * hide, iconify or deiconify is paired with poll_continue or poll_pause on DevControl.
 */
import auth.sdk.ParseOptions;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * A single Frame holds every widget, but the event and value methods work through the index-based
 * arrays rather than the individual fields. A new setting therefore needs both a widget field and
 * a slot in those arrays.
 */
public class SettingsGUI extends Frame
{
	// Constants

	static final int NUM_DEVS = 24;
	/**
	 * Equals the highest value vol_hsb can reach: an AWT scrollbar built with maximum 32 and
	 * visible amount 1 stops at 31.
	 */
	static final int MAX_NEWT_VOL = 31;
	/**
	 * Seconds the resolution confirmation stays up before TimeoutThread hides it; the same number
	 * is inserted into the first confirmation message.
	 */
	static final int RES_CHANGE_TIMEOUT = 10;
	/**
	 * Port assumed when a host is known but no port was given.
	 */
	static final int DEFAULT_PORT = 5496;
	/**
	 * Hotkey used in hotkey mode when neither -k nor any defaults file supplies utsettings.hotkey.
	 */
	static final String DEFAULT_HOTKEY = "Shift SunProps";
	/**
	 * The icon height and the gap below it are both subtracted when the constructor places the
	 * window above the screen centre.
	 */
	static final int OSD_ICON_HEIGHT = 128;
	static final int OSD_VERT_SPACE = 16;	// desired vertical space (client px) between gui and OSD icon
	/**
	 * Loaded first, so keys in the user file and then in the mandatory file override it.
	 */
	static final String SITEWIDE_DEFAULTS_FILE =
		"/etc/opt/SUNWut/utsettings_defaults.properties";
	/**
	 * Relative name, joined to user.home at runtime.
	 */
	static final String USER_DEFAULTS_FILE =
		".utsettings.properties";
	/**
	 * Loaded last, so its keys win over both the sitewide and the user file.
	 */
	static final String SITEWIDE_MANDATORY_DEFAULTS_FILE =
		"/etc/opt/SUNWut/utsettings_mandatory.properties";

	// These two define zero points:
	static final int BALANCE_MIDDLE = 32;
	/**
	 * Balance runs 0..64 on its slider, so 32 shows as 0. Treble and bass run 0..12, so 6 shows as
	 * 0 and 9 shows as +3.
	 */
	static final int TONE_MIDDLE = 6;

	// Default Motif background; the system colors are only applied
	// when they differ from it.

	static final int MOTIF_DEFAULT_BG = 0xff729fff;	//RGB value

	// Private (i.e. local) data

	private DevControl devctl;

	/* These are used to provide a common mechanism for dealing
	   with widgets.  The index positions are constants which
	   refer to specific parameters.  See the constructor code for
	   assignment details. */

	private Component[] control = null;
	/**
	 * control and display are parallel, NUM_DEVS long and filled once in the constructor. control
	 * holds the widget for each setting index, with slots 16 and 23 left null. display holds that
	 * setting's readout label, or null where it has none.
	 */
	private Component[] display = null;

	/**
	 * Reused for both steps of the resolution change confirmation, and read by TimeoutThread.
	 */
	private CDialog conf_dialog = null;
	/**
	 * Created lazily on the first post_error call.
	 */
	private CDialog error_dialog = null;

	// Hidden "developer" buttons for testing.

	private Button test_set_button;		// dump all controls (DEVELOPER)
	/**
	 * ActionL reacts to these buttons; listeners are added only when a button is non-null.
	 */
	private Button test_get_button;		// dump one control (DEVELOPER)
	private TextField test_index_tf;
	private TextField test_val_tf;

	// hotkey stuff

	boolean hotkey_mode = false;
	/**
	 * Meaningful only together with hotkey_mode, and the constructor clears it otherwise. When
	 * set, the window starts visible and toggle_visibility exits instead of hiding.
	 */
	boolean exit_on_hotkey_mode = false;

	// Widgets - the construction order reflects the visual layout.

	private ResourceBundle rb;

	/**
	 * Its item text doubles as the CardLayout card name, so each addItem string must match the
	 * name under which that card was added to cardholder.
	 */
	private Choice category_choice;
	private Label choice_cap;
	private Label card_label;
	private Label copyright_cap;

	private Panel cardholder;
	private Panel audio_input_panel;
	private Panel audio_output_panel;
	private Panel mouse_panel;
	private Panel display_panel;
	private Panel video_panel;

	private Panel audio_input_panel2;
	private Panel audio_output_panel2;
	private Panel mouse_panel2;
	private Panel display_panel2;
	private Panel video_panel2;

	private Label audio_output_label;
	private Label output_sel_cap;
	private Label vol_cap;
	private Label balance_cap;
	private Label mute_cap;
	private Label enhance_cap;
	private Label treble_cap;
	private Label bass_cap;
	private CLabel vol_display;
	private CLabel balance_display;
	private CLabel treble_display;
	private CLabel bass_display;
	private Checkbox output_sel_rad1;
	private Checkbox output_sel_rad2;
	private Checkbox output_sel_rad3;
	private Checkbox mute_cb;
	private Checkbox enhance_cb;
	private CScrollbar vol_hsb;
	private CScrollbar balance_hsb;
	private CScrollbar treble_hsb;
	private CScrollbar bass_hsb;

	private Label audio_input_label;
	private Label input_sel_cap;
	private Label mic_gain_cap;
	private Label line_gain_left_cap;
	private Label line_gain_right_cap;
	private Label mon_vol_cap;
	private CLabel mic_gain_display;
	private CLabel line_gain_left_display;
	private CLabel line_gain_right_display;
	private CLabel mon_vol_display;
	private Checkbox input_sel_rad1;
	private Checkbox input_sel_rad2;
	private CheckboxGroup input_sel_group;
	private CScrollbar mic_gain_hsb;
	private CScrollbar line_gain_left_hsb;
	private CScrollbar line_gain_right_hsb;
	private CScrollbar mon_vol_hsb;

	private Label mouse_label;
	private Label accel_cap;
	private Label threshold_cap;
	private CLabel accel_display;
	private CLabel threshold_display;
	private CScrollbar accel_hsb;
	private CScrollbar threshold_hsb;

	private Label display_label;
	private Label res_cap;
	private Label blanking_cap;
	private CLabel blanking_display;
	private Choice res_choice;
	private CScrollbar blanking_hsb;

	private Label video_label;
	private Label brightness_cap;
	private Label contrast_cap;
	private Label color_cap;
	private Label tint_cap;
	private Label filter_cap;
	private Label trap_cap;
	private CLabel brightness_display;
	private CLabel contrast_display;
	private CLabel color_display;
	private CLabel tint_display;
	private CLabel filter_display;
	private Checkbox trap_cb;
	private CScrollbar brightness_hsb;
	private CScrollbar contrast_hsb;
	private CScrollbar color_hsb;
	private CScrollbar tint_hsb;
	private CScrollbar filter_hsb;

	// Methods

	public SettingsGUI(String[] args) {
		// Setup runs in a fixed order: options, hotkey, widgets, placement, index arrays,
		// listeners, then DevControl and the initial visibility.
		super();

		String host = null;
		int port = -1;
		String hotkey = null;
		// A SETTINGS_DEBUG system property, for example given with -D, is handed to Debug before
		// anything else logs.
		String debug_string = System.getProperty("SETTINGS_DEBUG");
		if(debug_string != null)
		{
			Debug.set_debug_string(debug_string);
		}

		// Named so it can be told apart from the HotKey and TimeoutThread threads in thread
		// listings.
		Thread.currentThread().setName("SettingsGUI");

		try{
			// Every caption and message comes from this bundle, so without it the program exits
			// with status 1 before any window exists.
			rb = ResourceBundle.getBundle("UTSettings");
		}catch(MissingResourceException ex){
			System.err.print("Error: could not find resource bundle\n");
			System.exit(1);
		}

		// The option string declares flags H and e and the option k, whose value is read as the
		// hotkey string; each parsed key drives one case below.
		ParseOptions popt = new ParseOptions(args, "Hek:");
		Enumeration keys = popt.keys();
		while (keys.hasMoreElements()) {
			Character key = (Character)keys.nextElement();
			Object value = popt.getValue(key);
			switch (key.charValue()){
				case 'H':
					hotkey_mode = true;
					break;
				case 'e':
					exit_on_hotkey_mode = true;
					break;
				case 'k':
					hotkey = (String)value;
					break;
				default:
					// Any other key reports popt.errorOpt through the InvalidOption message,
					// prints usage and exits with status 1.
					System.err.print(simple_msg("Errors.CommandLine.InvalidOption", popt.errorOpt)+"\n\n");
					usage();
					System.exit(1);
			}
		}

		if(port != -1 && host == null){
			System.err.print(rb.getString("Errors.CommandLine.NoHost")+"\n\n");
			System.exit(1);
		}else if(host != null && port == -1){
			port = DEFAULT_PORT;
		}

		// -e alone is ignored, because it only has meaning alongside -H.
		if(exit_on_hotkey_mode && !hotkey_mode) exit_on_hotkey_mode = false;

		// read the hotkey from the defaults files unless given on the command line
		if(hotkey_mode == true && hotkey == null)
		{
			// The files are loaded into the live system properties object, so each later load
			// overwrites keys from earlier ones and the merged values stay visible JVM-wide.
			Properties props = System.getProperties();
			if(new File(SITEWIDE_DEFAULTS_FILE).exists()) 
			{
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream
						(SITEWIDE_DEFAULTS_FILE))) {
					// A read failure is reported on stderr and does not stop startup; the next
					// file is still tried.
					props.load(in);
				} catch(IOException e){
					System.err.print(simple_msg("Errors.Defaults.CantReadSiteWide",
						SITEWIDE_DEFAULTS_FILE)+"\n");
				}
			}
			// user.home is read from the same properties after the sitewide file has been merged
			// into them.
			String HOME = props.getProperty("user.home");
			if(HOME != null)
			{
				String USER_DEFAULTS_FILE_ABS = HOME + "/" + USER_DEFAULTS_FILE;
				if(new File(USER_DEFAULTS_FILE_ABS).exists())
				{
					try (BufferedInputStream in = new BufferedInputStream(new FileInputStream
							(USER_DEFAULTS_FILE_ABS))) {
						props.load(in);
					} catch(IOException e){
						System.err.print(simple_msg("Errors.Defaults.CantReadUser",
							USER_DEFAULTS_FILE_ABS)+"\n");
					}
				}
			}
			if(new File(SITEWIDE_MANDATORY_DEFAULTS_FILE).exists()) 
			{
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream
						(SITEWIDE_MANDATORY_DEFAULTS_FILE))) {
					props.load(in);
				} catch(IOException e){
					System.err.print(simple_msg("Errors.Defaults.CantReadSiteWideMand",
						SITEWIDE_MANDATORY_DEFAULTS_FILE)+"\n");
				}
			}
			// Only utsettings.hotkey is taken from the merged files; if the key is absent,
			// DEFAULT_HOTKEY is used.
			String new_hk = props.getProperty("utsettings.hotkey");
			if(new_hk == null) {
				hotkey = DEFAULT_HOTKEY;
				Debug.printme("using default hotkey of " + hotkey);
			} else {
				hotkey = new_hk;
				Debug.printme("hotkey is " + hotkey);
			}
		}

		SystemColor sc = SystemColor.control;
		// The desktop's control colours are applied only when they differ from the Motif default;
		// otherwise the AWT defaults stay.
		if(sc.getRGB() != MOTIF_DEFAULT_BG)
		{
			setBackground(sc);
			setForeground(SystemColor.controlText);
		}

		setLayout(new GridBagLayout());
		setVisible(false);
		if(host == null){
			setTitle(rb.getString("GUI.Title"));
		} else {
			setTitle(rb.getString("GUI.Title") + " - " + host);
		}

		Panel category_panel = new Panel(new GridBagLayout());


		choice_cap = new Label(rb.getString("GUI.CategoryPulldown.Caption")+":");
		choice_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(category_panel, choice_cap, 0, 0, 1, 1,
			GridBagConstraints.CENTER, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		category_choice = new Choice();
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.AudioOutput"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.AudioInput"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.Mouse"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.Display"));
		category_choice.addItem(rb.getString("GUI.CategoryPulldown.Video"));
		try {
			// select throws IllegalArgumentException for an out-of-range index. The exception is
			// swallowed so that an empty list cannot stop construction.
			category_choice.select(0);
		} catch(IllegalArgumentException e) {
			// do nothing
		}
		gb_add(category_panel, category_choice, 1, 0, 1, 1,
			GridBagConstraints.CENTER, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(this, category_panel, 0, 0, 1, 1,
			GridBagConstraints.CENTER, 8, 0, 0, 0, GridBagConstraints.NONE, 0, 0);


		// Title bar above the cards. ItemL rewrites it with the same two-space prefix and
		// upper-casing whenever another category is picked.
		card_label = new Label("  " + rb.getString("GUI.CategoryPulldown.AudioOutput").toUpperCase());
		card_label.setFont(new Font("Dialog", Font.BOLD, 12));
		card_label.setBackground(Color.gray);
		gb_add(this, card_label, 0, 1, 1, 1,
			GridBagConstraints.CENTER, 8, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0);


	// note, not setting alignment here because the cardlayout will position
	// the inner panels automatically

		cardholder = new Panel();
		// Zero gaps. Each card panel is added under its localized category name, which ItemL and
		// the later show call use as the key.
		cardholder.setLayout(new CardLayout(0, 0));
		gb_add(this, cardholder, 0, 2, 1, 1,
			GridBagConstraints.CENTER, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		Panel copyright_panel = new Panel(new GridBagLayout());

		// horiz alignment is west, not center:
		copyright_cap = new Label(rb.getString("GUI.Copyright.Caption"));
		gb_add(copyright_panel, copyright_cap, 0, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(this, copyright_panel, 0, 3, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);



	// ---------------------------------------------------------



		audio_output_panel = new Panel(new GridBagLayout());
		audio_output_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.AudioOutput"), audio_output_panel);

		audio_output_panel2 = new Panel(new GridBagLayout());
		output_sel_cap = new Label(rb.getString("GUI.AudioOutput.OutputSelect")+":", Label.RIGHT);
		output_sel_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, output_sel_cap, 0, 0, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		Panel tmppanel1 = new Panel(new GridBagLayout());
		// The three output checkboxes have no CheckboxGroup, so any combination can be ticked.
		// ItemL keeps at least one ticked and greys out the other two while auto is on.
		output_sel_rad1 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Auto"), true);
		gb_add(tmppanel1, output_sel_rad1, 0, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		output_sel_rad2 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Speaker"), false);
		gb_add(tmppanel1, output_sel_rad2, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		output_sel_rad3 = new Checkbox(rb.getString("GUI.AudioOutput.OutputSelect.Headphone"), false);
		gb_add(tmppanel1, output_sel_rad3, 2, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		gb_add(audio_output_panel2, tmppanel1, 1, 0, 2, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);


		vol_cap = new Label(rb.getString("GUI.AudioOutput.Volume")+":", Label.RIGHT);
		vol_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, vol_cap, 0, 1, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		// Maximum 32 with visible amount 1 gives values 0..31. Most sliders get the same 120 by 14
		// size override.
		vol_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 32);
		vol_hsb.setBlockIncrement(4);
		vol_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_output_panel2, vol_hsb, 1, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		vol_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, vol_display, 2, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		balance_cap = new Label(rb.getString("GUI.AudioOutput.Balance")+":", Label.RIGHT);
		balance_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, balance_cap, 0, 2, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// Values 0..64 with 32 as the centre; get_display_value shows 20 as < 12 and 40 as > 8.
		balance_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 65);
		balance_hsb.setBlockIncrement(4);
		balance_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_output_panel2, balance_hsb, 1, 2, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		balance_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, balance_display, 2, 2, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		mute_cap = new Label(rb.getString("GUI.AudioOutput.Mute")+":", Label.RIGHT);
		mute_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, mute_cap, 0, 3, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		tmppanel1 = new Panel(new GridBagLayout());
		mute_cb = new Checkbox("");
		gb_add(tmppanel1, mute_cb, 0, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		enhance_cap = new Label(rb.getString("GUI.AudioOutput.StereoEnhance")+":", Label.RIGHT);
		enhance_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(tmppanel1, enhance_cap, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		enhance_cb = new Checkbox("");
		gb_add(tmppanel1, enhance_cb, 2, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
	
		gb_add(audio_output_panel2, tmppanel1, 1, 3, 2, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);


		treble_cap = new Label(rb.getString("GUI.AudioOutput.Treble")+":", Label.RIGHT);
		treble_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, treble_cap, 0, 4, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		// Values 0..12 around TONE_MIDDLE, moving in block steps of 2.
		treble_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 13);
		treble_hsb.setBlockIncrement(2);
		treble_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_output_panel2, treble_hsb, 1, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		treble_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, treble_display, 2, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		bass_cap = new Label(rb.getString("GUI.AudioOutput.Bass")+":", Label.RIGHT);
		bass_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_output_panel2, bass_cap, 0, 5, 1, 1,
			GridBagConstraints.EAST, 0, 0, 15, 8, GridBagConstraints.NONE, 0, 0);

		bass_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 13);
		bass_hsb.setBlockIncrement(2);
		bass_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_output_panel2, bass_hsb, 1, 5, 1, 1,
			GridBagConstraints.WEST, 0, 0, 15, 0, GridBagConstraints.NONE, 0, 0);
		bass_display = new CLabel("", Label.RIGHT);
		gb_add(audio_output_panel2, bass_display, 2, 5, 1, 1,
			GridBagConstraints.WEST, 0, 0, 15, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(audio_output_panel, audio_output_panel2, 0, 0, 1, 1,
			GridBagConstraints.NORTH, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 1);



	// ---------------------------------------------------------



		audio_input_panel = new Panel(new GridBagLayout());
		cardholder.add(rb.getString("GUI.CategoryPulldown.AudioInput"), audio_input_panel);
		audio_input_panel2 = new Panel(new GridBagLayout());

		input_sel_cap = new Label(rb.getString("GUI.AudioInput.InputSelect")+":",
			Label.RIGHT);
		input_sel_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, input_sel_cap, 0, 0, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		// Unlike the output select, the two input checkboxes share a group and act as radio
		// buttons, so at most one can be on.
		input_sel_group = new CheckboxGroup();

		tmppanel1 = new Panel(new GridBagLayout());
		input_sel_rad1 = new Checkbox(" " + rb.getString("GUI.AudioInput.InputSelect.Microphone"),
			input_sel_group, false);
		gb_add(tmppanel1, input_sel_rad1, 0, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);

		input_sel_rad2 = new Checkbox(" " + rb.getString("GUI.AudioInput.InputSelect.LineIn"),
			input_sel_group, false);
		gb_add(tmppanel1, input_sel_rad2, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(audio_input_panel2, tmppanel1, 1, 0, 2, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		mic_gain_cap = new Label(rb.getString("GUI.AudioInput.MicGain")+":",
			Label.RIGHT);
		mic_gain_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, mic_gain_cap, 0, 1, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// The gain sliders fill their cell horizontally, unlike the fixed-size sliders on the
		// other cards. Mic gain runs 0..75.
		mic_gain_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 76);
		mic_gain_hsb.setBlockIncrement(4);
		mic_gain_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_input_panel2, mic_gain_hsb, 1, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 8, GridBagConstraints.HORIZONTAL, 0, 0);
		mic_gain_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, mic_gain_display, 2, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		line_gain_left_cap = new Label(rb.getString("GUI.AudioInput.LineInGainL")+":",
			Label.RIGHT);
		line_gain_left_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, line_gain_left_cap, 0, 2, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// Line-in gain runs 0..15 on both channels.
		line_gain_left_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 16);
		line_gain_left_hsb.setBlockIncrement(3);
		line_gain_left_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_input_panel2, line_gain_left_hsb, 1, 2, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 8, GridBagConstraints.HORIZONTAL, 0, 0);
		line_gain_left_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, line_gain_left_display, 2, 2, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		line_gain_right_cap = new Label(rb.getString("GUI.AudioInput.LineInGainR")+":",
			Label.RIGHT);
		line_gain_right_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, line_gain_right_cap, 0, 3, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		line_gain_right_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 16);
		line_gain_right_hsb.setBlockIncrement(3);
		line_gain_right_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_input_panel2, line_gain_right_hsb, 1, 3, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 8, GridBagConstraints.HORIZONTAL, 0, 0);
		line_gain_right_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, line_gain_right_display, 2, 3, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		mon_vol_cap = new Label(rb.getString("GUI.AudioInput.MonitorVolume")+":",
			Label.RIGHT);
		mon_vol_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(audio_input_panel2, mon_vol_cap, 0, 4, 1, 1,
			GridBagConstraints.EAST, 10, 0, 15, 8, GridBagConstraints.NONE, 0, 0);
		// Monitor volume runs 0..64 with block steps of 8.
		mon_vol_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 65);
		mon_vol_hsb.setBlockIncrement(8);
		mon_vol_hsb.set_preferred_size_overrides(120, 14);
		gb_add(audio_input_panel2, mon_vol_hsb, 1, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 15, 8, GridBagConstraints.HORIZONTAL, 0, 0);
		mon_vol_display = new CLabel("", Label.RIGHT);
		gb_add(audio_input_panel2, mon_vol_display, 2, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 15, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(audio_input_panel, audio_input_panel2, 0, 0, 1, 1,
			GridBagConstraints.NORTH, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 1);



	// ---------------------------------------------------------



		mouse_panel = new Panel(new GridBagLayout());
		mouse_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.Mouse"), mouse_panel);
		mouse_panel2 = new Panel(new GridBagLayout());

		accel_cap = new Label(rb.getString("GUI.Mouse.Acceleration")+":",
			Label.RIGHT);
		accel_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(mouse_panel2, accel_cap, 0, 0, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// Range 1..100, starting at 1. get_control_value multiplies by 128 and divides by 5 with
		// integer division, so slider 1 sends 25 and slider 100 sends 2560.
		accel_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 101);
		accel_hsb.set_preferred_size_overrides(120, 14);
		accel_hsb.setBlockIncrement(5);
		gb_add(mouse_panel2, accel_hsb, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		accel_display = new CLabel("", Label.RIGHT);
		gb_add(mouse_panel2, accel_display, 2, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0);

		threshold_cap = new Label(rb.getString("GUI.Mouse.Threshold")+":",
			Label.RIGHT);
		threshold_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(mouse_panel2, threshold_cap, 0, 1, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		threshold_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 16);
		threshold_hsb.setBlockIncrement(2);
		threshold_hsb.set_preferred_size_overrides(120, 14);
		gb_add(mouse_panel2, threshold_hsb, 1, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		// Starts with six spaces instead of empty text. Its width is later set from font metrics
		// in addNotify, like the other readouts.
		threshold_display = new CLabel("      ", Label.RIGHT);
		gb_add(mouse_panel2, threshold_display, 2, 1, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0);

		gb_add(mouse_panel, mouse_panel2, 0, 0, 1, 1,
			GridBagConstraints.NORTH, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 1);



	// ---------------------------------------------------------



		display_panel = new Panel(new GridBagLayout());
		display_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.Display"), display_panel);
		display_panel2 = new Panel(new GridBagLayout());

		res_cap = new Label(rb.getString("GUI.Display.ResRefresh")+":", Label.RIGHT);
		res_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(display_panel2, res_cap, 0, 0, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// Only the first two entries are localized. Menu positions 0..15 map to device resolution
		// codes through get_array and back through set_array, so adding or reordering entries
		// needs both tables changed.
		res_choice = new Choice();
		res_choice.addItem(rb.getString("GUI.Display.ResRefresh.Standard"));
		res_choice.addItem(rb.getString("GUI.Display.ResRefresh.Monitor"));
		res_choice.addItem("640x480 @ 60 Hz");
		res_choice.addItem("640x480 @ 85 Hz");
		res_choice.addItem("800x600 @ 60 Hz");
		res_choice.addItem("800x600 @ 85 Hz");
		res_choice.addItem("1024x768 @ 60 Hz");
		res_choice.addItem("1024x768 @ 75 Hz");
		res_choice.addItem("1024x768 @ 85 Hz");
		res_choice.addItem("1152x900 @ 66 Hz");
		res_choice.addItem("1152x900 @ 76 Hz");
		res_choice.addItem("1280x1024 @ 60 Hz");
		res_choice.addItem("1280x1024 @ 66 Hz");
		res_choice.addItem("1280x1024 @ 75 Hz");
		res_choice.addItem("1280x1024 @ 76 Hz");
		res_choice.addItem("1280x1024 @ 85 Hz");
		try {
			res_choice.select(0);
		} catch(IllegalArgumentException e) {
			// do nothing
		}
		gb_add(display_panel2, res_choice, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		blanking_cap = new Label(rb.getString("GUI.Display.ScreenBlank")+":",
			Label.RIGHT);
		blanking_cap.setFont(new Font("Dialog", Font.BOLD, 12));

        gb_add(display_panel2, blanking_cap, 0, 1, 1, 1,
            GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
        Panel blanking_panel = new Panel(new GridBagLayout());
        // Blanking runs 0..60 and is shown as Off, one minute or N minutes. Its readout is left
        // aligned and shares a sub-panel with the slider.
        blanking_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 61);
        blanking_hsb.set_preferred_size_overrides(80, 14);
        gb_add(blanking_panel, blanking_hsb, 0, 1, 1, 1,
            GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
        blanking_display = new CLabel("", Label.LEFT);
        gb_add(blanking_panel, blanking_display, 1, 1, 1, 1,
            GridBagConstraints.WEST, 0, 5, 0, 0, GridBagConstraints.NONE, 0, 0);
        gb_add(display_panel2, blanking_panel, 1, 1, 1, 1,
            GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		gb_add(display_panel, display_panel2, 0, 0, 1, 1,
			GridBagConstraints.NORTH, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 1);



	// ---------------------------------------------------------



		video_panel = new Panel(new GridBagLayout());
		video_panel.setVisible(false);
		cardholder.add(rb.getString("GUI.CategoryPulldown.Video"), video_panel);
		video_panel2 = new Panel(new GridBagLayout());

		brightness_cap = new Label(rb.getString("GUI.Video.Brightness")+":",
			Label.RIGHT);
		brightness_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, brightness_cap, 0, 0, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		// Brightness and tint run 0..255, contrast 0..63, colour 0..127 and filter 0..3.
		brightness_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 256);
		brightness_hsb.set_preferred_size_overrides(120, 14);
		brightness_hsb.setBlockIncrement(8);
		gb_add(video_panel2, brightness_hsb, 1, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		brightness_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, brightness_display, 2, 0, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		contrast_cap = new Label(rb.getString("GUI.Video.Contrast")+":",
			Label.RIGHT);
		contrast_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, contrast_cap, 0, 1, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		contrast_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 64);
		contrast_hsb.set_preferred_size_overrides(120, 14);
		contrast_hsb.setBlockIncrement(2);
		gb_add(video_panel2, contrast_hsb, 1, 1, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		contrast_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, contrast_display, 2, 1, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		color_cap = new Label(rb.getString("GUI.Video.Color")+":",
			Label.RIGHT);
		color_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, color_cap, 0, 2, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		color_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 128);
		color_hsb.set_preferred_size_overrides(120, 14);
		color_hsb.setBlockIncrement(4);
		gb_add(video_panel2, color_hsb, 1, 2, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		color_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, color_display, 2, 2, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		tint_cap = new Label(rb.getString("GUI.Video.Tint")+":",
			Label.RIGHT);
		tint_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, tint_cap, 0, 3, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		tint_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 256);
		tint_hsb.set_preferred_size_overrides(120, 14);
		tint_hsb.setBlockIncrement(8);
		gb_add(video_panel2, tint_hsb, 1, 3, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		tint_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, tint_display, 2, 3, 1, 1,
			GridBagConstraints.WEST, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		filter_cap = new Label(rb.getString("GUI.Video.Filter")+":",
			Label.RIGHT);
		filter_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, filter_cap, 0, 4, 1, 1,
			GridBagConstraints.EAST, 10, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		filter_hsb = new CScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 4);
		filter_hsb.set_preferred_size_overrides(120, 14);
		filter_hsb.setBlockIncrement(1);
		gb_add(video_panel2, filter_hsb, 1, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		filter_display = new CLabel("", Label.RIGHT);
		gb_add(video_panel2, filter_display, 2, 4, 1, 1,
			GridBagConstraints.WEST, 10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		trap_cap = new Label(rb.getString("GUI.Video.ColorTrap")+":",
			Label.RIGHT);
		trap_cap.setFont(new Font("Dialog", Font.BOLD, 12));
		gb_add(video_panel2, trap_cap, 0, 5, 1, 1,
			GridBagConstraints.EAST, 0, 0, 0, 8, GridBagConstraints.NONE, 0, 0);
		trap_cb = new Checkbox("");
		// The negative left inset pulls the checkbox 5 pixels left. gb_add applies it only because
		// the right inset is positive.
		gb_add(video_panel2, trap_cb, 1, 5, 1, 1,
			GridBagConstraints.WEST, 0, -5, 0, 8, GridBagConstraints.NONE, 0, 0);

		gb_add(video_panel, video_panel2, 0, 0, 1, 1,
			GridBagConstraints.NORTH, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 1);



	// place main window above the OSD icon, or centered if it won't fit

		Toolkit tk = getToolkit();

		// Placement needs the screen size. Without a toolkit, the window keeps its default
		// position and is not packed in this block.
		if(tk != null) {
		Dimension screen_dim = tk.getScreenSize();
Debug.printme("SSS screen width = " + screen_dim.width + ", height = " + screen_dim.height);

		int temp_x = screen_dim.width/2;
		// A provisional spot set before pack; the final position is computed below from the packed
		// size.
		int temp_y = screen_dim.height/2 - OSD_ICON_HEIGHT/2 - OSD_VERT_SPACE - 60;
		// 60 is just an arbitrary amount to get the temp position for calculating
		// later on.

Debug.printme("SSS temp placing at " + temp_x + ", " + temp_y);

		setLocation(temp_x, temp_y);
		// pack makes the frame displayable, which runs addNotify and its readout width overrides
		// before the size is measured.
		pack();

		Dimension main_window_dim = getSize();
Debug.printme("SSS dialog width = " + main_window_dim.width + ", height = " + main_window_dim.height);

		// Centres the window horizontally and puts its bottom edge OSD_VERT_SPACE above the icon,
		// which sits centred on screen. For a 1280x1024 screen and a 400x300 window: x = 640 - 200
		// = 440 and y = 512 - 64 - 300 - 16 = 132.
		int x = screen_dim.width/2 - main_window_dim.width/2;
		int y = (screen_dim.height/2 - OSD_ICON_HEIGHT/2 - main_window_dim.height - OSD_VERT_SPACE);

		// A window too tall to fit above the icon is centred instead. With a 500-pixel-high
		// window, y would be -68, so it becomes 512 - 250 = 262.
		if(y < 0) {
			y = (screen_dim.height/2 - main_window_dim.height/2);
		}
		// Clamps to the top-left corner for windows larger than the screen.
		if(x < 0) x = 0;
		if(y < 0) y = 0;

Debug.printme("SSS placing at " + x + ", " + y);
		this.setLocation(x, y);
		}



		((CardLayout)cardholder.getLayout()).show(cardholder,
			rb.getString("GUI.CategoryPulldown.AudioOutput"));

		// Each slot index is the setting number also passed to DevControl and tested by the
		// index-specific branches: 6 balance, 7 and 8 tone, 9 output select, 13 acceleration, 14
		// resolution, 15 blanking. The fill order must stay aligned with those numbers.
		control = new Component[NUM_DEVS];
		display = new Component[NUM_DEVS];

		int i = 0;

	// audio input

		control[i] = mic_gain_hsb;				display[i++] = mic_gain_display;
		control[i] = line_gain_left_hsb;		display[i++] = line_gain_left_display;
		control[i] = line_gain_right_hsb;		display[i++] = line_gain_right_display;

		// Slot 3 is the input select pair, read through get_selected_checkbox; it has no readout.
		CheckboxHolder ch_holder_input = new CheckboxHolder(2);
		ch_holder_input.hold_checkbox(0, input_sel_rad1);
		ch_holder_input.hold_checkbox(1, input_sel_rad2);

		control[i] = ch_holder_input;			display[i++] = null;
		control[i] = mon_vol_hsb;				display[i++] = mon_vol_display;

	// audio output

		control[i] = vol_hsb;					display[i++] = vol_display;
		control[i] = balance_hsb;				display[i++] = balance_display;
		control[i] = treble_hsb;				display[i++] = treble_display;
		control[i] = bass_hsb;					display[i++] = bass_display;

		// Slot 9, the output select trio, is the one holder with a special encoding in
		// get_control_value, set_control_value and ItemL.
		CheckboxHolder ch_holder_output = new CheckboxHolder(3);
		ch_holder_output.hold_checkbox(0, output_sel_rad1);
		ch_holder_output.hold_checkbox(1, output_sel_rad2);
		ch_holder_output.hold_checkbox(2, output_sel_rad3);

		control[i] = ch_holder_output;			display[i++] = null;
		control[i] = mute_cb;					display[i++] = null;
		control[i] = enhance_cb;				display[i++] = null;

	// mouse
	// note that the setting order is the reverse of the UI order.

		control[i] = threshold_hsb;				display[i++] = threshold_display;
		// Acceleration lands on slot 13, which the scaling code relies on; threshold sits on slot
		// 12.
		control[i] = accel_hsb;					display[i++] = accel_display;

	// display

		control[i] = res_choice;				display[i++] = null;
		// Slot 15 is blanking. Slot 16 stays empty, so lookups and value calls on it yield -1 or
		// false.
		control[i] = blanking_hsb;				display[i++] = blanking_display;
		control[i] = null;
		display[i++] = null;

		control[i] = brightness_hsb;			display[i++] =	brightness_display;
		control[i] = contrast_hsb;				display[i++] =	contrast_display;
		control[i] = color_hsb;					display[i++] =	color_display;
		control[i] = tint_hsb;					display[i++] =	tint_display;
		control[i] = filter_hsb;				display[i++] =	filter_display;
		control[i] = trap_cb;					display[i++] =	null;
		// Slot 23 is likewise empty, and the fill ends at exactly NUM_DEVS entries.
		control[i] = null;
		display[i++] = null;

		// One dialog serves both resolution prompts and is also watched by TimeoutThread.
		conf_dialog = new CDialog(this, rb.getString("GUI.ConfirmationDialog.OK"),
			rb.getString("GUI.ConfirmationDialog.Cancel"));

		conf_dialog.setTitle(rb.getString("GUI.ConfirmationDialog.Title"));


	// ---------------------------------------------------------


		addWindowListener(new WindowA(this));

		// Each listener kind has one shared instance. The handlers find the setting from the event
		// source, not from which listener fired.
		AdjustmentL ad_listener = new AdjustmentL();

		mic_gain_hsb.addAdjustmentListener(ad_listener);
		line_gain_left_hsb.addAdjustmentListener(ad_listener);
		line_gain_right_hsb.addAdjustmentListener(ad_listener);

		mon_vol_hsb.addAdjustmentListener(ad_listener);
		vol_hsb.addAdjustmentListener(ad_listener);
		balance_hsb.addAdjustmentListener(ad_listener);
		treble_hsb.addAdjustmentListener(ad_listener);
		bass_hsb.addAdjustmentListener(ad_listener);
		accel_hsb.addAdjustmentListener(ad_listener);
		threshold_hsb.addAdjustmentListener(ad_listener);
		blanking_hsb.addAdjustmentListener(ad_listener);
		brightness_hsb.addAdjustmentListener(ad_listener);
		contrast_hsb.addAdjustmentListener(ad_listener);
		color_hsb.addAdjustmentListener(ad_listener);
		tint_hsb.addAdjustmentListener(ad_listener);
		filter_hsb.addAdjustmentListener(ad_listener);
		ActionL act_listener = new ActionL();
		if(test_set_button != null) test_set_button.addActionListener(act_listener);
		if(test_get_button != null) test_get_button.addActionListener(act_listener);

		// ItemL treats category_choice on its own; every other widget registered below goes
		// through the setting index path.
		ItemL item_listener = new ItemL();

		category_choice.addItemListener(item_listener);

		input_sel_rad1.addItemListener(item_listener);
		input_sel_rad2.addItemListener(item_listener);
		output_sel_rad1.addItemListener(item_listener);
		output_sel_rad2.addItemListener(item_listener);
		output_sel_rad3.addItemListener(item_listener);

		mute_cb.addItemListener(item_listener);
		enhance_cb.addItemListener(item_listener);
		res_choice.addItemListener(item_listener);
		trap_cb.addItemListener(item_listener);

		// Created after the arrays and listeners exist, and before the window's first set_visible
		// call, which calls its poll methods.
		devctl = new DevControl(this, host, port);

		// In hotkey mode the watcher thread starts first. With -e the window starts visible;
		// otherwise it stays hidden with polling paused until the hotkey fires.
		if(hotkey_mode == true)
		{
			enable_hotkey_detection(hotkey);

			if(exit_on_hotkey_mode == true)
			{
				set_visible(true);
			}
			else
			{
				set_visible(false);
			}
		}
		else
		{
			set_visible(true);
		}
	}

/**
 * Runs when the frame becomes displayable, and pack calls it. After super.addNotify it fixes each
 * readout's width to a multiple of the widest glyph. With a max advance of 10, the gain readouts
 * get 20, blanking gets 60 and the others get 30; the -1 height is passed through unchanged.
 */
public void addNotify()
{
	super.addNotify();

	Font f = vol_display.getFont();
	// A missing font or missing metrics leaves all readouts without width overrides.
	if(f == null) {
		Debug.printme("addNotify(): ERROR - couldn't get font");
		return;
	}
	FontMetrics fm = vol_display.getFontMetrics(f);
	if(fm == null) {
		Debug.printme("addNotify(): ERROR - couldn't get font metrics");
		return;
	}
	int max_adv = fm.getMaxAdvance();
	Debug.printme("max advance is " + max_adv);

	mic_gain_display.set_preferred_size_overrides(max_adv * 2, -1);
	line_gain_left_display.set_preferred_size_overrides(max_adv * 2, -1);
	line_gain_right_display.set_preferred_size_overrides(max_adv * 2, -1);
	mon_vol_display.set_preferred_size_overrides(max_adv * 2, -1);

	vol_display.set_preferred_size_overrides(max_adv * 3, -1);
	balance_display.set_preferred_size_overrides(max_adv * 3, -1);
	treble_display.set_preferred_size_overrides(max_adv * 3, -1);
	bass_display.set_preferred_size_overrides(max_adv * 3, -1);

	accel_display.set_preferred_size_overrides(max_adv * 3, -1);
	threshold_display.set_preferred_size_overrides(max_adv * 3, -1);

	blanking_display.set_preferred_size_overrides(max_adv * 6, -1);

	brightness_display.set_preferred_size_overrides(max_adv * 3, -1);
	contrast_display.set_preferred_size_overrides(max_adv * 3, -1);
	color_display.set_preferred_size_overrides(max_adv * 3, -1);
	tint_display.set_preferred_size_overrides(max_adv * 3, -1);
	filter_display.set_preferred_size_overrides(max_adv * 3, -1);
}

/**
 * Finds the setting index whose control is t, looking inside CheckboxHolder slots at each held
 * checkbox; returns -1 if nothing matches. The class test is an exact name match, so a subclass of
 * CheckboxHolder would be compared as a whole component.
 */
private int component_to_setting_index(Component t)
{
	for(int i = 0; i < NUM_DEVS; i++) {
		if(control[i] == null) continue;
		if(control[i].getClass().getName().equals("CheckboxHolder")) {
			CheckboxHolder ch = (CheckboxHolder) control[i];
			for(int j = 0; j < ch.get_num_checkboxes(); j++) {
				if(t == ch.get_checkbox(j)) return i;
			}
		} else {
			if(t == control[i]) return i;
		}
	}
	return -1;
}

/**
 * Splits the hotkey string on spaces. Shift, Ctrl, Alt and Meta set modifier flags, the first
 * other token becomes the key, and any later ones only print an error. For example, Ctrl Alt F1
 * gives ctrl and alt with key F1, while a string of modifiers alone passes a null key.
 */
private void enable_hotkey_detection(String hotkey_string)
{
	boolean shift_key = false;
	boolean ctrl_key = false;
	boolean alt_key = false;
	boolean meta_key = false;

	String key_string = null;

	StringTokenizer hstok = new StringTokenizer(hotkey_string, " ");

	while(hstok.hasMoreElements())
	{
		String t = hstok.nextToken();

		if(t.equals("Shift"))
		{
			shift_key = true;
		}
		else if(t.equals("Ctrl"))
		{
			ctrl_key = true;
		}
		else if(t.equals("Alt"))
		{
			alt_key = true;
		}
		else if(t.equals("Meta"))
		{
			meta_key = true;
		}
		else if(key_string == null)
		{
			key_string = t;
		}
		else
		{
			System.err.println(
				rb.getString("Errors.HotKey.MultipleKeys") + "\n");
		}
	}

	new HotKeyThread(this, key_string, shift_key, ctrl_key, alt_key, meta_key).start();
}

/**
 * Runs the native watchForHotKeys call off the event thread. A non-zero result ends the whole
 * program with status 1; a zero result lets the thread finish quietly.
 */
static class HotKeyThread extends Thread
{
	private final SettingsGUI gui;
	String key_string;
	boolean shift_key;
	boolean ctrl_key;
	boolean alt_key;
	boolean meta_key;

	public HotKeyThread(SettingsGUI gui, String ks, boolean shift, boolean ctrl,
		boolean alt, boolean meta)
	{
		this.gui = gui;
		key_string = ks;
		shift_key = shift;
		ctrl_key = ctrl;
		alt_key = alt;
		meta_key = meta;
	}

	public void run()
	{
		Thread.currentThread().setName("HotKey");
		int result = gui.watchForHotKeys(key_string, shift_key, ctrl_key, alt_key, meta_key);
		if(result != 0)
		{
			System.err.println(gui.rb.getString("Errors.HotKey.Exiting") + "\n");
			System.exit(1);
		}
	}
};

/**
 * Adds comp to panel with GridBagConstraints built from positional arguments. row feeds gridx and
 * col feeds gridy, so the first coordinate is the column. Insets are set only when at least one is
 * positive, so negative values alone are dropped; the cardholder always gets 20 pixels of extra
 * internal width.
 */
private void gb_add(Container panel, Component comp, int row, int col, int width_cell,
	int height_cell, int anchor, int top_inset, int left_inset,
	int bottom_inset, int right_inset, int fill, int weight_x, int weight_y) {

// WARNING - when re-ordering or adding args to this function be sure to change all of the
// calls to this function accordingly because they just use the ordered
// default constructor.

	GridBagConstraints cons = new GridBagConstraints();
	cons.gridx = row;
	cons.gridy = col;
	cons.gridwidth = width_cell;
	cons.gridheight = height_cell;
	cons.anchor = anchor;

	if(top_inset > 0 || left_inset > 0 || bottom_inset > 0 || right_inset > 0) {
		cons.insets = new Insets(top_inset, left_inset, bottom_inset, right_inset);
	}

	cons.fill = fill;
	cons.weightx = weight_x;
	cons.weighty = weight_y;

	// extra horizontal padding for the card holder
	if(comp == cardholder) {
		cons.ipadx = 20;
	}

	panel.add(comp, cons);
}

	/**
	 * Handles the category pulldown and every checkbox or Choice that maps to a setting.
	 */
	class ItemL implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			Object t = e.getSource();

			// Switching cards relies on the selected item text being equal to the card name.
			if(t == category_choice) {
				String selected_card = category_choice.getSelectedItem();
				card_label.setText("  " + selected_card.toUpperCase());

				((CardLayout)cardholder.getLayout()).show(cardholder, selected_card);

			} else {
				// Any other source is mapped to its setting index; unknown sources are logged and
				// ignored.
				int i = component_to_setting_index((Component) t);
				if(i == -1) {
					Debug.printme("itemStateChanged(): ERROR - unknown component");
					return;
				}
				Debug.printme("gui component "+i+" got changed");
				int new_value = get_control_value(i);
				// last_value is DevControl's current value for the setting. It is the baseline for
				// the unchanged check and for rolling back a refused resolution change.
				int last_value = devctl.get_newt_value(i);

				// Carries bit 15 over from the device value when the widget value lacks it. The
				// short cast sign-extends, so 0 becomes -32768 and 2 becomes -32766, both still
				// with bit 15 set.
				if((last_value & 0x8000) != 0 && (new_value & 0x8000) == 0) {
					Debug.printme("new_value was " + new_value);
					new_value = (short) (new_value | 0x8000);
					Debug.printme("new_value adjusted is " + new_value);
				}

				Debug.printme("new_value = " + new_value + ", last_value = " + last_value);

				// Nothing is sent when the widget already matches DevControl's value.
				if(new_value == last_value) return;

				if(i == 9) {
					CheckboxHolder ch = (CheckboxHolder) control[i];
					int output_sel_value = ch.get_all_checkbox_values(true);
					Debug.printme("output sel value is " + output_sel_value);
					// make sure user is not trying to turn off all output select checkboxes:
					if(output_sel_value == 0)
					{
						// Unticking the last ticked output checkbox is undone by ticking it again,
						// and nothing is sent.
						Checkbox cb = (Checkbox) t;
						Debug.printme("force checkbox back on");
						cb.setState(true);
						return;
					}
					// With auto ticked, speaker and headphone are greyed out; with auto unticked
					// they are editable.
					if(ch.get_checkbox_state(0))
					{
						ch.get_checkbox(1).setEnabled(false);
						ch.get_checkbox(2).setEnabled(false);
					}
					else
					{
						ch.get_checkbox(1).setEnabled(true);
						ch.get_checkbox(2).setEnabled(true);
					}
					// With auto on, speaker or headphone is ticked to show what bit 15 of
					// new_value selects: a set bit ticks headphone, a clear bit ticks speaker.
					if(ch.get_checkbox_state(0))
					{
						Debug.printme("just got turned to auto\n");
						if((new_value & 0x8000) != 0)
						{
							Debug.printme("got high order bit\n");
							ch.set_checkbox_state(1, false);
							ch.set_checkbox_state(2, true);
						}
						else
						{
							Debug.printme("not high order bit\n");
							ch.set_checkbox_state(1, true);
							ch.set_checkbox_state(2, false);
						}
					}
				}

				// Every setting except resolution updates its readout and goes straight to
				// DevControl. Slot 14 goes through a two-step confirmation instead.
				if(i != 14) {
					if(display[i] != null) {
						String s = get_display_value(i, new_value);
						((Label)display[i]).setText(s);
					}
					devctl.gui_control_changed(i, new_value);
				} else {
					// The first prompt names the timeout. An answer of 0 puts the menu back to
					// last_value, and nothing is sent.
					String message = simple_msg("GUI.Display.ResRefresh.Confirm.Message1", RES_CHANGE_TIMEOUT);
					conf_dialog.set_message_text(message, true);
					conf_dialog.setVisible(true);
					int answer = conf_dialog.get_answer();
					if(answer == 0){
						set_control_value(i, last_value);
					} else {
						conf_dialog.setVisible(false);
						// The new resolution is applied first. The second prompt then runs while
						// TimeoutThread hides it after RES_CHANGE_TIMEOUT seconds if it is still
						// visible.
						devctl.gui_control_changed(i, new_value);
						conf_dialog.set_message_text(rb.getString("GUI.Display.ResRefresh.Confirm.Message2"), true);
						Thread timer = new TimeoutThread(SettingsGUI.this);
						timer.start();
						conf_dialog.setVisible(true);
						// must stop timer because it may not have expired:
						if(timer.isAlive()) {
							Debug.printme("thread still alive...killing now");
							// Interrupting a still-sleeping timer stops it from hiding the third
							// message, which is later shown in the same dialog.
							timer.interrupt();
						}

						answer = conf_dialog.get_answer();
						// An answer of 0 or -1 reverts both the menu and the device to last_value
						// and shows the third message. Any other answer keeps the new resolution.
						if(answer == 0 || answer == -1) {
							conf_dialog.setVisible(false);
							set_control_value(i, last_value);
							devctl.gui_control_changed(i, last_value);
							conf_dialog.set_message_text(rb.getString("GUI.Display.ResRefresh.Confirm.Message3"), false);
							conf_dialog.setVisible(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles button events: the two test buttons, or any registered component mapped to a
	 * setting, whose value is sent without updating a readout.
	 */
	class ActionL implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object t = e.getSource();
			if(t == test_set_button){
				devctl.dump_a_rama(-1);
			}else if(t == test_get_button){
				// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal; malformed
				// text throws NumberFormatException out of the handler.
				int index = Integer.decode(test_index_tf.getText());
				int value = get_control_value(index);
				Debug.printme("index "+index+", value "+value);
			}else{
				int i = component_to_setting_index((Component) t);
				if(i == -1) {
					Debug.printme("actionPerformed(): ERROR - unknown component");
					return;
				}
				int new_value = get_control_value(i);
Debug.printme("+++++ in SettingsGUI::actionPerformed() - setting "+i+" changed to "+new_value);

				devctl.gui_control_changed(i, new_value);
			}
		}
	}

	/**
	 * Shared by all sliders. Every value change, including each drag step, refreshes the readout
	 * and is sent to DevControl, without the unchanged-value check that ItemL applies.
	 */
	class AdjustmentL implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Object t = e.getSource();
			int new_value = 0;

			Debug.printme("event is " + e);

			int i = component_to_setting_index((Component) t);
			if(i == -1) {
				Debug.printme("adjustmentValueChanged(): ERROR - unknown component");
				return;
			}

			// For slot 13 this is already scaled to device units, so the readout is formatted from
			// that value.
			new_value = get_control_value(i);

Debug.printme("+++++ in SettingsGUI::adjustmentValueChanged() - setting "+i+" changed to "+new_value);

			if(display[i] != null) {
Debug.printme("XXX 1");
				String s = get_display_value(i, new_value);
Debug.printme("XXX 2");
				((Label)display[i]).setText(s);
			}
Debug.printme("XXX 3");
			devctl.gui_control_changed(i, new_value);
		}
	}


/**
 * Native process, LWP and thread ids; printThreadInfo is their only caller here.
 */
public static native int getPID();
public static native int getLWPID();
public static native int getTID();

/**
 * Writes one line with the three ids through Debug.printfile, prefixed by s.
 */
static public void printThreadInfo(String s)
{
	int processID = getPID();
	int threadID = getTID();
	int lwpID = getLWPID();
	Debug.printfile(s + ": pid = " + processID + ", tid = " + threadID + ", lwpid = " + lwpID + "\n");
}

public native boolean privilegedUser();

	// Returns the current widget value of a setting, or -1 if it can't be read.
	public int get_control_value(int index) {
		int t = 0;

		// maps resolution menu position to the resolution code
		final int[] get_array = new int[16];

		// Rebuilt on each call. Position 0 keeps the default 0, so the first menu entry reads as
		// code 0, while position 2 reads as 14. It is the inverse of set_array in
		// set_control_value.
		get_array[1] = 1;
		get_array[2] = 14;
		get_array[3] = 2;
		get_array[4] = 15;
		get_array[5] = 3;
		get_array[6] = 4;
		get_array[7] = 5;
		get_array[8] = 13;
		get_array[9] = 6;
		get_array[10] = 7;
		get_array[11] = 8;
		get_array[12] = 9;
		get_array[13] = 10;
		get_array[14] = 11;
		get_array[15] = 12;

		// The empty slots 16 and 23 read as -1; indexes outside 0..23 throw
		// ArrayIndexOutOfBoundsException.
		if(control[index] == null) return -1;

		// Dispatches on the exact runtime class name, so subclasses of the listed AWT classes fall
		// through to the final -1 branch. CScrollbar and CheckboxHolder must stay in the default
		// package for these names to match.
		String class_name = control[index].getClass().getName();

		if(class_name.equals("CScrollbar")) {
			t = ((CScrollbar) control[index]).getValue();
			// acceleration slider is scaled to device units
			if(index == 13){
				// Integer division: slider 10 gives 10 * 128 / 5 = 256, and slider 3 gives 384 / 5
				// = 76.
				t = (t * 128) / 5;
			}
		} else if(class_name.equals("java.awt.Checkbox")) {
			if(((Checkbox) control[index]).getState()) {
				t = 1;
			} else {
				t = 0;
			}
		} else if(class_name.equals("CheckboxHolder")) {
			if(index == 9){
				// map the checkbox combination to the output select value
				int i = ((CheckboxHolder) control[index]).get_all_checkbox_values(true);
				// The combined value becomes the output select code: 1 gives 2, 2 gives 1, 3 gives
				// 3, 5 gives 0x8000, and 6 or anything else gives 0.
				switch(i){
					case 1:
						t = 2;
						break;
					case 2:
						t = 1;
						break;
					case 3:
						t = 3;
						break;
					case 5:
						t = 0x8000;
						break;
					case 6:
						t = 0;
						break;
					default:
						t = 0;
						break;
				}
			} else {
				// Other holders return the position of their selected checkbox.
				t = ((CheckboxHolder) control[index]).get_selected_checkbox();
			}
		} else if(class_name.equals("java.awt.TextField")) {
			String temp = ((TextField) control[index]).getText();
			try{
				t = Integer.decode(temp).intValue();
			}catch(NumberFormatException e){
				return -1;
			}
		} else if(class_name.equals("java.awt.Choice")) {
			t = ((Choice) control[index]).getSelectedIndex();
			// A resolution menu position is translated to a device code; other Choice slots return
			// the raw position.
			if(index == 14) {
				t = get_array[t];
			}
		} else {
			return -1;
		}

		return t;
	}

	/**
	 * Formats a setting value for its readout label. Blanking shows as Off or minutes, balance as
	 * a direction and distance from 32, tone as a signed offset from 6, and acceleration as the
	 * device value scaled back to the slider and divided by ten. Anything else is shown as the
	 * plain number.
	 */
	public String get_display_value(int setting_index, int value) {
		String s = null;

		switch(setting_index) {
			case 15:
				// 0 reads Off, 1 uses the singular resource string, and 5 gives 5 followed by the
				// plural one.
				if (value == 0)
					s = rb.getString("GUI.Display.ScreenBlank.Off");
				else if (value == 1)
					s = value + " " + rb.getString("GUI.Display.ScreenBlank.Minute");
				else
					s = value + " " + rb.getString("GUI.Display.ScreenBlank.Minutes");
				break;
			case 6:
				if (value == BALANCE_MIDDLE) s = "0";
				else if (value < BALANCE_MIDDLE) s = "< " + (BALANCE_MIDDLE - value);
				else s = "> " + (value - BALANCE_MIDDLE);
				break;
			case 8:
			case 7:
				if (value == TONE_MIDDLE) s = "0";
				else if (value < TONE_MIDDLE) s = "-" + (TONE_MIDDLE - value);
				else s = "+" + (value - TONE_MIDDLE);
				break;
			case 13:
				// Acceleration 256 gives round(1280 / 128) = 10, shown as 1.0; the smallest device
				// value, 25, gives round(0.98) = 1, shown as 0.1.
				s = Float.toString(Math.round((value * 5) / 128.0f) / 10.0f);
				break;
			default:
				s = "" + value;
				break;
		}
		return s;
	}

	// Sets a setting's widget (and its display) from a value.
	// Returns false if the control is missing or the value can't be shown.
	public boolean set_control_value(int index, int value) {
		// value_copy keeps the device value for slot 13, so the readout below is formatted from
		// device units rather than slider units.
		int value_copy = 0;

		// maps resolution code to the resolution menu position
		final int[] set_array = new int[16];

		// Inverse of get_array: code 14 selects menu position 2 and code 0 selects position 0.
		// Codes outside 0..15 throw ArrayIndexOutOfBoundsException.
		set_array[1] = 1;
		set_array[2] = 3;
		set_array[3] = 5;
		set_array[4] = 6;
		set_array[5] = 7;
		set_array[6] = 9;
		set_array[7] = 10;
		set_array[8] = 11;
		set_array[9] = 12;
		set_array[10] = 13;
		set_array[11] = 14;
		set_array[12] = 15;
		set_array[13] = 8;
		set_array[14] = 2;
		set_array[15] = 4;

		if(control[index] == null) return false;
Debug.printme("+++++ in SettingsGUI::set_control_value ("+index+", "+value+")");

		String class_name = control[index].getClass().getName();

		if(class_name.equals("CScrollbar")) {
if(index == 13){
	value_copy = value;
	// Device value 256 becomes slider value round(1280 / 128) = 10, undoing the scaling in
	// get_control_value.
	value = Math.round((value * 5) / 128.0f);
}
Debug.printme("about to call setValue ("+value+")");
			((CScrollbar) control[index]).setValue(value);
if(index == 13){
	value = value_copy;
}
		} else if(class_name.equals("java.awt.Checkbox")) {
			// Plain checkboxes accept only 0 or 1; any other value returns false without touching
			// the readout.
			switch(value) {
				case 0:
					((Checkbox) control[index]).setState(false);
					break;
				case 1:
					((Checkbox) control[index]).setState(true);
					break;
				default:
					return false;
			}
		} else if(class_name.equals("CheckboxHolder")) {
			if(index == 9) {
				boolean cbvalue[] = new boolean[3];

				CheckboxHolder ch = (CheckboxHolder) control[index];

				boolean high_bit = false;

				// Bit 15 is split off first, and it only matters when the remaining value is 0,
				// which means auto.
				if((value & 0x8000) != 0)
				{
					value &= 0x7fff;
					high_bit = true;
				}

				// Decoding: 0 is auto with speaker shown, 0x8000 is auto with headphone shown, 1
				// is speaker only, 2 is headphone only, and 3 is both. Any other value ticks none
				// of the three.
				if(value == 0)
				{
Debug.printme("set checkboxes case 1\n");
					// auto mode is on
					cbvalue[0] = true;

					// turn off or on speaker and headphone dependent on high order
					// bit:

					if(high_bit == true)
					{
						cbvalue[1] = false;
						cbvalue[2] = true;
					}
					else
					{
						cbvalue[1] = true;
						cbvalue[2] = false;
					}
				}
				else
				{
Debug.printme("set checkboxes case 2\n");
					// auto mode is off

					cbvalue[0] = false;

					if(value == 1 || value == 3)
					{
						cbvalue[1] = true;
					}
					else
					{
						cbvalue[1] = false;
					}

					if(value == 2 || value == 3)
					{
						cbvalue[2] = true;
					}
					else
					{
						cbvalue[2] = false;
					}
				}

Debug.printme("cbvalue[0] = " + cbvalue[0]);
Debug.printme("cbvalue[1] = " + cbvalue[1]);
Debug.printme("cbvalue[2] = " + cbvalue[2]);

				ch.set_checkbox_state(0, cbvalue[0]);
				ch.set_checkbox_state(1, cbvalue[1]);
				ch.set_checkbox_state(2, cbvalue[2]);

				// Same enable rule as in ItemL: auto greys out the other two checkboxes.
				if(cbvalue[0])
				{
					ch.get_checkbox(1).setEnabled(false);
					ch.get_checkbox(2).setEnabled(false);
				}
				else
				{
					ch.get_checkbox(1).setEnabled(true);
					ch.get_checkbox(2).setEnabled(true);
				}
			} else {
				((CheckboxHolder) control[index]).set_checkbox_state(value, true);
			}
		} else if(class_name.equals("java.awt.TextField")) {
			((TextField) control[index]).setText(Integer.toString(value));
		} else if(class_name.equals("java.awt.Choice")) {
			// Slot 14 translates the device code to a menu position before selecting it.
			if(index == 14) {
				value = set_array[value];
			}
			((Choice) control[index]).select(value);
		} else {
			return false;
		}

		// The readout is formatted from value, which for slot 13 has been restored to device
		// units.
		if(display[index] != null) {
			String s = get_display_value(index, value);
			((Label)display[index]).setText(s);
		}

		return true;
	}

	/**
	 * Enables or greys out the widget of one setting, and empty slots are ignored. For
	 * CheckboxHolder slots, setEnabled is called on the holder itself.
	 */
	public void set_control_state(int index, boolean state) {
		Debug.printme("%%% in set_control_state ("+index+", "+state+")");
		if(control[index] == null) return;
		control[index].setEnabled(state);
	}

	private void usage() {
		System.err.print(rb.getString("Errors.CommandLine.Usage")+"\n\n");
	}

	static {
		// Loaded when the class initialises, before main runs, so a missing hotkey library stops
		// startup with UnsatisfiedLinkError even when hotkey mode is not used.
		System.loadLibrary("hotkey");
	}

	/**
	 * Native watcher; HotKeyThread treats any non-zero return as fatal.
	 */
	public native int watchForHotKeys(String hot_key, boolean shift_modifier,
		boolean ctrl_modifier, boolean alt_modifier, boolean meta_modifier);

	/**
	 * All the work happens in the constructor. AWT and the threads started there keep the JVM
	 * running after main returns.
	 */
	public static void main(String[] args) {
		new SettingsGUI(args);
	}

	/**
	 * Lists the parent thread group, or the current one if it has no parent, and prints up to 30
	 * of its threads; enumerate silently drops any beyond the array size.
	 */
	public void printDebugInfo(){
		System.out.println("----------------------------------------------");
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		ThreadGroup p = tg.getParent();
		if(p != null){
			p.list();
		}else{
			tg.list();
		}
		System.out.println(" ");

		final int ARRAY_SIZE = 30;
		Thread t[] = new Thread[ARRAY_SIZE];
		(p != null ? p : tg).enumerate(t);
		for(int i = 0; i < t.length; i++){
			if(t[i] != null){
				System.out.println(i + ": " + t[i].toString());
			}
		}
		System.out.println("----------------------------------------------");
	}

	/* ---------------------------------------------------------- */
	private String simple_msg(String key, int what) {
		// Each overload formats a bundle message with one {0} argument. The int is turned into a
		// string first, so MessageFormat inserts it without locale grouping: 10000 stays 10000
		// rather than becoming 10,000.
		Object[] ia = {Integer.toString(what)};
		return MessageFormat.format(rb.getString(key), ia);
	}
	private String simple_msg(String key, char what) {
		Object[] ca = {String.valueOf(what)};
		return MessageFormat.format(rb.getString(key), ca);
	}
	private String simple_msg(String key, String what) {
		Object[] sa = {what};
		return MessageFormat.format(rb.getString(key), sa);
	}
	/* ---------------------------------------------------------- */
	public void set_visible(boolean state)
	{
		// Polling is resumed before the window is shown and paused before it is hidden.
		if(state == true) {
			devctl.poll_continue();
		} else {
			devctl.poll_pause();
		}
		super.setVisible(state);
	}
	/* ---------------------------------------------------------- */
	public void toggle_visibility()
	{
Debug.printme("XXX visibility toggled\n");
		// With -e, the hotkey ends the program instead of hiding the window.
		if(exit_on_hotkey_mode == true) System.exit(0);

		// The same pairing as set_visible, but polling changes after the visibility does.
		if(isVisible())
		{
			setVisible(false);
			devctl.poll_pause();
		}
		else
		{
			setVisible(true);
			devctl.poll_continue();
		}
	}
	/* ---------------------------------------------------------- */
	public void post_error(String key)
	{
		// Created on first use and reused afterwards. Hiding it before changing the text makes a
		// repeated error pop up again.
		if(error_dialog == null) {
			error_dialog = new CDialog(this, rb.getString("GUI.ErrorDialog.OK"),
				rb.getString("GUI.ErrorDialog.Cancel"));
			error_dialog.set_title(rb.getString("GUI.ErrorDialog.Title"));
		}

		error_dialog.setVisible(false);
		error_dialog.set_message_text(rb.getString(key), false);
		error_dialog.setVisible(true);
	}
	/* ---------------------------------------------------------- */
	public void unpost_all_errors()
	{
		// Does nothing if no error dialog exists or if it is already hidden.
		if(error_dialog != null && error_dialog.isVisible()) error_dialog.setVisible(false);
	}
	/* ---------------------------------------------------------- */
	public static native void printThread(String s);

	/* ---------------------------------------------------------- */

	static class TimeoutThread extends Thread
	{
		private final SettingsGUI gui;

		TimeoutThread(SettingsGUI gui) {
			this.gui = gui;
		}

		/**
		 * Sleeps RES_CHANGE_TIMEOUT seconds (10 000 ms), then hides conf_dialog if it is still up.
		 * An interrupt from ItemL ends it early without touching the dialog.
		 */
		public void run()
		{
			Thread.currentThread().setName("TimeoutThread");
Debug.printme("in TimeoutThread::run");
			try{
Debug.printme("before sleep");
				Thread.sleep(RES_CHANGE_TIMEOUT * 1000);
Debug.printme("after sleep");
				// if dialog is still up, close it
				if(gui.conf_dialog.isVisible()) {
Debug.printme("dialog still visible after timeout - closing now.");
					gui.conf_dialog.setVisible(false);
				}
			}catch(InterruptedException e){
				Debug.printme("stopped: answered before the timeout");
			}
		}
	}

	/* ---------------------------------------------------------- */

	static class WindowA extends WindowAdapter {
		private final SettingsGUI gui;
		WindowA(SettingsGUI gui) {
			this.gui = gui;
		}
		/**
		 * In plain hotkey mode, closing the frame only hides it and pauses polling, and the
		 * watcher keeps running. In every other case the frame is disposed and the program exits
		 * with status 0.
		 */
		public void windowClosing(final WindowEvent e){
			if(e.getSource() == gui){
				if(gui.hotkey_mode == true && gui.exit_on_hotkey_mode == false) {
					// put back into hotkey mode
					gui.set_visible(false);
				} else {
					gui.setVisible(false);
					gui.dispose();
					System.exit(0);
				}
			}
		}
		/**
		 * Restoring from an icon resumes polling; iconifying pauses it.
		 */
		public void windowDeiconified(WindowEvent e){

Debug.printme("XXX window de-iconified\n");
			if(e.getSource() == gui){
				gui.devctl.poll_continue();
			}

		}
		public void windowIconified(WindowEvent e){

Debug.printme("XXX window iconified\n");
			if(e.getSource() == gui){
				gui.devctl.poll_pause();
			}

		}
	}
}
