package app.cardview;

/**
 * The content inset a card needs so its shadow, and with preventCornerOverlap its rounded
 * corners, stay clear of the content. The shadow below is drawn 1.5 times as deep.
 */
public final class PaddingHelper {

    private static final double COS_45 = Math.cos(Math.toRadians(45));

    private PaddingHelper() {
    }

    public static float horizontalPadding(float radius, float shadowSize, boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (shadowSize + (1 - COS_45) * radius) : shadowSize;
    }

    public static float verticalPadding(float radius, float shadowSize, boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (shadowSize * 1.5f + (1 - COS_45) * radius) : shadowSize * 1.5f;
    }
}
