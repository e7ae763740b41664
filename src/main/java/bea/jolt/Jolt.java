/*
 * Holds the library's shared static services: a locale-selected message bundle for user-facing
 * strings, and debug output whose verbosity is set by setDebug and whose destination is set by
 * setOutput. The output routines check the level on every call, so a change takes effect at once.
 * printerr prints at any positive level, pr and trace print at levels DEBUG_INFO through
 * DEBUG_TIME_DATA, and DUMP prints only at the two data levels. trace adds a second gate: the
 * module name must first be enabled with traceModule. Printed lines are indented by fmtThread
 * according to the calling thread's name.
 */
package bea.jolt;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

abstract class Jolt {

    //------------------------------------------------------------------
    // Initialize Locale Informaton
    //------------------------------------------------------------------

    private static ResourceBundle Msg;

    static {

        // When the default locale is null, the bundle is loaded by its base name alone.
        Locale locale = Locale.getDefault();

        // First attempt to load the Message Bundle for the current, default
        // Locale.

        if (locale != null) {
            Msg = ResourceBundle.getBundle("bea.jolt.JoltMessageBundle", locale);
        }

        // If we failed to find a Message Properties file for the default Locale,
        // then create a bundle for the base locale.

        if (Msg == null || locale == null) {
            Msg = ResourceBundle.getBundle("bea.jolt.JoltMessageBundle");
        }

    };


    //----------------------------------------------------------------------
    // Constants associated with this particular implementation.
    //----------------------------------------------------------------------

    public static final int DEBUG_NONE =            0;
    public static final int DEBUG_INFO =            1;
    public static final int DEBUG_TIME_INFO =       2;
    public static final int DEBUG_DATA =            3;
    public static final int DEBUG_TIME_DATA =       4;	

    public static final int MAX_READ_ERRORS =    5;
    public static final int MAX_WRITE_ERRORS =   5;

    static final String DFLT_PASSWD = "SAVEMMN";	// Default password
    private static final String NOTE = "--->";
    /**
     * Stays null until the first traceModule call; it holds the enabled module names as both keys
     * and values.
     */
    private static Hashtable hash = null;

    /**
     * Holds one of the DEBUG_ levels; setDebug does not check the range, and a value above
     * DEBUG_TIME_DATA makes printerr print while pr and DUMP stay silent.
     */
    private static int debug;
    private static PrintStream out;

    //---------------------------------------------------------------------
    // Initializes debug printing to default settings.
    //---------------------------------------------------------------------

    static {
        debug = DEBUG_NONE;
        out = System.err;
    }
    
    //---------------------------------------------------------------------
    // Method printerr() prints a single string on the debug output
    //---------------------------------------------------------------------
    
    static synchronized void printerr (String s)
    {
        // Any positive level enables printerr, unlike pr, which prints only for the four named
        // levels.
        if (debug > DEBUG_NONE) {
            out.println(fmtThread() + NOTE + s);
            out.flush();
        }
    }
    
    //---------------------------------------------------------------------
    // Method printerr() prints an array of strings on the debug output
    //---------------------------------------------------------------------
    
    static synchronized void printerr (String s[])
    {
        if (debug > DEBUG_NONE) {
            out.println(fmtThread() + NOTE + s);
            out.flush();
        }
    }
    
    //---------------------------------------------------------------------
    // Method setDebug()
    //
    // Sets the debug level for the Jolt Library, e.g.
    //
    //      Jolt.setDebug (Jolt.DEBUG_DATA);
    //
    //---------------------------------------------------------------------
    
    public static void setDebug (int level)
    {
        debug = level;
    }
    
    //---------------------------------------------------------------------
    // Redirects debug output to the specified stream.
    //---------------------------------------------------------------------
    
    public static void setOutput (PrintStream stream)
    {
        out = stream;
    }
    
    //---------------------------------------------------------------------
    // This method turns tracing for the named module on or off.
    //---------------------------------------------------------------------
    
    public static void traceModule (String name, boolean enable)
    {
        // The table is created lazily, so trace treats a null table as nothing enabled.
        if (hash == null) {
            hash = new Hashtable(10);
        }
        
        if (enable) {
            hash.put(name,name);
        } else {
            hash.remove(name);
        }
    }
    
