/*
 * Stand-in for auth.sdk.ParseOptions, the Sun Ray SDK's command-line option
 * parser, which can't be had here. It holds only what utsettings calls, with
 * getopt's rules: in the option string ("Hek:") a letter followed by ':' takes
 * an argument, from the rest of its word or else from the next word; other
 * letters are flags and may be grouped (-He). Options end at the first word
 * that is not one, or at "--". An unknown letter, or one that lacks its
 * argument, is kept under the key '?' with errorOpt set to that letter.
 */
package auth.sdk;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class ParseOptions
{
	public char errorOpt;
	private final LinkedHashMap<Character, Object> options = new LinkedHashMap<>();

	public ParseOptions(String[] args, String optstring)
	{
		for (int i = 0; i < args.length && args[i].startsWith("-") && !args[i].equals("-"); i++) {
			if (args[i].equals("--"))
				break;
			for (int j = 1; j < args[i].length(); j++) {
				char c = args[i].charAt(j);
				int at = optstring.indexOf(c);
				if (c == ':' || at < 0) {
					error(c);
				} else if (optstring.startsWith(":", at + 1)) {
					if (j + 1 < args[i].length())
						options.put(c, args[i].substring(j + 1));
					else if (i + 1 < args.length)
						options.put(c, args[++i]);
					else
						error(c);
					break;
				} else {
					options.put(c, Boolean.TRUE);
				}
			}
		}
	}

	private void error(char c)
	{
		errorOpt = c;
		options.put('?', Boolean.TRUE);
	}

	/** The option letters, as Characters, in command-line order. */
	public Enumeration keys()
	{
		return Collections.enumeration(options.keySet());
	}

	/** An option's argument; Boolean.TRUE for a flag; null when not given. */
	public Object getValue(Character key)
	{
		return options.get(key);
	}
}
