import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

/**
 * Polls the desktop over UDP for device settings and keeps each setting's slider and device value
 * in step. It runs as its own thread and observes the Session for connect and disconnect.
 */
public class DevControl extends Thread implements Observer {

  private SettingsGUI settings_gui;
  private DatagramSocket dsocket;
  private boolean reader_started = false;

  /**
   * Per-setting state, indexed by setting number. Arrays are sized MAX_NUM_DEVS, but most loops
   * only cover the first NUM_DEVS.
   */
  class ModelInfo {

    /**
     * A last_val_sent of -1 marks that nothing has been sent yet. A last_sent_time of 0 marks that
     * no response is pending.
     */
    public ModelInfo () {
      for (int i = 0; i < MAX_NUM_DEVS; i++) {
        send_to_newt_enabled[i] = true;
	newt_val[i] = 0;
	gui_val[i] = 0;
	last_val_sent[i][0] = -1;
	last_val_sent[i][1] = -1;
	last_sent_time[i] = 0;
	}
      }

    boolean got_initial_settings = false;
    String model_name;
    int num_settings;
    /* hacks! we should find the actual max from the device config msg */
    boolean [] read_only = new boolean[MAX_NUM_DEVS];
    boolean [] send_to_newt_enabled = new boolean[MAX_NUM_DEVS];
    short [] newt_val = new short [MAX_NUM_DEVS];
    short [] gui_val = new short [MAX_NUM_DEVS];
    /**
     * [i][0] is the most recent value sent for setting i and [i][1] the one before it. Bounce
     * detection compares the two.
     */
    short [][] last_val_sent = new short[MAX_NUM_DEVS][2];
    long [] last_sent_time = new long[MAX_NUM_DEVS];

    public void print () {
      for (int i = 0; i < num_settings; i++) {
        Debug.printme (i + " " + settings_names [i] + " " + read_only[i] + " " + newt_val[i]);
        }
      }
    }

  static final int QUERY_LEN = 48;
  static final int NEWT_HEADER_LEN = 16;
  static final int EXTRA_SETTING_LEN = 8;
  static final int MAX_NUM_DEVS = 256;

  static final int NUM_DEVS = 24;

  /**
   * The top byte is the opcode and the low 24 bits carry a sequence number, so a sequence must
   * stay below N_MAX_SEQ.
   */
  static final int N_DAMAGE_REPAIR =  0xac000000; //2885681152
  static final int N_DEVICE_CTRL =    0xd8000000; //3623878656
  static final int N_MODEL_INFO =     0xc6000000; //3321888768
  static final int N_MAX_SEQ =        0x00ffffff; //16M
  static final int N_KBD_STATE  =     0xc1000000; //3238002688
  static final int N_PTR_STATE  =     0xc2000000; //3254779904
  static final int N_ACTIVE_REG_OBSOLETE = 0xc3000000; //3271557120

  static final int STATUS=-1;
  static final int PING =-2;
  static final int NONE=-3;

  static final int SOCKET_TIMEOUT = 1000; // in milliseconds
  static final int SOCKET_RETRY_WAIT = 3000; // in milliseconds

  static final int SEND_DEVCTL_INTERVAL = 5000; // length of idle time before a status is sent
  static final int SEND_PING_INTERVAL = 1000; // length of idle time before a ping is sent
  static final int CHK_RESPONSES_INTERVAL = 1000;
  static final int MAX_RESPONSE_TIME = 3000;
  static final int NO_DEVCTL_TIMEOUT = 8000; // in ms.  an error is posted if no
					     // device control message arrives in time

  private long start_time;
  private long last_outgoing_packet_time;
  private long last_outgoing_devctl_time;
  private long last_response_check_time;
  private long last_incoming_devctl_time;

  /* per setting, ModelInfo keeps:

     enabled, a bool signalling whether to send the value to the
     newt when the GUI control changes

     newt value, which is the most recent value received from the newt

     gui value, which is the most recent value set in the GUI

     the read_only array keeps track of which are read-write or
     read-only
  */

