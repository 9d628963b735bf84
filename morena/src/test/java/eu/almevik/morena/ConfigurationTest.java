/*
 * Checks that the first registered matching pattern overrides a device's own report, and that an
 * unmatched name keeps it.
 */
package eu.almevik.morena;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void firstMatchingPatternDecidesBeforeTheDeviceReport() {
        Configuration.addDeviceType(".*Jet.*", false);
        Configuration.addDeviceType("Office.*", true);
        // OfficeJet matches both patterns; the earlier ".*Jet.*" wins, so it gives false despite
        // the true report.
        assertEquals("false true true false",
                Configuration.isScanner("OfficeJet", true) + " " + Configuration.isScanner("Office", false)
                + " " + Configuration.isScanner("Camera", true) + " " + Configuration.isScanner("Camera", false));
    }
}
