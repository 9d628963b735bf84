package eu.almevik.morena.wia;

import eu.almevik.morena.Scanner;

/**
 * A scanner of the WIA sub-system, handed in by a caller; properties are WIA property ids.
 */
public interface WIAScanner extends Scanner {

    /**
     * The options dialog checks typed brightness against the range this returns.
     */
    SupportedPropertyValues getPropertyValues(int propertyId);

    int getBrightness();

    void setBrightness(int brightness);

    int getContrast();

    void setContrast(int contrast);
}
