/*
 * Licence check of this build. It stays in force: this build holds no licence and no key, so
 * checkLicense refuses every product, whatever is set. No file, property, date or class makes it
 * pass.
 */
package beldetia.license;

public final class LicenseHandler {

    /**
     * The only instance; the constructor is private.
     */
    private static final LicenseHandler instance = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return instance;
    }

    /**
     * @throws SecurityException always, naming the product, since no licence is installed
     */
    public void checkLicense(String product) {
        // Every call throws, so code after checkLicense runs only where a caller catches the
        // SecurityException.
        throw new SecurityException("No licence for \"" + product + "\" is installed");
    }
}