  private ModelInfo mi;
  private int header_sequence; // sent as a 16-bit value
  private int epoch;
  private int cmd_sequence;  // 3 bytes, reset (and epoch bumped)
			     // when it wraps
  private short contract;
  private boolean using_session;
  private Session session;
  private String target_host;
  private int target_port;
  private InetAddress target_in_addr;
  private boolean connected;
  private boolean first_send = true;
  private volatile boolean do_poll = true;

/* setting names, in order of setting number */

private String [] settings_names = {
  "mic_gain",		/* 0 */
  "linein_l_gain",
  "linein_r_gain",
  "input_select",
  "sidetone_attn",	/* 4 */
  "amp_volume",
  "amp_balance",
  "amp_treble",
  "amp_bass",
  "amp_out",		/* 9 */
  "amp_mute",
  "amp_enhance",
  "mouse_thresh",
  "mouse_velocity",
  "disp_rez",		/* 14 */
  "disp_blank",
  "vidin_select",
  "vidin_bright",
  "vidin_contrast",
  "vidin_color",	/* 19 */
  "vidin_tint",
  "vidin_filter",
  "vidin_trap",
  "vidin_colorkill"
  };

  /**
   * settings_gui must be assigned before initialize(), which uses it. The thread is started last,
   * once the target fields are set.
   */
  public DevControl (SettingsGUI gui, String host, int port) {
    Debug.printme ("in DevControl constructor");

    start_time = System.currentTimeMillis ();
    settings_gui = gui;
    connected = false;
    initialize ();

    // A null host or a port of -1 selects the session manager instead of a fixed target.
    if (host == null || port == -1) {
      Debug.printme ("getting session info and connecting to session manager");
      using_session = true;
      session = new Session ();
      session.addObserver (this);
      if (session.joined_session ()) {
        Debug.printme ("joined session.");
        session.print ();
	}
      else {
        Debug.printme ("couldn't join");
	settings_gui.post_error ("Errors.Connection.SessionManager");
	System.exit (0);
	}
      connected = true;
      }
    else {
      using_session = false;
      target_host = host;
      target_port = port;
      // If the host cannot be resolved, target_in_addr stays null and send_cmd skips every send.
      try {
	target_in_addr = InetAddress.getByName (target_host);
	}
      catch (UnknownHostException uhe) {
	/* target_in_addr stays unset */
	}
      Debug.printme ("using overrides - " + target_host + " " + target_port);
      }

    start ();
    }

  /**
   * For example, 0x8005 in setting 0 becomes 5 and 0x0005 stays 5, so the sign bit never reaches
   * the GUI for these two settings.
   */
  private short adjust_value (int dev_num, int v) {

    /* this is to deal with idiosyncracies in
       specific devices....adjusting values received
       from the newt for the UI */

    /* in settings 0 and 16 the sign is stuffed into the MSB, so we
       must shave off the MSB before the value goes to the GUI */

    if (dev_num == 0 || dev_num == 16) {
      v &= 32767;
      }
    return (short) v;
    }

  /**
   * Big-endian: bytes 0x01, 0x2c give 300, and 0xff, 0xff give -1 once cast to short.
   */
  private short build_short (byte b1, byte b2) {
    return (short) (((b1 & 0xff) * 256) + (b2 & 0xff));
    }

  /**
   * Resends the last value to any setting whose response has been outstanding longer than
   * MAX_RESPONSE_TIME. Returns true if any response is still pending.
   */
  private boolean check_for_missing_responses () {
    long t = System.currentTimeMillis ();
    boolean waiting_for_responses = false;

    for (int i = 0; i < NUM_DEVS; i++) {
      if (mi.last_sent_time[i] != 0) {
        waiting_for_responses = true;
        if (t > mi.last_sent_time[i] + MAX_RESPONSE_TIME) {
	  Debug.printme ("TIMEOUT waiting for response on setting " + i);
	  Debug.printme ("  last was " + mi.last_val_sent[i][0]);
	  // send_cmd shifts this same value into both history slots. If the device again echoes an
	  // unchanged value, the next MODEL_INFO treats it as a bounce.
	  send_cmd (i, mi.newt_val[i], mi.last_val_sent[i][0], NONE, 0, 0);
	  }
	}
      }

    last_response_check_time = System.currentTimeMillis ();
    return waiting_for_responses;
    }

  private void clear_all_times () {
    for (int i = 0; i < NUM_DEVS; i++) {
      mi.last_sent_time[i] = 0;
      }
    }