    //---------------------------------------------------------------------
    // Method trace() prints a string if tracing is enabled for the
    // named module.
    //---------------------------------------------------------------------
    
    static void trace (String name, String s)
    {
        // Output needs both an enabled module and a debug level from DEBUG_INFO through
        // DEBUG_TIME_DATA, because pr applies its own level check.
        if (hash != null) {
                if (hash.containsKey(name)) {
                        pr(s);
                }
        }
    }
    
    //---------------------------------------------------------------------
    // Method currentTime() - Prints the current time for debugging.
    //---------------------------------------------------------------------
    
    public static void currentTime (String title)
    {
        long current = System.currentTimeMillis ();
        // The milliseconds are not zero-padded, so 1000005 prints as 1000:5, unlike elapsedTime.
        out.println(title + current/1000 + ":" + current%1000);
        out.flush();
    }
    
    //---------------------------------------------------------------------
    // Method pad() - pads a string
    //---------------------------------------------------------------------
    
    public static String pad (String string, int width, char pad)
    {
        // Pads on the left, so pad("7", 3, '0') gives "007"; a string already at or over width
        // comes back unchanged.
        int need = width - string.length();
        if (need <= 0) {
            return string;
        } else {
            char fill[] = new char[need];
            // The array is filled from its last index down to 0, counting need down to -1.
            while (--need >= 0) {
                fill[need] = pad;
            }
            return (new String(fill) + string);
        }
    }
    
    //---------------------------------------------------------------------
    // Method elapsedTime() - Returns the elapsed time for debugging.
    //---------------------------------------------------------------------
    
    public static long elapsedTime (String title, long start)
    {
        // Returns the current time so a caller can pass it as the next start; a null title skips
        // printing but still returns the time.
        long current = System.currentTimeMillis ();
        if (title != null) {
            long elapsed = current-start;
            // The milliseconds are padded to three digits, so an elapsed time of 2045 ms prints as
            // 2:045 sec.
            out.println(title + elapsed/1000 + ":" + pad(Long.toString(elapsed%1000),3,'0') + " sec");
            out.flush();
        }
        return current;
    }
    
    //---------------------------------------------------------------------
    // Gets a String out of the Locale Dependent Message Table. Returns
    // a "not found" message if the String is not successfully looked up.
    //---------------------------------------------------------------------
    
    static String getString(String key)
    {
        String msg = null;
        
        try {
            // The lookup goes to the bundle chosen in the static block, and a missing key shows up
            // here as an exception.
            msg = Msg.getString(key);
        } catch (Exception e) {
         // This path reports to System.out whatever the debug level, and returns the placeholder
         // text so the caller still gets a string.
         msg = "MESSAGE NOT FOUND. Check Locale Specific Properties File For: " + key;
         System.out.println ("Msg String Not Found: " + msg);
         System.out.println ("Exception : " + e.toString());
         e.printStackTrace();
        }
        
        return msg;
    }

    //---------------------------------------------------------------------
    // Method pr() is called by methods elsewhere in the system to
    // avoid calls to an external debugging class. This implementation
    // simply prints a string to the debug output.
    //---------------------------------------------------------------------
    
    static synchronized void pr (String str)
    {
        // The timed levels print a timestamp and then fall through into the untimed cases to print
        // the line, so levels 1 to 4 all print the text.
        switch (debug) {

            case DEBUG_TIME_INFO:
            case DEBUG_TIME_DATA:
                out.print(System.currentTimeMillis () + ": ");

            case DEBUG_INFO:
            case DEBUG_DATA:
                out.println(fmtThread () + str);
                out.flush();
                break;

            default:
                break;
        }
    }
    
    //---------------------------------------------------------------------
    // Method pr() is similar to the above for an array of strings.
    //---------------------------------------------------------------------
    
