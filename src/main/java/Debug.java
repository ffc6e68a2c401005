public class Debug
{
    static String   debug_string;
    static java.io.PrintWriter pw = null;

    /**
     * Print the given text to a file. The filename is: /tmp/utsettings.PID
     * The file is opened the first time this function is called; if it cannot
     * be opened, the text is dropped.
     *
     * @param text The text to write to the open file.
     */
    public static void printfile(final String text)
    {
        if (pw == null)
        {
            final int pid = SettingsGUI.getPID();
            java.io.FileWriter fw = null;

            try
            {
                fw = new java.io.FileWriter(new StringBuffer("/tmp/utsettings.").append(pid).toString());
            }
            catch(java.io.IOException io_exception)
            {}
            if (fw != null)
                pw = new java.io.PrintWriter(fw);
        }

        if (pw != null)
        {
            pw.print(text);
            pw.flush();
        }
    } // !printfile

    /**
     * Print <code>message</code> to <code>System.out</code> and flush it,
     * but only if a debug string has been set.
     *
     * @param message Message to print.
     */
    public static void printme(final String message)
    {
        if (debug_string != null)
        {
            System.out.println(message);
            System.out.flush();
        }
    } // !printme

    /**
     * This sets a debug string, which can be used to enable or disable debugging.
     * If the debug_string is null, messages passed to printme won't be printed;
     * otherwise they are printed to the screen.
     *
     * @param _debug_string Debug string to use.
     */

    public static void set_debug_string(final String _debug_string)
    {
        debug_string = _debug_string;
    } // !set_debug_string
} // !Debug