  public void dump_a_rama (int dev_num) {
    int first_dev, last_dev;

    if (dev_num == -1) {
      first_dev = 0;
      last_dev = NUM_DEVS - 1;
      }
    else {
      first_dev = dev_num;
      last_dev = dev_num;
      }

    Debug.printme ("  indx \tsg \tenable \tgui \tnewt \tlval0 \tlval1 \tltime");
    for (int i = first_dev; i <= last_dev; i++) {
      int gui_val = settings_gui.get_control_value (i);
      Debug.printme ("  " + i + "\t" + gui_val + "\t" + mi.send_to_newt_enabled[i] + 
                          "\t" + mi.gui_val[i] + "\t" + mi.newt_val[i] +
                          "\t" + mi.last_val_sent[i][0] +
                          "\t" + mi.last_val_sent[i][1] + 
			  "\t" + mi.last_sent_time[i]); 
      } 
    }

  /**
   * Bits are read MSB first: setting 0 is bit 7 of the first mask byte, setting 7 is bit 0, and
   * setting 8 is bit 7 of the next byte.
   */
  private void extract_read_only_bits (byte [] data, int offset, int num_settings) {

    /* note: we should really check the length field and make sure
       we're not reading outside of the limits of the data. */

    int byte_num = 0;
    int bit_num = 7;
    for (int i = 0; i < num_settings; i++) {
      mi.read_only[i] = is_bit_set (data[offset + byte_num], bit_num);
      Debug.printme ("%%% mi.read_only[" + i + "] = " + mi.read_only[i]);
      if (bit_num == 0) {
	bit_num = 7;
	byte_num += 1;
        }
      else bit_num -= 1;
      }

    /* we should probably check that the read-only bits don't change
       for one device */
    }

  /**
   * Returns true for messages to drop: header-only replies to pings, and keyboard, pointer and
   * obsolete active-region messages. The opcode is the first byte after the 16-byte header.
   */
  private boolean filter_message (byte [] data, int data_len) {
    int kbd_opcode = N_KBD_STATE >>> 24;
    int ptr_opcode = N_PTR_STATE >>> 24;
    int seval_opcode = N_ACTIVE_REG_OBSOLETE >>> 24;

    if (data_len <= NEWT_HEADER_LEN) {

      /* header-only messages are the replies to the pings we sent */

      return true;
      }

    int opcode = data[NEWT_HEADER_LEN] & 0xff;

    if (opcode == kbd_opcode ||
	opcode == ptr_opcode ||
	opcode == seval_opcode) {
      return true;
      }
    else {
      return false;
      }
    }

