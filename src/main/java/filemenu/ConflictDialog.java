/*
 * Shows a bottom sheet that asks how to settle a name clash reported by a running portal task,
 * then resumes that task with the answer. The constructor reads the clash details from the cursor
 * object inside request.status and builds three option rows, and each row calls submitChoice and
 * then dismisses the sheet. submitChoice writes the choice back into that same status JSON before
 * handing request and callback to ApiClient.continueTask. The apply-to-all row appears only while
 * more than one file is left to process.
 */
package filemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import logging.FileLogger;

import app.toast.PasscodeBaseActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import it.fastcloud.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.ApiClient;

public final class ConflictDialog extends BottomSheetDialog {

    public static final String TAG = ConflictDialog.class.getSimpleName();

    public PasscodeBaseActivity activity;
    public ApiClient.TaskResult request;
    public boolean applyToAll;
    public boolean hasMultipleFiles;
    public String destName;
    public boolean isFolder;
    public String suggestedName;
    public ApiClient.ErrorHandler callback;

    public ConflictDialog(Context ctx, ApiClient.TaskResult request, ApiClient.ErrorHandler callback) {
        super(ctx);
        this.activity = (PasscodeBaseActivity)ctx;
        this.request = request;
        this.callback = callback;

        try {
            JSONObject json = request.status;
            JSONObject cursor = json.getJSONObject("cursor");
            JSONObject destResource = cursor.getJSONObject("destResource");

            isFolder = destResource.getBoolean("isFolder");
            destName = destResource.getString("name");
            suggestedName = cursor.getString("newSuggestedName");
            // For example, totalFiles 5 with filesProcessed 3 gives 2, so the toggle is offered;
            // filesProcessed 4 gives 1, so it is hidden.
            hasMultipleFiles = json.getInt("totalFiles") - json.getInt("filesProcessed") > 1;
        }
        catch (JSONException e) {
            // A status without these keys stops construction with an unchecked exception, so no
            // sheet is ever shown for it.
            throw new RuntimeException(e);
        }

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        View bottomMenuRoot = LayoutInflater.from(activity).inflate(R.layout.bottom_menu_conflict, rootView, false);
        setContentView(bottomMenuRoot);
        BottomSheetBehavior.from((View)bottomMenuRoot.getParent());

        String fileOrFolder = activity.getString(isFolder ? R.string.folder : R.string.file);
        TextView titleTxt = findViewById(R.id.conflictTitle);
        titleTxt.setText(activity.getString(R.string.nameConflictHeaderTitle, fileOrFolder, destName));

        findViewById(R.id.renameLayout).setOnClickListener(o -> {
            submitChoice(ConflictAction.Rename);
            dismiss();
        });
        TextView renameDescriptionTxt = findViewById(R.id.renameDescription);
        renameDescriptionTxt.setText(activity.getString(R.string.nameConflictRenameDescription, fileOrFolder, suggestedName));


        findViewById(R.id.replaceLayout).setOnClickListener(o -> {
            submitChoice(ConflictAction.Override);
            dismiss();
        });
        TextView replaceDescriptionTxt = findViewById(R.id.replaceDescription);
        replaceDescriptionTxt.setText(activity.getString(R.string.nameConflictReplaceDescription, fileOrFolder));


        findViewById(R.id.skipLayout).setOnClickListener(o -> {
            submitChoice(ConflictAction.Skip);
            dismiss();
        });
        TextView skipDescriptionTxt = findViewById(R.id.skipDescription);
        skipDescriptionTxt.setText(activity.getString(R.string.nameConflictSkipDescription, fileOrFolder));


        View multipleLayout = findViewById(R.id.multipleActionLayout);
        if (hasMultipleFiles) {
            final CheckBox applyToAllCheckbox = findViewById(R.id.applyToAllCheckbox);
            // The field starts from the inflated checkbox state and from then on is the value that
            // is sent; the checkbox only mirrors it.
            applyToAll = applyToAllCheckbox.isChecked();
            multipleLayout.setOnClickListener(v -> {
                applyToAll = !applyToAll;
                FileLogger.log(TAG, "apply all is " + applyToAll);
                applyToAllCheckbox.setChecked(applyToAll);
            });
        }
        else {
            // With a single file left, applyToAll keeps its default false, which submitChoice
            // sends as is.
            multipleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the status JSON in place, so the object that continueTask receives already carries
     * handler and applyAll.
     */
    public final void submitChoice(ConflictAction action) {
        try {
            request.status.getJSONObject("cursor")
                    .put("handler", action.toString())
                    .put("applyAll", applyToAll);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ApiClient.continueTask(request, callback);
    }

    /**
     * The constant names are sent verbatim through toString() as the handler value, so renaming a
     * constant changes what the portal receives.
     */
    public enum ConflictAction {
        Rename,
        Override,
        Skip,
    }
}
