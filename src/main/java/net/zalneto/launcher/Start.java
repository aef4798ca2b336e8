/*
 * Checks the running Java specification version and only then loads and runs the bootstrap class
 * by reflection, so that class is never loaded on a runtime older than 11.
 */
package net.zalneto.launcher;

import javax.swing.JOptionPane;

/** Entry point that checks the Java version before loading the launcher classes. */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        String rawVersion = System.getProperty("java.specification.version", "");
        int version;
        try {
            // "1.8" parses to 8 and "17" or "11.0" to its first part; unparseable text gives 0,
            // which shows the dialog.
            version = rawVersion.startsWith("1.") ? Integer.parseInt(rawVersion.substring(2)) : Integer.parseInt(rawVersion.split("\\.")[0]);
        } catch (NumberFormatException ignored) {
            version = 0;
        }
        if (version < 11) {
            JOptionPane.showMessageDialog(null,
                    "Zalneto needs Java 11 or newer, and this PC has Java " + rawVersion + ".\n\n"
                            + "Either download Zalneto.exe from launcher.example/download (Java included),\n"
                            + "or install a newer Java, free from adoptium.net, then open Zalneto.jar again.",
                    "Zalneto", JOptionPane.WARNING_MESSAGE);
            // Runs once the dialog is dismissed and ends with status 1.
            System.exit(1);
        }
        Class<?> bootstrap = Class.forName("net.zalneto.launcher.Bootstrap");
        // Casting args to Object passes the array as the single main argument instead of spreading
        // it as varargs.
        bootstrap.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
