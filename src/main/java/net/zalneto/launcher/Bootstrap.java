package net.zalneto.launcher;

/** Launcher entry that Start loads by name once the Java version has passed its check. */
public final class Bootstrap {
    private Bootstrap() {}

    public static void main(String[] args) {
        // Constructing the splash shows its window at once, before any status text is set.
        MirageSplash splash = new MirageSplash();
        splash.say("Starting the launcher");
        // A splash the client shows later takes over at once; otherwise this one fades out after
        // 20 seconds and, with no window left, the program ends.
        splash.handOver();
    }
}