  /**
   * Only MODEL_INFO messages are handled. After the 16-byte header and opcode, the name length
   * sits at offset 22, followed by the name, the setting count, the read-only mask, and 16-bit
   * values starting on an even offset.
   */
  private synchronized void find_info (byte [] data, int data_len) {

    /* if we got a message that is in response to something that we
       had sent previously, then there will be an element in the last_sent_time
       array, in which case we should update the gui and newt values to
       be what we got back.  note that properly stamping the messages
       is required to be able to determine what the response was for */ 
    /* note that i believe that after sending a change command, the
       gui message we'll get directly afterward should just echo the
       message we sent */

    int msg_type = N_MODEL_INFO >>> 24;

    if (using_session && !connected) {
      Debug.printme ("***** we're not connected!!");
      }

    if (data_len <= NEWT_HEADER_LEN) {
      return;
      }

    if ((data[NEWT_HEADER_LEN] & 0xff) != msg_type) {
      return;
      }

    last_incoming_devctl_time = System.currentTimeMillis ();
    // Any MODEL_INFO counts as the response to every outstanding send, so nothing is resent after
    // one arrives.
    clear_all_times ();


    int start_offset = NEWT_HEADER_LEN + 6;

    // start_offset is now pointing at the length of the model name

    int temp_offset = start_offset;
    if (temp_offset >= data_len) {
      return;
      }
    int len = data [temp_offset];
    if (len < 0) {
      return;
      }

    if (mi.got_initial_settings == false) {

      /* initial response to the ping */

      temp_offset += 1;  // point to beginning of the name
      Debug.printme ("MMMMMM name begins at offset " + temp_offset);
      // Makes sure the count byte that follows the name lies inside the packet.
      if (temp_offset + len >= data_len) {
        return;
        }
      int count = data [temp_offset + len];
      // With len = 5, the name is at 23..27, the count at 28 and, for 24 settings, the mask at
      // 29..31. That gives values_offset 32, already even, and 24 values need data_len of at least
      // 80.
      int values_offset = temp_offset + len + 1 + count / 8;
      if ((values_offset & 0x1) == 1) {
        values_offset += 1;
        }
      // The count is a signed byte, so values above 127 arrive negative and the message is
      // ignored.
      if (count < 0 || values_offset + count * 2 > data_len) {
        return;
        }
      ByteArrayOutputStream name = new ByteArrayOutputStream (len + 1);
      name.write (data, temp_offset, len);
      mi.model_name = name.toString ();
      Debug.printme ("MMMMMM model_name is " + mi.model_name);

      // this should be setting equal to the number of settings
      temp_offset += len;
      mi.num_settings = data [temp_offset];
      extract_read_only_bits (data, temp_offset + 1, mi.num_settings);

      temp_offset += 1;	/* temp_offset is at the mask of bits that
			   indicate which are read-only */
      temp_offset += mi.num_settings / 8;

      Debug.printme ("MMMMMM settings begin at offset " + temp_offset);
      if ((temp_offset & 0x1) == 1) {
	temp_offset += 1;  // bump to beyond the even boundary
        }
      Debug.printme ("MMMMMM settings begin at offset " + temp_offset);

      /* here, we're at the start of the current setttings */

      for (int i = 0; i < mi.num_settings; i++) {
	int incoming_val = build_short (data[temp_offset + i*2], data[temp_offset + i*2 + 1]);
	incoming_val = adjust_value (i, incoming_val);
	mi.newt_val[i] = (short) incoming_val;
	}

      mi.got_initial_settings = true;

      /* set the controls to the current values */

      for (int i = 0; i < NUM_DEVS; i++) {
	settings_gui.set_control_value (i, mi.newt_val[i]);
	}

      // gray out read only devices

      for (int i = 0; i < NUM_DEVS; i++) {
	if (mi.read_only[i]) {
	  settings_gui.set_control_state (i, false);
	  }
	}
      }

    else {
      Debug.printme ("+++++ in DevControl::find_info () - got subsequent MODEL_INFO");
      /* this is in response to a set request or ping */

      temp_offset += 1;

      /* skip the name, the setting count and the read-only mask to
	 get to the device values */

      temp_offset += len + 1 + mi.num_settings / 8;

      if ((temp_offset & 0x1) == 1) {
	temp_offset += 1;  // bump to beyond the even boundary
        }

      // Subsequent messages must carry NUM_DEVS values. Shorter ones are ignored as a whole.
      if (temp_offset + NUM_DEVS * 2 > data_len) {
        return;
        }

      for (int i = 0; i < NUM_DEVS; i++) {
	short incoming_val = build_short (data[temp_offset + i*2], data[temp_offset + i*2 + 1]);
        incoming_val = adjust_value (i, incoming_val);

	// Enabled means no GUI change is awaiting confirmation, so any difference comes from elsewhere
	// and the slider follows the device.
	if (mi.send_to_newt_enabled[i]) {
	  /* as soon as more than one message is involved in a value
	     change coming from the newt, this will be too early to
	     turn off send_to_newt to make the slider track the
	     newt */
	  if (incoming_val != mi.newt_val[i]) {
	    Debug.printme ("  setting " + i + ": CASE 1 - " +
		           "currently enabled, so msg " +
			   "must be external...setting slider to " +
			   incoming_val);
	    // newt_val is updated before set_control_value. If that call reports back through
	    // gui_control_changed, the values then match and nothing is sent back.
	    mi.newt_val[i] = incoming_val;
	    settings_gui.set_control_value (i, incoming_val);
	    }
	  }
	else {
	  Debug.printme ("  not enabled, doing compare");
	  // The device now holds the GUI value, so tracking resumes.
	  if (mi.gui_val[i] == incoming_val) {

	    /* this just means that the change that we orignated in the
	       gui has totally been echoed by the device, and it should be
	       safe to turn send_to_newt back on so that the two are
	       tracking once again */

	    mi.send_to_newt_enabled[i] = true;
	    mi.newt_val[i] = incoming_val;
	    Debug.printme ("  setting " + i + ": CASE 2 - " +
		           "incoming value = gui value, turning enable on"); 
	    Debug.printme ("|");
	    Debug.printme ("|");
	    }
	  else {
	    Debug.printme ("  incoming value ("+ incoming_val + ") != " +
		           "gui value (" + mi.gui_val[i] + ")");

	    /* the incoming value did not match the value last sent
	       from the GUI.  if the same value came in twice and we
	       sent the same value twice, accept the incoming value as
	       a bounce; otherwise send the gui value again */

	    if (mi.newt_val[i] == incoming_val) {
	      Debug.printme ("  setting " + i + ": CASE 3a - " +
		             "we got the same value twice in a row");
              // The same value was sent twice and the device answered with the same other value
              // twice. The device value is accepted and the slider moved to it, ending the retry
              // loop.
              if (mi.last_val_sent[i][0] == mi.last_val_sent[i][1]) {
		Debug.printme ("    BOUNCE!");
		Debug.printme ("      mi.last_val_sent[" + i + "][0] = " + mi.last_val_sent[i][0] + "\n" +
		               "      mi.last_val_sent[" + i + "][1] = " + mi.last_val_sent[i][1] + "\n" +
		               "      mi.newt_val[" + i + "] = " + mi.newt_val[i] + "\n" +
			       "      value = " + incoming_val); 
                mi.newt_val[i] = incoming_val;
		mi.send_to_newt_enabled[i] = true;
		settings_gui.set_control_value (i, incoming_val);
		}
	      else {
		/* the echoed value came back twice in a row, so try
		   again to send the current gui value to the newt */
		Debug.printme ("    TRYING AGAIN, sending " + mi.gui_val[i]);
		// Repeats the GUI value and stays disabled until the device echoes it.
		send_cmd (i, incoming_val, mi.gui_val[i], NONE, 0, 0);

		mi.newt_val[i] = incoming_val;
		}
              }
	    else {
	      Debug.printme ("    CATCH-UP, sending " + mi.gui_val[i]);
	      send_cmd (i, incoming_val, mi.gui_val[i], NONE, 0, 0);
	      mi.newt_val[i] = incoming_val;
	      }
	    }
	  }
	}// for
      }// else
    }

