/*
 * Shows a read-only details screen for one file or folder, built from a JSON object string passed
 * in the intent extra "_" and parsed into a FileEntry. The screen shows the name with its type
 * icon, the parent folder name and, when present, the last action with its date, user, label and
 * an initials avatar. It shows the size for files only. Sections with no data are hidden, and the
 * toolbar's up arrow acts as back.
 */
package com.melterio.details;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;

import it.fastcloud.drive.R;

import app.model.FileEntry;
import app.model.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDetailsActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_details);

        setTitle(R.string.fileDetailsHeader);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FileEntry info;

        try
        {
            // The extra must hold a JSON object string; malformed JSON is rethrown unchecked, so
            // the screen stops instead of showing partial data.
            info = new FileEntry(new JSONObject(getIntent().getStringExtra("_")));
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }

        TextView headerInfoText = findViewById(R.id.headerInfo);
        headerInfoText.setText(info.name);
        headerInfoText.setCompoundDrawablesRelativeWithIntrinsicBounds(info.getIconResId(), 0, 0, 0);

        TextView parentFolderText = findViewById(R.id.parentFolder);
        String parentPath = info.getParentPath();
        // The cloud drive root gets a localized label; any other path shows its last segment
        // URL-decoded, e.g. "/ServicesPortal/webdav/My%20Docs" shows "My Docs".
        String parentFolderName = "/ServicesPortal/webdav".equals(parentPath) ? getString(R.string.fileBrowserNavigationCloudDrive) :
                Uri.decode(parentPath.substring(parentPath.lastIndexOf('/') + 1));
        parentFolderText.setText(parentFolderName);

        FileInfo fileInfo = info.lastActionBy;
        if (fileInfo != null)
        {
            ((TextView) findViewById(R.id.lastActionDate)).setText(info.getPrettyTime(this));
            ((TextView) findViewById(R.id.lastActionUser)).setText(fileInfo.user);
            TextView lastActionView = findViewById(R.id.lastAction);
            // Only these three action names have a label; any other value shows the user and time alone.
            switch (fileInfo.action)
            {
                case "Create":
                    lastActionView.setText(getString(R.string.createdBy));
                    break;

                case "Modify":
                    lastActionView.setText(getString(R.string.modifiedBy));
                    break;

                case "Delete":
                    // deletedBy is a format string, and its argument is filled with an empty
                    // string here.
                    lastActionView.setText(getString(R.string.deletedBy, ""));
                    break;

                default:
                    lastActionView.setVisibility(View.GONE);
            }
            TextView avatarView = findViewById(R.id.lastActionAvatar);
            // Initials come from the first letters of the first two space-separated words,
            // upper-cased: "ada lovelace" gives "AL".
            String[] words = fileInfo.user.split(" ");
            StringBuilder initials = new StringBuilder("").append(words[0].toUpperCase().charAt(0));
            // single-word user names have only one initial
            if (words.length > 1)
                initials.append(words[1].toUpperCase().charAt(0));
            avatarView.setText(initials.toString());
        }
        else
        {
            findViewById(R.id.lastActionDetails).setVisibility(View.GONE);
        }

        if (!info.isFolder)
        {
            ((TextView) findViewById(R.id.fileSize)).setText(info.getSizeText(this));
        }
        else
        {
            // Folders have no size, so the whole size row is hidden.
            findViewById(R.id.itemSizeLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item is reported as handled; only the home arrow does anything.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }
}
