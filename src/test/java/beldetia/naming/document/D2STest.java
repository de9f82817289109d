/*
 * Checks that creating D2S without a licence throws a SecurityException whose message names
 * Document to Structure.
 */
package beldetia.naming.document;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class D2STest {

    @Test
    public void refusesWithoutLicence() {
        SecurityException e = assertThrows(SecurityException.class, () -> new D2S("ethanol"));
        assertTrue(e.getMessage(), e.getMessage().contains("Document to Structure"));
    }
}
