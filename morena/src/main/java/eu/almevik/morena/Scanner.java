package eu.almevik.morena;

import java.util.List;

/**
 * A scanner device. Functional units are the flatbed and the feeder; a negative unit is not
 * supported. Modes are bit depths, negative for greyscale; resolutions are in dpi.
 */
public interface Scanner extends Device {

    int getFunctionalUnit();

    /**
     * Pass the value from getFlatbedFunctionalUnit() or getFeederFunctionalUnit(), not an index.
     */
    void setFunctionalUnit(int functionalUnit);

    int getFlatbedFunctionalUnit();

    int getFeederFunctionalUnit();

    boolean isDuplexSupported();

    boolean isDuplexEnabled();

    void setDuplexEnabled(boolean enabled);

    List<Integer> getSupportedModes();

    /**
     * Example: 8 is colour at 8 bits, -8 is greyscale at 8 bits.
     */
    int getMode();

    void setMode(int mode);

    List<Integer> getSupportedResolutions();

    int getResolution();

    void setResolution(int resolution);
}