  public synchronized int get_newt_value (int dev_num) {
    return mi.newt_val[dev_num];
    }

  /**
   * Ignored until the first MODEL_INFO has arrived. A change is sent only when tracking is enabled
   * and the value differs from the device. Sending disables tracking until the device echoes it
   * back.
   */
  public synchronized void gui_control_changed (int dev, int val) {
    Debug.printme ("+++++ in DevControl::gui_control_changed (" + dev + ", " + val + ")");

    if (mi.got_initial_settings == false)
      return;

    /* dev is the data model's unique id for this device.  for
       example, the mic gain is 0, and so is the id used to reference
       it with SettingsGUI.set_control_value () */

    mi.gui_val[dev] = (short) val;

    if (mi.send_to_newt_enabled[dev]) {
      if (mi.newt_val[dev] != mi.gui_val[dev]) {
        Debug.printme ("  gui_control_changed case 1 - sending " + val + " to newt");
	mi.send_to_newt_enabled[dev] = false;
	send_cmd (dev, mi.newt_val[dev], val, NONE, 0, 0);  // changes the gui value sent
        }
      else {
	// CASE 2: must have been a set_control_value ()
	Debug.printme ("  gui_control_changed case 2 (programatic set) - not sending to newt");
	}
      }
    else {
      Debug.printme ("  gui_control_changed case 3 (send disabled) - not sending to newt");
      }
    }

