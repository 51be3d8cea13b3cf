/*
 * Builds a long-duration toast from the app's own layout, placed near the top of the screen and
 * below the toolbar when one is found. Every message created through the static create methods is
 * also logged.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import logging.FileLogger;

import it.fastcloud.drive.R;

public class CustomToast extends Toast {

    @SuppressLint("InflateParams")
    public CustomToast(Context context, CharSequence text) {
        super(context);
        View toastView = LayoutInflater.from(context).inflate(R.layout.melterio_toast, null, false);
        TextView label = toastView.findViewById(R.id.toastTxt);
        label.setText(text);
        setView(toastView);

        int topMargin = context.getResources().getDimensionPixelSize(R.dimen.toastTopMargin);
        boolean inActivity = context instanceof Activity;
        if (inActivity && ((Activity)context).findViewById(R.id.toolBar) != null) {
            // getHeight is 0 before layout. For example, a 40px base margin plus a 56px toolbar
            // puts the toast 96px from the top.
            topMargin += ((Activity)context).findViewById(R.id.toolBar).getHeight();
        }
        setGravity(Gravity.TOP, 0, topMargin);
    }

    /**
     * The int overload resolves the string resource and ends in create(Context, CharSequence), so
     * both paths set LENGTH_LONG and log the text.
     */
    public static CustomToast create(Context context, int resourceId) {
        return createFromResource(context, resourceId);
    }

    public static CustomToast createFromResource(Context context, int resourceId) {
        String text = context.getString(resourceId);
        return create(context, text);
    }

    public static CustomToast create(Context context, CharSequence text) {
        CustomToast toast = new CustomToast(context, text);
        toast.setDuration(Toast.LENGTH_LONG);
        FileLogger.log("Toast", text.toString());
        return toast;
    }
}
