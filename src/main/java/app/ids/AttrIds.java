/*
 * Holds fixed int constants that other code reads by name. As static final literals, they are
 * copied into any class that uses them when that class is compiled.
 */
package app.ids;

public final class AttrIds {
    public static final int font = 2130968802;
    public static final int fontProviderAuthority = 2130968804;
    public static final int fontProviderCerts = 2130968805;
    public static final int fontProviderFetchStrategy = 2130968806;
    public static final int fontProviderFetchTimeout = 2130968807;
    public static final int fontProviderPackage = 2130968808;
    public static final int fontProviderQuery = 2130968809;
    public static final int fontStyle = 2130968810;
    public static final int fontVariationSettings = 2130968811;
    public static final int fontWeight = 2130968812;
    public static final int ttcIndex = 2130969123;

    /**
     * alpha is declared last but has the smallest value here, so the fields are not in numeric
     * order.
     */
    public static final int alpha = 2130968615;
}
