/*
 * Shows a swipeable preview of the image files from a JSON list passed in the launching intent,
 * with toolbar and bottom-bar actions for the image on screen. onCreate reads the passphrase,
 * start position and file list from extras, keeps only images, shifts the start position to match,
 * and connects a PreviewPagerAdapter and PreviewPageChangeListener to the ViewPager. Every action
 * looks up `files` by the pager's current item, so `files` and the adapter's items must stay in
 * the same order. Delete therefore removes the entry from both. toggleBars slides the toolbar and
 * bottom bar off or on screen, tracked in barsVisible.
 */
package com.melterio.preview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import app.model.FileEntry;
import app.preview.FileOpener;
import app.preview.PreviewPageChangeListener;
import app.preview.PreviewPagerAdapter;
import app.toast.CustomToast;

import com.melterio.details.FileDetailsActivity;
import com.melterio.publicLink.PublicLinksActivity;

import it.fastcloud.drive.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class PreviewActivity extends BaseActivity
{
    /**
     * After onCreate this holds only image files, in the same order as the pager pages.
     */
    public FileEntry[]          files;
    public Toolbar              toolbar;
    public LinearLayout         bottomBar;
    public ViewPager            pager;
    public ImageButton          deleteButton;
    /**
     * Read from the intent extra "__" and passed to confirmDelete; null when the extra is absent.
     */
    public String               passphrase;
    public boolean              barsVisible = true;

    /**
     * Asks MimeTypeMap about the lowercased extension, so "JPG" and "jpg" give the same answer; a
     * missing or unknown extension gives false.
     */
    public final boolean isImageFile( FileEntry file )
    {
        if ( file.extension == null )
        {
            return false;
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            file.extension.toLowerCase());
        return mimeType != null && mimeType.contains("image/");
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_preview );
        toolbar = findViewById(R.id.toolBar);
        bottomBar = findViewById(R.id.previewBottomBar );
        pager = findViewById( R.id.previewPagerView );
        deleteButton = findViewById( R.id.previewDelete );
        ImageButton publicLinkButton = findViewById( R.id.previewLink );
        deleteButton.setOnClickListener( v -> {
            FileEntry file = files[ pager.getCurrentItem() ];
            confirmDelete(new FileEntry[]{file}, passphrase, null,
                () -> {
                    // Builds an array one shorter, skipping the deleted entry by reference;
                    // deleting page 2 of 5 leaves the other 4 in their old order.
                    FileEntry[] newFiles = new FileEntry[files.length - 1];
                    int index = 0;

                    for (FileEntry fileToCopy : files)
                    {
                        if (fileToCopy != file)
                        {
                            newFiles[index] = fileToCopy;
                            index++;
                        }
                    }

                    files = newFiles;
                    // The pager has not been updated yet, so this is still the index of the
                    // deleted item.
                    int page = pager.getCurrentItem();

                    if (files.length > 0)
                    {
                        PreviewPagerAdapter adapter = (PreviewPagerAdapter) pager.getAdapter();
                        // Removes the same entry from the adapter's list, keeping it aligned with
                        // the new `files`.
                        adapter.items.remove(page);

                        // Shift the cached fragments after the removed page one slot to the left
                        if (adapter.items.size() - page > 0)
                        {
                            // With 5 items and page 1 deleted, 4 remain, so 3 fragments move from
                            // slots 2..4 to slots 1..3.
                            System.arraycopy(adapter.fragments, page + 1, adapter.fragments,
                                page, adapter.items.size() - page);
                        }

                        adapter.notifyDataSetChanged();
                        // The page index may stay the same, so the next image's title and actions are set here.
                        new PreviewPageChangeListener( this, adapter ).onPageSelected( pager.getCurrentItem() );
                    }
                    else
                    {
                        // Deleting the only remaining image leaves nothing to show, so the
                        // activity closes.
                        finish();
                    }

                    // The toast is shown in both branches, including after finish().
                    CustomToast.create( this,
                        getString( R.string.deleteSingleItem, getString( R.string.file ), file.name ) ).show();
                } );
        } );
        publicLinkButton.setOnClickListener( view -> {
            try
            {
                FileEntry file = files[ pager.getCurrentItem() ];
                // Passes the current file to the public links screen as JSON under extra "_".
                startActivity( new Intent( this, PublicLinksActivity.class ).putExtra
                    ( "_", file.toJson().toString() ) );
            }
            catch( JSONException e )
            {
                throw new RuntimeException(e);
            }
        } );
        findViewById(R.id.previewSendCopy).setOnClickListener
            (v -> FileOpener.openDefault(this, files[pager.getCurrentItem()]));

        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            // Landscape starts with the bars hidden and in full screen
            toolbar.post( () -> {
                barsVisible = false;
                int offset = toolbar.getBottom();
                bottomBar.setTranslationY( offset );
                toolbar.setTranslationY( -offset );
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } );
        }

        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        pager.setOffscreenPageLimit( 1 );
        Intent intent = getIntent();
        passphrase = intent.getStringExtra( "__" );
        // Defaults to -1 when absent; the offset loop then runs zero times.
        int initialPosition = intent.getIntExtra( "_", -1 );

        try
        {
            // A missing or malformed list ends in a RuntimeException and the activity fails to
            // start.
            JSONArray array = new JSONArray( intent.getStringExtra( "____" ) );
            files = new FileEntry[ array.length() ];

            for ( int i = 0; i < files.length; i++ )
            {
                files[ i ] = new FileEntry( array.getJSONObject( i ) );
            }
        }
        catch( JSONException e )
        {
            throw new RuntimeException(e);
        }

        // Non-image files before the selected one are dropped, so move the position back by their count
        int offset = 0;
        // For [img, pdf, img, img] with initialPosition 3, one non-image comes before it, so the
        // position becomes 2, that image's index among the images.
        for ( int i = 0; i < initialPosition; i++ )
        {
            if ( !isImageFile( files[ i ] ) )
            {
                offset++;
            }
        }

        initialPosition -= offset;
        ArrayList<FileEntry> photoList = new ArrayList<>();

        for( FileEntry file : files )
        {
            if ( isImageFile( file ) )
            {
                photoList.add( file );
            }
        }

        // From here on `files` holds only images, so every pager index maps directly to it.
        files = photoList.toArray( new FileEntry[ 0 ] );
        // The list is copied into a new ArrayList so the adapter can remove items on delete
        // without touching `files`; Arrays.asList alone is fixed-size.
        PreviewPagerAdapter adapter = new PreviewPagerAdapter( getSupportFragmentManager(), new ArrayList<>(
                Arrays.asList( files ) ) );
        // The title starts from page 0; the initial page's own title is set below.
        setTitle( adapter.getPageTitle( 0 ) );
        pager.setAdapter( adapter );
        PreviewPageChangeListener pageChangeListener = new PreviewPageChangeListener( this, adapter );
        pager.addOnPageChangeListener( pageChangeListener );
        pager.setCurrentItem( initialPosition );
        // The listener hears only of page changes, so the first page's title and actions are set here.
        pageChangeListener.onPageSelected( pager.getCurrentItem() );
        // Applies the inherited enabled state to the bottom-bar buttons as soon as they exist.
        setControlsEnabled( areControlsEnabled() );
    }

    /**
     * With a toolbar bottom of 150 and bars visible, offset is 150: the toolbar goes from 0 to
     * -150 and the bottom bar from 0 to 150. When hidden, offset is 0 and both return to 0. The
     * bottom bar moves by the toolbar's height, not its own.
     */
    public void toggleBars()
    {
        int offset = 0;

        if ( barsVisible )
        {
            offset = toolbar.getBottom();
        }

        barsVisible = !barsVisible;
        AnimatorSet animation = new AnimatorSet();
        animation.playTogether( ObjectAnimator.ofFloat( toolbar, View.TRANSLATION_Y,
            offset - toolbar.getBottom(), -offset ),
            ObjectAnimator.ofFloat( bottomBar, View.TRANSLATION_Y, toolbar.getBottom() - offset,
                offset ) );
        animation.start();
    }

    @Override
    public void setControlsEnabled( boolean enabled )
    {
        // Only the bottom bar's direct children are changed; toolbar menu items keep their state.
        for ( int i = 0; i < bottomBar.getChildCount(); i++ )
        {
            bottomBar.getChildAt( i ).setEnabled( enabled );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.preview_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();

        if ( itemId == android.R.id.home )
        {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }

        if ( itemId == R.id.actionInfo )
        {
            try
            {
                // Opens the details screen for the image on screen, passing it as JSON under extra
                // "_".
                startActivity( new Intent( this, FileDetailsActivity.class ).putExtra(
                    "_", files[ pager.getCurrentItem() ].toJson().toString() ) );
            }
            catch( JSONException e )
            {
                throw new RuntimeException(e);
            }

            return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
