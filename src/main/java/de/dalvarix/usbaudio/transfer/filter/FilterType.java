/*
 * Enumerates two filter families, each with a label and an integer code. SampleFilter passes the
 * code, not the enum, to the native filter configuration.
 */
package de.dalvarix.usbaudio.transfer.filter;

public enum FilterType {

    BUTTERWORTH("Butterworth", 1),
    CHEBYCHEV("Chebyshev", 2);

    private final String label;
    private final int code;

    FilterType(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    private String getLabel() {
        return this.label;
    }

    public final int getCode() {
        return this.code;
    }

    private static FilterType fromCode(final int code) {
        for (final FilterType filterType : values()) {
            if (code == filterType.code) {
                return filterType;
            }
        }
        // No constant matches the code, for example 3, so this error is raised instead of
        // returning null.
        throw new InternalError("Filter with type " + code + " does not exist!");
    }

}
