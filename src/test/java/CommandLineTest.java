/*
 * Runs the program as a separate java process with the unknown option -x, then checks that it
 * exits with 1 and that its error output holds the bundle's invalid-option message for x and its
 * usage text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import org.junit.Test;

public class CommandLineTest
{
	// job 12: an unknown option names its letter, prints the usage and exits 1
	@Test
	public void unknown_option_prints_usage_and_exits_1() throws Exception
	{
		Process p = new ProcessBuilder("java", "-Djava.library.path=target/native",
			"-cp", "target/classes", "SettingsGUI", "-x").start();
		// Error output is read to its end before waitFor, so the child cannot block on a full pipe
		// while the test waits for it to exit.
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err, err.contains(MessageFormat.format(
			StandInRig.rb.getString("Errors.CommandLine.InvalidOption"), "x")));
		assertTrue(err, err.contains(StandInRig.rb.getString("Errors.CommandLine.Usage")));
	}
}
