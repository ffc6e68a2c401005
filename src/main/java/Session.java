import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * Class to handle Session events (such as connect/disconnect).  This
 * class gathers the session information the client needs to connect
 * to a Windows desktop. Also, upon each change of state
 * (connect/disconnect from windows) this class will notify its
 * observers that the state of the existance of a windows connection
 * changes. This gives observers the opportunity to get up to date
 * information before it is needed to connect to the windows desktop.
 */
 public class Session
   extends Observable
{
   private	String		server_name		= null;
   private	int		server_port		= -1;
   private	String		session_id		= null;

   private	String		desktop_ip_addr		= null;
   private	InetAddress	desktop_in_addr		= null;
   private	int		desktop_port		= -1;

   private	boolean		got_session_info	= false;
   private	boolean		joined_session		= false;
   private	boolean		session_connected	= false;

   private	long		connect_time		= 0;

   private PrintWriter pw;
   private BufferedReader	br;


   /**
    * ctor to gather session connect state
    */
   public Session()
   {
      // Session info must be parsed first, because connect_and_join() uses server_name,
      // server_port and session_id.
      got_session_info = get_session_info();
      if ( !got_session_info )
	 return;

      joined_session = connect_and_join();
      if ( !joined_session )
	 //FIXME: set something
	 return;

   }

	 /**
	  * Joins the session manager and returns true once it answers "OK/join". On success the socket
	  * stays open for ReaderThread. On a refused join or an IOException the socket is closed and
	  * false is returned.
	  */
	 private boolean connect_and_join() {

		 // open the socket to the Session manager to act on session
		 // event notification
		 Socket so = null;
		 try {
			 so = new Socket(server_name, server_port);

		 OutputStream os = so.getOutputStream();
		 InputStream is = so.getInputStream();
		 // Autoflush makes each println reach the server before the reply is read below.
		 pw = new PrintWriter(os, true);
		 br = new BufferedReader(new InputStreamReader(is));

		 send_message(new StringBuffer("join ").append(session_id).toString());
		 String buf = receive_message();

		 // A null reply means the server closed the stream before answering.
		 if (buf == null || !buf.equalsIgnoreCase("OK/join")) {
			 Debug.printme("could not join.");
			 so.close();
			 return false;
		 }

		 // look for any initial connect/disconnect messages
		 while (br.ready() )
			 parse_message(receive_message());

		 // spawn off a thread to listen for connect/disconnect messages to update the
		 // members approriately
		 new ReaderThread(this).start();
		 } catch (IOException e) {
			 e.printStackTrace();
			 try {
				 if (so != null)
					 so.close();
			 } catch (IOException ce) {
			 }
			 return false;
		 }
		 return true;
	 }


   /**
    * method to return an InetAddress object, given a Session object,
    * useful in creating a windows connection to a specific hostname.
    * If there is no connection to windows, null is returned.
    */
   public synchronized InetAddress desktop_inet_addr()
   {
      return desktop_in_addr;
   }

   /**
    * method to return a String object, given a Session object, useful
    * in creating a windows connectino to a specific IP address.
    */
   public synchronized String desktop_ip_addr()
   {
      return desktop_ip_addr;
   }

   /**
    * method to return an int which is the RDP port to connect to
    */
   public synchronized int desktop_port()
   {
      return desktop_port;
   }

   /**
    * method to return a long which is the ms value as returned by
    * System.currentTimeMillis() when the windows connect was acted
    * upon by the session.
    */
   public synchronized long get_connect_time()
   {
      return connect_time;
   }

   /**
    * private method to query session information from the X11 root
    * window.  This method will set the server_name, server_port,
    * session_id strings/ports.  I total, if one were to extract the
    * session information externally, they might expect to see a line
    * in their output from xprop -root like:
    *
    * _SUN_SUNRAY_SESSION(STRING) = "<server>:30000:79"
    *
    * this line of text holds the information needed to connect to an
    * appropriate session manager to get a session.
    */
   private boolean get_session_info()
   {
      // start off assuming failure
      boolean retval = false;

      String cmd = "/usr/openwin/bin/xprop -root";

      try {
	 Process pr1 = Runtime.getRuntime().exec(cmd);
	 InputStream  in1 = pr1.getInputStream();


	 BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
	 String line = "";

	 while ( (line = br1.readLine()) != null ) {
	    if ( line.startsWith("_SUN_SUNRAY_SESSION") ) {
	       // For the line _SUN_SUNRAY_SESSION(STRING) = "host:30000:79", this keeps the text
	       // between the first and last quote: host:30000:79.
	       line = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
	       StringTokenizer stk1 = new StringTokenizer(line, ":");

	       // Only exactly three colon-separated fields match, so a host written with colons is
	       // skipped and the search goes on.
	       if ( stk1.countTokens() == 3 ) {
		  /*
		   * The session string is expected to have the following
		   * pattern/form:
		   *
		   * session_id  := server_id:port:id
		   * server_id   := hostname | IP
		   * port        := port number to connect to into the session manager
		   * id          := some important stuff to locate a desktop
		   */
		  server_name = stk1.nextToken();
		  // Integer.decode also accepts hex, as in 0x7530, and treats a leading zero as octal.
		  server_port = Integer.decode(stk1.nextToken()).intValue();
		  session_id  = stk1.nextToken();

		  retval = true;
		  break;
	       }
	    }
	 }
	 br1.close();
	 pr1.destroy();
      }
      catch (IOException ioex) {
	 System.err.println(ioex);
      }

      // return success if the above operation succeeded.
      return retval;
   }

   /**
    * method to return the state variable got_session_info.
    */
   public boolean got_session_info()
   {
      return got_session_info;
   }

   /**
    * method to return the state variable joined_session.
    */
   public boolean joined_session()
   {
      return joined_session;
   }

   /**
    * method used to do unit testing of the Session class
    */
   public static void main(String av[])
   {
      Debug.set_debug_string("yes");

      Session s1 = new Session();
      s1.print();
   }

   private void parse_message(String s)
   {
      final int max_num_tokens = 3;
      String tokens[] = new String[max_num_tokens];

      int idx = 0;
      StringTokenizer stk = new StringTokenizer(s, " ");
      while ( idx < max_num_tokens ) {
	 if ( stk.hasMoreTokens() )
	    tokens[idx] = stk.nextToken();
	 else
	    tokens[idx] = null;
	 idx++;
      }

      if ( tokens[0].equals("connect") ) {
	 Debug.printme("SESSION CONNECTED");
	 // All desktop fields change under one lock, so the synchronized getters never see a
	 // half-updated connection.
	 synchronized (this) {
	    session_connected = true;
	    desktop_ip_addr = tokens[1];
	    try {
	       desktop_in_addr = InetAddress.getByName(desktop_ip_addr);
	    }
	    catch (UnknownHostException uhex) {
	       desktop_in_addr = null;	// no address: nothing is sent to the desktop
	    }
	    desktop_port    = Integer.decode(tokens[2]).intValue();
	    connect_time    = System.currentTimeMillis();
	 }

	 // Observers are notified after the lock is released, so they run without holding this
	 // monitor.
	 setChanged();
	 notifyObservers("connect");
      }
      else  if ( tokens[0].equals("disconnect") ) {
	 Debug.printme("SESSION DISCONNECTED");
	 synchronized (this) {
	    // Disconnect restores the same null, -1 and 0 values the fields start with.
	    session_connected = false;
	    desktop_ip_addr = null;
	    desktop_in_addr = null;
	    desktop_port    = -1;
	    connect_time	 = 0;
	 }

	 setChanged();
	 notifyObservers("disconnect");
      }
   }


   /**
    * method to print the state of the given Session with the print(3S)
    * equivalent Debug.printme(string) function for class instances.
    */
   public void print()
   {
      Debug.printme("  got_session_info" + "  = " + got_session_info);
      Debug.printme("  joined_session" + "    = " + joined_session);
      Debug.printme("  session_connected" + " = " + session_connected);
      Debug.printme("  connect_time" + "      = " + connect_time);
      Debug.printme("  server_name" + "       = " + server_name);
      Debug.printme("  server_port" + "       = " + server_port);
      Debug.printme("  session_id" + "        = " + session_id);
      Debug.printme("  desktop_ip_addr" + "   = " + desktop_ip_addr);
      Debug.printme("  desktop_in_addr" + "   = " + desktop_in_addr);
      Debug.printme("  desktop_port" + "      = " + desktop_port);
      Debug.printme("  num observers" + "     = " + countObservers());
   }

   /**
    * Returns null once the server closes the connection.
    */
   private String receive_message() throws IOException
   {
      return br.readLine();
   }

   private void send_message(String cmd) throws IOException
   {
      pw.println(cmd);
   }

   /**
    * method returns true if session is connected to a windows desktop.
    */
	public synchronized boolean session_connected()
	{
		return session_connected;
	}

	static class ReaderThread extends Thread
	{
		private final	Session		session;

		ReaderThread(Session session)
		{
			this.session = session;
		}

		public void run()
		{
			Thread.currentThread().setName("Session ReaderThread");
			/*
			* ReaderThread action is to simply listen for any
			* connect/disconnect events that might occur and act upon
			* them.
			*/
			try {
				String line;

				// A null line ends the loop; the desktop fields keep whatever the last event set.
				while ( (line = session.br.readLine()) != null) {
					session.parse_message(line);
					Debug.printme("rt: " + line);
				}
				Debug.printme("finishing read loop");

			}
			catch (IOException ioex) {
				System.err.println(ioex);
			}
		}
	}
}
