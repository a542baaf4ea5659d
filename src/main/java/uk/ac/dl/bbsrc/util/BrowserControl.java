package uk.ac.dl.bbsrc.util;

import java.io.IOException;

/**
 * Opens an address in the user's browser: the shell's URL handler on Windows, xdg-open
 * elsewhere.
 */
public class BrowserControl {

    /**
     * Throws an IOException when the browser command cannot be launched.
     */
    public static void displayURL(String url) throws IOException {
        String[] cmd;
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
        } else {
            cmd = new String[]{"xdg-open", url};
        }
        // exec returns without waiting for the browser. Only a failure to start the command
        // reaches the caller, as an IOException.
        Runtime.getRuntime().exec(cmd);
    }
}
