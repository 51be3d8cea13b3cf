/*
 * Holds int identifiers for coordinator-layout, font, font-provider and alpha attributes, each a
 * static final constant named after its attribute.
 */
package app.resourceids;

/**
 * As compile-time constants, these values are copied into each class that uses them when that
 * class is compiled, so a changed value reaches those classes only after they are recompiled.
 */
public final class AttrIds {
    public static final int coordinatorLayoutStyle = 2130968741;
    public static final int layout_behavior = 2130968865;
    public static final int statusBarBackground = 2130969024;
    public static final int layout_anchor = 2130968863;
    public static final int keylines = 2130968858;
    public static final int layout_keyline = 2130968919;
    public static final int layout_anchorGravity = 2130968864;
    public static final int layout_insetEdge = 2130968918;
    public static final int layout_dodgeInsetEdges = 2130968909;
    public static final int font = 2130968802;
    public static final int fontProviderAuthority = 2130968804;
    public static final int fontWeight = 2130968812;
    public static final int fontStyle = 2130968810;
    public static final int ttcIndex = 2130969123;
    public static final int fontVariationSettings = 2130968811;
    public static final int fontProviderPackage = 2130968808;
    public static final int fontProviderQuery = 2130968809;
    public static final int fontProviderCerts = 2130968805;
    public static final int fontProviderFetchStrategy = 2130968806;
    public static final int fontProviderFetchTimeout = 2130968807;
    public static final int alpha = 2130968615;
}
