package net.zalneto.launcher;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.HeadlessException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start's version gate, run headless in a JVM of its own so the refusal dialog throws instead of exiting. */
class StartTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Kept so each test can put back the real version after overriding it.
     */
    private final String running = System.getProperty("java.specification.version");

    @BeforeEach
    void clearSplashClock() {
        // Cleared first, so the property appearing later proves Bootstrap's splash was created.
        System.clearProperty("mirage.splash.t0");
    }

    @AfterEach
    void restoreVersion() {
        System.setProperty("java.specification.version", running);
    }

    @Test
    void runningJavaGoesOnIntoBootstrapAndItsSplash() throws Exception {
        Start.main(new String[0]);
        assertNotNull(System.getProperty("mirage.splash.t0"));
    }

    @Test
    void olderOrUnparsableVersionIsRefusedBeforeBootstrap() {
        // "1.8" is the old numbering, "10" the new one below 11, "Java 8" counts as 0.
        for (String version : new String[]{"1.8", "10", "Java 8"}) {
            System.setProperty("java.specification.version", version);
            assertThrows(HeadlessException.class, () -> Start.main(new String[0]), version);
            // Still unset, so Bootstrap never ran for the refused version.
            assertNull(System.getProperty("mirage.splash.t0"), version);
        }
    }
}
