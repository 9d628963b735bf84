package eu.almevik.morena.wia;

/**
 * The values a WIA property may take.
 */
public interface SupportedPropertyValues {

    /**
     * When true, getMinValue and getMaxValue bound the values a field may accept.
     */
    boolean isRange();

    int getMinValue();

    int getMaxValue();
}
