package beldetia.marvin.util;

import java.io.File;
import java.io.IOException;

/**
 * A component installed in its own folder, <code>&lt;root&gt;/&lt;name&gt;-&lt;version&gt;</code>,
 * where the root is the folder named by the system property {@value #ROOT_PROPERTY}.
 */
public final class InstalledComponent {

    public static final String ROOT_PROPERTY = "beldetia.components";

    private final String name;
    private final String version;

    private InstalledComponent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @param platformSpecific whether the component holds programs for one platform; the folder
     *                         is found the same way either way
     */
    public static InstalledComponent get(String name, String version, boolean platformSpecific) {
        // platformSpecific is ignored, and each call returns a new object.
        return new InstalledComponent(name, version);
    }

    /**
     * The component's folder, or null when the setting is missing or the folder is absent. The
     * setting is read on each call.
     */
    public File getInstalledDir() throws IOException {
        // Read on every call, so a property set later still takes effect.
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null) {
            return null;
        }
        // The canonical form resolves ".." and links, and it can throw. A plain file with this
        // name also gives null.
        File dir = new File(root, name + "-" + version).getCanonicalFile();
        return dir.isDirectory() ? dir : null;
    }
}
