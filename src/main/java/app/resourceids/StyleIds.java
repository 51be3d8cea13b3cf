/*
 * Holds int identifiers for compat notification text appearances and for coordinator-layout and
 * notification-action widget styles, as compile-time constants that using classes copy in when
 * compiled.
 */
package app.resourceids;

public final class StyleIds {

    public static final int TextAppearance_Compat_Notification = 2131820843;
    public static final int TextAppearance_Compat_Notification_Title = 2131820851;
    public static final int Widget_Support_CoordinatorLayout = 2131821071;
    public static final int Widget_Compat_NotificationActionContainer = 2131821023;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131820846;
    public static final int TextAppearance_Compat_Notification_Time = 2131820849;
    public static final int Widget_Compat_NotificationActionText = 2131821024;
    public static final int TextAppearance_Compat_Notification_Info = 2131820844;

}