  /**
   * Sends two linked settings in one packet and disables both, so neither tracks the device until
   * its echo arrives.
   */
  public synchronized void gui_control_changed (int dev1, int val1, int dev2, int val2) {
    boolean dev1_in_sync, dev2_in_sync;

    Debug.printme ("+++++ in DevControl::gui_control_changed (" + 
                    dev1 + ", " + val1 + ", " + dev2 + ", " + val2 + ")");

    if (mi.got_initial_settings == false)
      return;

    mi.gui_val[dev1] = (short) val1;
    mi.gui_val[dev2] = (short) val2;

    if (mi.send_to_newt_enabled[dev1] != mi.send_to_newt_enabled[dev2]) {
      Debug.printme ("*** Enable flags differ for linked settings: " + dev1 + "(" + mi.send_to_newt_enabled[dev1] +
                     ") " + dev2 + "(" + mi.send_to_newt_enabled[dev2] + ")");
      }

    if (mi.newt_val[dev1] == mi.gui_val[dev1])
      dev1_in_sync = true;
    else
      dev1_in_sync = false;

    if (mi.newt_val[dev2] == mi.gui_val[dev2])
      dev2_in_sync = true;
    else
      dev2_in_sync = false;

    if (val1 == val2 && (dev1_in_sync != dev2_in_sync)) {
      Debug.printme ("*** Sync state differs for linked settings:\n" +
                     "  mi.newt_val[" + dev1 + "] = " + mi.newt_val[dev1] + "\n" +
                     "  mi.gui_val[" + dev1 + "] = " + mi.gui_val[dev1] + "\n" +
                     "  mi.newt_val[" + dev2 + "] = " + mi.newt_val[dev2] + "\n" +
                     "  mi.gui_val[" + dev2 + "] = " + mi.gui_val[dev2] + "\n");
      }

      if (mi.send_to_newt_enabled[dev1] || mi.send_to_newt_enabled[dev2]) {
        if (mi.newt_val[dev1] != mi.gui_val[dev1] || mi.newt_val[dev2] != mi.gui_val[dev2]) {
          Debug.printme ("  gui_control_changed case 1 - sending " + val1 + " and " + val2 + " to newt");
          mi.send_to_newt_enabled[dev1] = false;
          mi.send_to_newt_enabled[dev2] = false;
          send_cmd (dev1, mi.newt_val[dev1], val1, dev2, mi.newt_val[dev2], val2);
          }
        else {
	  Debug.printme ("  gui_control_changed case 2 (programatic set) - not sending to newt");
	  }
        }
      else {
        Debug.printme ("  gui_control_changed case 3 (send disabled) - not sending to newt");
        }
    }

  /**
   * Also run on every session "connect". The new ModelInfo clears got_initial_settings, so the
   * next MODEL_INFO is parsed as an initial one.
   */
  private void initialize () {
    settings_gui.unpost_all_errors ();
    mi = new ModelInfo ();
    header_sequence = 0;
    epoch = 0;
    cmd_sequence = 0;
    contract = 0;
    last_outgoing_packet_time = 0;
    last_outgoing_devctl_time = 0;
    last_incoming_devctl_time = 0;
    }

  /**
   * For num = 7 the mask is (byte)128 = -128, and a set bit also gives -128, so the quotient is
   * still 1.
   */
  private boolean is_bit_set (byte b, int num) {
    // return true if bit "num" in "b" is set
    byte mask = (byte) Math.pow(2,num);
    byte temp = (byte) (b & mask);
    if (temp/mask == 1) {
      return true;
      }
    else {
      return false;
      }
    }

  /**
   * Wakes the run loop if it is waiting while polling is paused.
   */
  public synchronized void poll_continue () {
    do_poll = true;
    notifyAll ();
    }

  public synchronized void poll_pause () {
    do_poll = false;
    }

  /**
   * Prints four bytes per row, so len is expected to be a multiple of four. Outgoing packets are
   * 16, 48 or 56 bytes.
   */
  private void print_packet (char dir, byte [] msg, int len) {
    Debug.printme ("---------------------------------");
    int i = 0;
    int row = 0;
    while (i < len) {
      Debug.printme (dir + " " + row + "   | " +
		     (msg[i] & 0xff) + " | " +
		     (msg[i + 1] & 0xff) + " | " +
		     (msg[i + 2] & 0xff) + " | " +
		     (msg[i + 3] & 0xff) + " | " );
      i += 4; row++;
      }
    }

