/*
 * Gives header items a fixed sort key of zero.
 */
package versions.ui;

public final class VersionUtils {
    public static long getSortKey(VersionsAdapter.VersionItem v) {
        return 0L;
    }
}
