/*
 * Lists the public links of one file entry and opens EditPublicLinkActivity to create new ones.
 * onCreate reads the entry JSON from the "_" extra. If the entry has no links, the editor opens at
 * once for result (request 15), and this activity finishes unless that result is RESULT_OK.
 * onStart reloads the links through ApiClient into PublicLinksAdapter, showing a progress bar
 * meanwhile. The add menu item and newLink open the editor without waiting for a result.
 */
package com.melterio.publicLink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.toast.CustomToast;

import app.model.FileEntry;

import app.download.ApiClient;

import base.BaseActivity;

import links.PublicLinkSettings;
import links.PublicLinksAdapter;

import it.fastcloud.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicLinksActivity extends BaseActivity {

    public ProgressBar progressBar;
    public View contentView;

    public FileEntry entry;
    public PublicLinksAdapter linksAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_link);

        try {
            entry = new FileEntry(new JSONObject(getIntent().getStringExtra("_")));
            // An entry without links goes straight to the editor while this activity is still
            // being created.
            if (!entry.hasLinks)
                openEditor(true);
        } catch (JSONException ex) {
            // Malformed entry JSON ends the activity with a RuntimeException.
            throw new RuntimeException(ex);
        }

        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(entry.name);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.linksProgress);
        contentView = findViewById(R.id.contentLayout);

        RecyclerView recyclerView = findViewById(R.id.publicLinkList);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);

        linksAdapter = new PublicLinksAdapter(this, entry);
        recyclerView.setAdapter(linksAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, so the add action appears only when createPublicLink is
        // allowed.
        if (entry.actionsAllowed == null || !entry.actionsAllowed.createPublicLink)
            return false;
        getMenuInflater().inflate(R.menu.public_links_menu, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is reloaded on every start, so links created or changed in the editor appear on
        // return. On error a toast is shown and the progress bar hides.
        progressBar.setVisibility(View.VISIBLE);
        // Content is hidden until the reload succeeds; on failure it stays hidden.
        contentView.setVisibility(View.GONE);

        ApiClient.getPublicLinks(entry.href, new ApiClient.ApiCallback<PublicLinkSettings[]>(this) {
            @Override
            public void onSuccess(PublicLinkSettings[] settings) {
                progressBar.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                // The adapter's array is replaced as a whole, and the full list is redrawn.
                linksAdapter.links = settings;
                linksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception err) {
                progressBar.setVisibility(View.GONE);
                // The toast shows only the error's localized message.
                CustomToast.create(PublicLinksActivity.this, err.getLocalizedMessage()).show();
            }
        });
    }

    public final void openEditor(boolean forResult) {
        try {
            // The extras match what the editor reads: "__" carries the entry JSON, and "_" set to
            // true selects creation mode.
            Intent intent = new Intent(PublicLinksActivity.this, EditPublicLinkActivity.class)
                    .putExtra("__", entry.toJson().toString())
                    .putExtra("_", true);
            // Only the first-link path waits for a result; links added from the list reappear
            // through the reload in onStart.
            if (!forResult)
                startActivity(intent);
            else
                startActivityForResult(intent, 15);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void newLink(View view) {
        openEditor(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15) {
            // A first link that is never created closes the list too, since it would be empty.
            if (resultCode != Activity.RESULT_OK) // We aborted creation of the first link
                finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.actionAdd) {
            openEditor(false);
            return true;
        }
        return false;
    }
}