  /**
   * Each pass does the following in order: resends overdue values, waits while paused and idle,
   * sends a status or ping, posts a connection error once, then receives one datagram.
   */
  public void run () {

    DatagramPacket packet;
    byte [] buf = new byte [2048];
    int connect_timeout_error_posted = 0;

    Debug.printme ("in run");
    Thread.currentThread ().setName ("DevControl");

    try {
      dsocket = new DatagramSocket ();
      dsocket.setSoTimeout (SOCKET_TIMEOUT);
      }
    catch (SocketException e) {
      e.printStackTrace ();
      }

    while (true) {

      // Stays true when no response is pending. Only then may the loop block while paused, so
      // overdue values keep being resent.
      boolean timeout_called = true;
      long curr_time = System.currentTimeMillis ();

      if (curr_time > last_response_check_time + CHK_RESPONSES_INTERVAL) {
        Debug.printme ("RRR check");
        timeout_called = !check_for_missing_responses ();

	/* the above call returns true if there are any pending
	   responses, so timeout_called will be set to false, which
	   keeps the loop from blocking below while polling is paused */
	}

      if (timeout_called && do_poll == false) {

        synchronized (this) {
	  while (do_poll == false) {
	    try {
	      wait ();
	      } 
	    catch (Exception e) {;}
	    }
          }
        }

      if (do_poll == false) {
        Debug.printme ("quiescent");
        }
      else if (curr_time > last_outgoing_devctl_time + SEND_DEVCTL_INTERVAL) {
	 Debug.printme ("RRR devctl");
	 send_cmd (STATUS, 0, 0, NONE, 0, 0);
	 }

      else if (curr_time > last_outgoing_packet_time + SEND_PING_INTERVAL) {
	 Debug.printme ("RRR ping");
         send_cmd (PING, 0, 0, NONE, 0, 0);
         }

      // Posted once if no MODEL_INFO arrives within NO_DEVCTL_TIMEOUT of connecting, or of
      // construction when using overrides.
      if (last_incoming_devctl_time == 0 && connect_timeout_error_posted == 0) {
        if (using_session) {
          if (curr_time > session.get_connect_time () + NO_DEVCTL_TIMEOUT) {
            settings_gui.post_error ("Errors.Connection.Desktop");
	    connect_timeout_error_posted = 1;
	    }
	  }
        else {
          if (curr_time > start_time + NO_DEVCTL_TIMEOUT) {
            settings_gui.post_error ("Errors.Connection.Desktop");
	    connect_timeout_error_posted = 1;
	    }
          }
        }

      packet = new DatagramPacket (buf, buf.length);

      try {
        reader_started = true;
	dsocket.receive (packet);
	byte [] data = packet.getData ();

	// The contract is taken from bytes 4..5 of each incoming header and echoed in every outgoing
	// header.
	if (packet.getLength () >= NEWT_HEADER_LEN) {
	  contract = build_short (data [4], data [5]);
	  if (contract != 1) {
	     Debug.printme ("HEY!! received contract = " + contract);
	     }
	  }

	// need to loop if there's more than one message in a packet
        if (filter_message (data, packet.getLength ()) == false) {
	  find_info (data, packet.getLength ());
	  }
	}
      catch (InterruptedIOException iioe) {
        Debug.printme ("RRR received timed out");
	// A quiet link therefore cycles about every 4 s: a 1 s receive timeout plus this 3 s sleep.
	try {
	  Thread.sleep (SOCKET_RETRY_WAIT);
	  }
	catch (InterruptedException ie) {
	  ie.printStackTrace ();
	  }
        }
      catch (IOException e) {
	e.printStackTrace ();
	}
      }
    }

