/*
 * SunRayStandIn: a stand-in for the Sun Ray session manager and for a Sun Ray
 * desktop unit, for running and testing utsettings on a machine that has
 * neither. It is not the Sun Ray server software: it speaks just the part of
 * their protocols that Session and DevControl use.
 *
 *   java SunRayStandIn <session port> <unit port> <session id> [read-only setting number ...]
 *
 * Session manager, TCP on the session port (loopback): "join <session id>" is
 * answered by "OK/join" and "connect 127.0.0.1 <unit port>" (any other id: by
 * "ERR/join"); each joined client then gets the connect and disconnect lines.
 * Desktop unit, UDP on the unit port (loopback): holds the 24 settings; a ping
 * (a header alone) is answered by a header; a device-control packet sets each
 * setting it names and is answered by MODEL_INFO with all values and the
 * read-only bits.
 * Lines on standard input, or through command():
 *   connect [address port]   sent to the joined clients (default: this unit)
 *   disconnect               sent to the joined clients
 *   set N V                  sets setting N on the unit itself, as its own keys would
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SunRayStandIn
{
	static final int NUM_SETTINGS = 24;
	static final int HEADER_LEN = 16;
	static final int DEVCTL_LEN = 48;
	static final String MODEL_NAME = "StandIn";

	// start values in setting order (DevControl.settings_names), inside each widget's range
	static final int[] START_VALUES = {
		0, 0, 0, 0, 0,			// mic gain, line in L/R, input select, monitor volume
		16, 32, 6, 6, 0, 0, 0,	// volume, balance, treble, bass, output select, mute, enhance
		4, 256,					// mouse threshold, acceleration
		0, 10,					// resolution, blanking
		0, 128, 32, 64, 128, 0, 0, 0 };	// video

	private final int unit_port;
	private final String session_id;
	private final int[] settings = START_VALUES.clone();
	private final boolean[] read_only = new boolean[NUM_SETTINGS];
	private final List<PrintWriter> clients = new ArrayList<PrintWriter>();
	private final ServerSocket session_socket;
	private final DatagramSocket unit_socket;
	private int sets_received = 0;

	public SunRayStandIn(String[] args) throws IOException
	{
		unit_port = Integer.parseInt(args[1]);
		session_id = args[2];
		for (int i = 3; i < args.length; i++)
			read_only[Integer.parseInt(args[i])] = true;

		InetAddress loopback = InetAddress.getLoopbackAddress();
		session_socket = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
		unit_socket = new DatagramSocket(unit_port, loopback);
		new Thread(this::run_session_manager, "StandIn session manager").start();
		new Thread(this::run_unit, "StandIn unit").start();
	} // !SunRayStandIn

	private void run_session_manager()
	{
		try {
			while (true) {
				Socket client = session_socket.accept();
				new Thread(() -> join(client), "StandIn join").start();
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	} // !run_session_manager

	private void join(Socket client)
	{
		try {
			String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
			PrintWriter out = new PrintWriter(client.getOutputStream());
			if (line == null || !line.equals("join " + session_id)) {
				out.print("ERR/join\n");
				out.close();
				return;
			}
			synchronized (this) {
				// one write, so that the client finds the connect line with the answer
				out.print("OK/join\nconnect 127.0.0.1 " + unit_port + "\n");
				out.flush();
				clients.add(out);
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	} // !join

	private void run_unit()
	{
		byte[] buf = new byte[2048];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				unit_socket.receive(packet);
				byte[] reply = answer(ByteBuffer.wrap(buf), packet.getLength());
				unit_socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	} // !run_unit

	private synchronized byte[] answer(ByteBuffer in, int len)
	{
		if (len < DEVCTL_LEN)
			return ByteBuffer.allocate(HEADER_LEN).putShort(4, (short) 1).array();

		set_from(in, 40);
		if (in.getShort(42) == 1 && len >= DEVCTL_LEN + 8)
			set_from(in, DEVCTL_LEN);
		return model_info();
	} // !answer

	// a setting as sent by DevControl: short setting, short, short unit value, short new value
	private void set_from(ByteBuffer in, int at)
	{
		int n = in.getShort(at) & 0xffff;
		if (n >= NUM_SETTINGS)
			return;		// 0xffff: a status request
		settings[n] = in.getShort(at + 6) & 0xffff;
		sets_received++;
		System.out.println("setting " + n + " = " + settings[n]);
	} // !set_from

	// header, 0xc6, name length at 22, name, setting count, read-only bits, pad to even, values
	private byte[] model_info()
	{
		int count_at = 23 + MODEL_NAME.length();
		int values_at = count_at + 1 + NUM_SETTINGS / 8;
		values_at += values_at & 1;

		ByteBuffer out = ByteBuffer.allocate(values_at + NUM_SETTINGS * 2);
		out.putShort(4, (short) 1);		// contract
		out.put(HEADER_LEN, (byte) 0xc6);
		out.put(22, (byte) MODEL_NAME.length());
		out.put(23, MODEL_NAME.getBytes());
		out.put(count_at, (byte) NUM_SETTINGS);
		for (int i = 0; i < NUM_SETTINGS; i++) {
			int bits_at = count_at + 1 + i / 8;
			if (read_only[i])
				out.put(bits_at, (byte) (out.get(bits_at) | (0x80 >> (i % 8))));
			out.putShort(values_at + i * 2, (short) settings[i]);
		}
		return out.array();
	} // !model_info

	public synchronized void command(String line)
	{
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("set") && words.length == 3) {
			settings[Integer.decode(words[1])] = Integer.decode(words[2]);
		} else if (words[0].equals("connect") || words[0].equals("disconnect")) {
			String message = words.length == 1 && words[0].equals("connect")
				? "connect 127.0.0.1 " + unit_port : line.trim();
			for (PrintWriter client : clients) {
				client.print(message + "\n");
				client.flush();
			}
		} else {
			System.err.println("commands: connect [address port] | disconnect | set N V");
		}
	} // !command

	public synchronized int get_setting(int n)
	{
		return settings[n];
	} // !get_setting

	public synchronized int get_sets_received()
	{
		return sets_received;
	} // !get_sets_received

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3) {
			System.err.println("usage: SunRayStandIn <session port> <unit port> <session id> [read-only setting number ...]");
			System.exit(1);
		}
		SunRayStandIn stand_in = new SunRayStandIn(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
			stand_in.command(line);
	} // !main
} // !SunRayStandIn
