/*
 * Reads os.name once at class load; a missing property makes both flags false.
 */
package beldetia.marvin.util;

public final class Environment {

    private static final String OS = System.getProperty("os.name", "");

    public static final boolean LINUX = OS.startsWith("Linux");

    public static final boolean MSWINDOWS = OS.startsWith("Windows");

    private Environment() {
    }
}