  /**
   * A ping is the 16-byte header alone. A single setting adds DamageControl (12 bytes), DeviceTime
   * (8) and DeviceCtrl (12), giving 48. A second setting adds 8 more, giving 56. STATUS is written
   * as setting -1.
   */
  private synchronized void send_cmd (int dev1, int newt_val1, int gui_val1,
                         int dev2, int newt_val2, int gui_val2) {

    if (dev1 >= 0)
      Debug.printme ("+++++ in DevControl::send_cmd (" +
	                 dev1 + ", " + newt_val1 + ", " + gui_val1 + ", " +
			 dev2 + ", " + newt_val2 + ", " + gui_val2 + ")");

    if (using_session) {

      if (connected == false) {
	Debug.printme ("session not connected 1...skipping");
        return;
        }

      if (session.session_connected () == false) {
        Debug.printme ("session not connected 2...skipping *****");
	return;
        }
      }

    ByteArrayOutputStream outbs = null;

    if (dev1 == PING) {
      outbs = new ByteArrayOutputStream (NEWT_HEADER_LEN);
      }
    else if (dev2 == NONE) {
      outbs = new ByteArrayOutputStream (QUERY_LEN);
      }
    else {
      outbs = new ByteArrayOutputStream (QUERY_LEN + EXTRA_SETTING_LEN);
      }

    DataOutputStream outStream = new DataOutputStream (outbs);

    try {
      // The epoch is never 0 on the wire.
      if (epoch == 0) epoch = 1;
      // cmd_sequence stays even and resets before reaching 0xfffffe, so cmd_sequence + 2 never
      // spills into the opcode byte.
      if (cmd_sequence >= N_MAX_SEQ - 1) {
	cmd_sequence = 0;
	epoch++;
	}

      /* sequence, stch, contract, stch, size, stba, opcode, strtype, seval, unused */

      outStream.writeShort (header_sequence);
      outStream.writeShort (0);
      outStream.writeShort (contract);
      outStream.writeShort (0);
      outStream.writeShort (1);		// SIZEOF_TAGTYPE
      outStream.writeByte (0);		// opcode
      outStream.writeByte (1);		// SIZEOF_SEVAL
      outStream.writeShort (32);	// tag for SEVAL
      outStream.writeShort (0);		// unused value

      if (dev1 != PING) {
	 outStream.writeInt (N_DAMAGE_REPAIR | (cmd_sequence + 1));	// DamageControl
         outStream.writeInt (0);
	 outStream.writeInt (0);
         }

      if (dev1 != PING) {			// DeviceTime
	 outStream.writeInt (epoch);
	 outStream.writeInt (cmd_sequence);
         }

      if (dev1 != PING) {
        outStream.writeInt (N_DEVICE_CTRL | (cmd_sequence + 2));
	outStream.writeShort (dev1);
	if (dev2 == NONE) {
	  outStream.writeShort (0);
	  }
	else {
	  outStream.writeShort (1);
	  }
        outStream.writeShort (newt_val1);
	outStream.writeShort (gui_val1);
      }

      if (dev2 != NONE) {
	outStream.writeShort (dev2);
	outStream.writeShort (0);
	outStream.writeShort (newt_val2);
	outStream.writeShort (gui_val2);
      }

      byte [] txData = outbs.toByteArray ();
      int port;
      InetAddress in_addr;

      if (using_session) {
	/* the session may have disconnected since the check above */

	if (!session.session_connected ()) {
          Debug.printme ("WHOA! session's not connected right now!");
	  }

	port = session.desktop_port ();
	in_addr = session.desktop_inet_addr ();
	}
      else {
	port = target_port;
	in_addr = target_in_addr;
        }

      if (in_addr == null) {
	Debug.printme ("no address for the desktop...skipping");
	return;
	}

      DatagramPacket packet = new DatagramPacket (txData, txData.length, in_addr, port);

      dsocket.send (packet);

      last_outgoing_packet_time = System.currentTimeMillis ();

      // STATUS and real settings reset the status timer, but pings do not.
      if (dev1 >= STATUS)
        last_outgoing_devctl_time = last_outgoing_packet_time;

      if (dev1 >= 0) {
	// Only real settings get response tracking, not STATUS or PING.
	mi.last_val_sent[dev1][1] = mi.last_val_sent[dev1][0];
	mi.last_val_sent[dev1][0] = (short) gui_val1;
	mi.last_sent_time[dev1] = System.currentTimeMillis ();
        }

      if (dev2 >= 0) {
	mi.last_val_sent[dev2][1] = mi.last_val_sent[dev2][0];
	mi.last_val_sent[dev2][0] = (short) gui_val2;
	mi.last_sent_time[dev2] = System.currentTimeMillis ();
	}

      if (dev1 != PING) {
        cmd_sequence += 2;
        }

      // Only the low 16 bits are sent. The counter advances only after a successful send.
      header_sequence ++;
      }
    catch (IOException e) {
      e.printStackTrace ();
      }
    }// send_cmd

  /**
   * Any argument other than "connect" marks the session disconnected, and send_cmd then skips
   * every send.
   */
  public synchronized void update (Observable o, Object arg) {
    String s = (String)arg;
    Debug.printme ("+++++ in DevControl::update (" + s + ")");
    if (s.equals ("connect")) {
      initialize ();
      connected = true;
      }
    else {
      connected = false;
      }
    }
  }