    static synchronized void pr (String str[])
    {
        switch (debug) {

            case DEBUG_TIME_INFO:
            case DEBUG_TIME_DATA:
                out.print(System.currentTimeMillis () + ": ");

            case DEBUG_INFO:
            case DEBUG_DATA:
                out.println(fmtThread () + str);
                out.flush();
                break;

            default:
                break;
        }
    }

    //---------------------------------------------------------------------
    // DUMP(), DUMPHEX(), fmtThread()
    //---------------------------------------------------------------------

    static synchronized void DUMP (String title, byte bytes[])
    {
        // DUMP uses the same fall-through, but only DEBUG_DATA and DEBUG_TIME_DATA print, so the
        // info levels never show byte dumps.
        switch (debug) {

            case DEBUG_TIME_DATA:
                out.print(System.currentTimeMillis () + ": ");

            case DEBUG_DATA:

                out.println(fmtThread() + title);
                // DUMPHEX is also synchronized on the class, so this nested call re-enters the
                // lock already held.
                DUMPHEX (bytes);
                out.flush();
                break;

            default:
                break;

        }
    }
    
    static synchronized void DUMP (String titles[], byte bytes[])
    {
        switch (debug) {

            case DEBUG_TIME_DATA:
                out.print(System.currentTimeMillis () + ": ");

            case DEBUG_DATA:
                out.println(fmtThread() + titles);
                DUMPHEX (bytes);
                out.flush();
                break;

            default:
                break;
        }
    }

    /**
     * Prints the bytes eight per row as an offset, hex values and printable characters; full rows
     * go through pr, and a final partial row is written straight to out.
     */
    private static synchronized void DUMPHEX (byte bytes[])
    {
        int j = 0;
        int n = 8;
        char chars[] = new char[n];

        // The bound bytes.length-(n-1) allows only rows whose index j+7 exists; with 20 bytes,
        // rows start at 0 and 8, and the loop leaves j at 16 for the partial row.
        for (j=0;j<(bytes.length-(n-1));j=j+n) {
            for (int i=0;i<n;i++) {
                chars[i] = (char)bytes[j+i];
                // A negative byte casts to a char above '~', so it prints as '.' like the control
                // bytes.
                if ((chars[i] < ' ') || (chars[i] > '~')) {
                    chars[i] = '.';
                }
            }
            pr(pad(Integer.toString(j),5,'0') + ":  " +
            pad(Integer.toHexString(bytes[j  ]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+1]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+2]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+3]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+4]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+5]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+6]&0xff),2,'0') + " " +
            pad(Integer.toHexString(bytes[j+7]&0xff),2,'0') + " " +
            chars[0] + chars[1] + chars[2] + chars[3] + chars[4] + chars[5] + chars[6] + chars[7]);
        }
        // In the partial row, missing bytes are shown as three spaces and a blank character so the
        // text column stays aligned; with 20 bytes, four values are printed and four slots are
        // blank.
        if (j < bytes.length) {
            out.print(fmtThread() + pad(Integer.toString(j),5,'0') + ":  ");
            for (int i=0;i<n;i++) {
                if (j >= bytes.length) {
                    out.print("   ");
                    chars[i] = ' ';
                } else {
                    out.print(pad(Integer.toHexString(bytes[j]&0xff),2,'0')+" ");
                    chars[i] = (char)bytes[j];
                    if ((chars[i] < ' ') || (chars[i] > '~')) {
                        chars[i] = '.';
                    }
                    j++;
                }
            }
            out.println(new String(chars));
        }
        // The separator goes through pr, so at DEBUG_TIME_DATA it gets a timestamp while the
        // partial row above does not.
        pr("-----------");
    }
    
    /**
     * Indents output by thread name, 10, 20 or 30 spaces for NwWriter, NwReader and NwIdler, so
     * each thread's lines fall in their own column; any other thread gets no indent.
     */
    private static String fmtThread ()
    {
        String fmt = "";
        String name = Thread.currentThread().getName();
        if (name.equals("NwWriter")) {
            fmt = pad("",10,' ');
        } else if (name.equals("NwReader")) {
            fmt = pad("",20,' ');
        } else if (name.equals("NwIdler")) {
            fmt = pad("",30,' ');
        }
        return fmt;
    }
}
