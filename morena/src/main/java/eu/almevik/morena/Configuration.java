package eu.almevik.morena;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device types by name pattern, for devices that report themselves wrongly.
 */
public class Configuration {

    /**
     * LinkedHashMap keeps registration order, so the earliest matching pattern wins. Adding an
     * existing pattern again replaces its flag but keeps its original position.
     */
    private static final Map<String, Boolean> deviceTypes = new LinkedHashMap<String, Boolean>();

    /**
     * Devices whose name matches the regular expression are scanners when <code>isScanner</code>
     * is true, cameras otherwise.
     */
    public static synchronized void addDeviceType(String namePattern, boolean isScanner) {
        deviceTypes.put(namePattern, isScanner);
    }

    /**
     * The first registered pattern that matches the name decides; else the device's own report.
     */
    public static synchronized boolean isScanner(String name, boolean reportedAsScanner) {
        for (Map.Entry<String, Boolean> deviceType : deviceTypes.entrySet()) {
            // String.matches needs the whole name to match. A malformed pattern throws
            // PatternSyntaxException here, not when it is added.
            if (name.matches(deviceType.getKey())) {
                return deviceType.getValue();
            }
        }
        return reportedAsScanner;
    }
}
