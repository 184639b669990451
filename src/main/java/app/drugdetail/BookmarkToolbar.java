/*
 * Builds the header of a drug form page and keeps its bookmark buttons in step with the bookmark
 * store. The constructor stores the drug, form, host and listener, then lets buildViews create and
 * stack the child views. It then wires the clicks and runs updateBookmarkState, which scans the
 * bookmark records from backgroundSync and binds the drug and form into the DrugFormView. After
 * that, outside callers push download, progress and delete events through the setters to the
 * DrugFormView. updateVisibility can flip the two bookmark buttons without scanning again.
 */
package app.drugdetail;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.lanrero.GradientFactory;

import app.util.ThemeResolver;

import app.notify.AppSettings;
import app.notify.Dimens;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;

/**
 * Header panel for one drug form page. It builds a toolbar, add and remove bookmark buttons, a
 * DrugFormView and a divider, and passes instruction, file and PDF updates on to the detail
 * view.
 */
public class BookmarkToolbar extends FrameLayout {
    private Drug drug;
    private DrugForm drugForm;
    /**
     * The close icon acts on this view only when it is a DrugFormView2.
     */
    private View host;
    private DrugPageView.Listener listener;
    private DrugFormView contentView;
    /**
     * Only one of the two bookmark buttons is visible at a time; updateBookmarkState and
     * updateVisibility always set them as a pair.
     */
    private ImageView addBookmarkButton;
    private ImageView removeBookmarkButton;
    private Toolbar toolbar;
    private View divider;

    public BookmarkToolbar(Context context, View view, Drug drug, DrugForm drugForm, DrugPageView.Listener listener) {
        super(context);
        AppSettings.getInstance().refresh();
        // Fields are set before buildViews because the DrugFormView built there takes
        // this.listener, and updateBookmarkState later binds drug and drugForm.
        this.listener = listener;
        this.drug = drug;
        this.drugForm = drugForm;
        this.host = view;
        buildViews();
        // Hidden at first; updateBookmarkState at the end of the constructor sets the final
        // visibility of both buttons.
        removeBookmarkButton.setVisibility(GONE);
        addBookmarkButton.setClickable(true);
        addBookmarkButton.setBackgroundResource(Dimens.selectableBackground);
        removeBookmarkButton.setClickable(true);
        removeBookmarkButton.setBackgroundResource(Dimens.selectableBackground);
        // Both buttons send the same onBookmarkToggled call with this drug, so the listener, not
        // the button, decides whether to add or remove.
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BookmarkToolbar.this.listener != null) {
                    BookmarkToolbar.this.listener.onBookmarkToggled(BookmarkToolbar.this.drug);
                }
            }
        });
        removeBookmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BookmarkToolbar.this.listener != null) {
                    BookmarkToolbar.this.listener.onBookmarkToggled(BookmarkToolbar.this.drug);
                }
            }
        });
        // Runs after buildViews, so the accent color replaces the highlight title color set there.
        toolbar.setTitleTextColor(ThemeResolver.getAccentColor());
        toolbar.setNavigationIcon(ThemeResolver.getCloseIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With any other host type the close icon does nothing.
                if (host instanceof DrugFormView2) {
                    ((DrugFormView2) host).closeForm();
                }
            }
        });
        updateBookmarkState();
    }

    private void updateBookmarkState() {
        // Looks for the drug in every bookmark group, then in the ungrouped bookmarks.
        ArrayList<BookmarksGroup> bookmarkGroups = App.instanceRef.get().backgroundSync.getBookmarkGroups();
        boolean isBookmarked = false;
        Iterator<BookmarksGroup> it = bookmarkGroups.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ArrayList<BookmarkRecord> bookmarkRecords = App.instanceRef.get().backgroundSync.getBookmarkRecords(it.next().key);
            // A group with no record list is skipped rather than treated as an error.
            if (bookmarkRecords != null) {
                Iterator<BookmarkRecord> it2 = bookmarkRecords.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    } else if (it2.next().objectId == this.drug.id.intValue()) {
                        isBookmarked = true;
                        break;
                    }
                }
            }
            // Example: a drug with id 42 found in the second group's records breaks the inner
            // loop, then this outer loop, and the lookup below is skipped.
            if (isBookmarked) {
                break;
            }
        }
        if (!isBookmarked) {
            // The second lookup uses an empty key and runs only when no group held a match.
            ArrayList<BookmarkRecord> bookmarkRecords2 = App.instanceRef.get().backgroundSync.getBookmarkRecords("");
            if (bookmarkRecords2 != null) {
                Iterator<BookmarkRecord> it3 = bookmarkRecords2.iterator();
                while (true) {
                    if (!it3.hasNext()) {
                        break;
                    } else if (it3.next().objectId == this.drug.id.intValue()) {
                        isBookmarked = true;
                        break;
                    }
                }
            }
        }
        // When the drug is bookmarked, only the filled remove icon shows; otherwise only the
        // outline add icon shows.
        this.addBookmarkButton.setVisibility(isBookmarked ? GONE : VISIBLE);
        this.removeBookmarkButton.setVisibility(isBookmarked ? VISIBLE : GONE);
        // The toolbar shows no title text; the drug and form are handed to contentView instead.
        this.toolbar.setTitle("");
        this.contentView.bind(this.drug, this.drugForm);
    }

    private void buildViews() {
        // A clickable root takes touches inside its bounds, so they do not fall through to views
        // below the panel.
        setClickable(true);
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        setFitsSystemWindows(true);
        this.toolbar = new Toolbar(getContext());
        this.toolbar.setClickable(true);
        int popupTheme = R.style.ThemeOverlay_AppCompat_Light;
        // Dimens.theme equal to 2 selects the dark popup overlay; every other value keeps the
        // light one.
        if (Dimens.theme == 2) {
            popupTheme = R.style.ThemeOverlay_AppCompat_Dark;
        }
        this.toolbar.setPopupTheme(popupTheme);
        this.toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        this.toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
        this.toolbar.setSubtitleTextColor(-13070788);
        this.toolbar.setTitleMarginEnd(Dimens.dp(48));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        // The same 24dp top offset is applied to the buttons, contentView and divider so they all
        // line up below it.
        params.topMargin = Dimens.dp(24);
        this.toolbar.setLayoutParams(params);
        this.toolbar.setBackgroundColor(ThemeResolver.getBackgroundColor());
        this.addBookmarkButton = new ImageView(getContext());
        this.addBookmarkButton.setContentDescription(getContext().getString(ru.telrira.drugs.lite.R.string.add_to_bookmarks));
        this.addBookmarkButton.setImageResource(ru.telrira.drugs.lite.R.drawable.vector_outline_bookmark_border_24px);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(Dimens.dp(48), Dimens.dp(48));
        params2.rightMargin = Dimens.dp(0);
        params2.gravity = Gravity.RIGHT | Gravity.TOP;
        // 24 + 4 gives 28dp, the same value params3 writes directly, so both bookmark icons occupy
        // the same top right spot.
        params2.topMargin = Dimens.dp(24) + Dimens.dp(4);
        this.addBookmarkButton.setLayoutParams(params2);
        // 12dp padding on each side of the 48dp box leaves a 24dp area for the icon.
        this.addBookmarkButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        this.removeBookmarkButton = new ImageView(getContext());
        this.removeBookmarkButton.setContentDescription(getContext().getString(ru.telrira.drugs.lite.R.string.remove_from_bookmarks));
        this.removeBookmarkButton.setImageResource(ru.telrira.drugs.lite.R.drawable.vector_outline_bookmark_24px);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(Dimens.dp(48), Dimens.dp(48));
        params3.rightMargin = Dimens.dp(0);
        params3.gravity = Gravity.RIGHT | Gravity.TOP;
        params3.topMargin = Dimens.dp(28);
        this.removeBookmarkButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        this.removeBookmarkButton.setLayoutParams(params3);
        this.contentView = new DrugFormView(getContext(), this.listener);
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A fresh params object starts with zero margin, so this sets the top margin to exactly
        // 24dp.
        params4.topMargin += Dimens.dp(24);
        this.contentView.setLayoutParams(params4);
        // FrameLayout draws children in add order, so contentView sits underneath and the toolbar,
        // buttons and divider draw over it.
        addView(this.contentView);
        addView(this.toolbar);
        addView(this.addBookmarkButton);
        addView(this.removeBookmarkButton);
        this.divider = new FrameLayout(getContext());
        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // The toolbar starts at 24dp and is toolbarHeight tall, so a top margin of toolbarHeight +
        // 24dp puts the divider right under it.
        params5.topMargin = Dimens.toolbarHeight + Dimens.dp(24);
        this.divider.setLayoutParams(params5);
        this.divider.setBackground(GradientFactory.createBottomTopGradient());
        addView(this.divider);
    }

    /**
     * These setters do nothing before contentView exists. Each one maps to a fixed DrugFormView
     * call: setFileInfo to progress, setFileStatus and setPdfOptions to deleted.
     */
    public void setInstructionState(InstructionState instructionState) {
        if (this.contentView != null) {
            this.contentView.onInstructionStateChanged(instructionState);
        }
    }

    public void setFileData(FileData fileData) {
        if (this.contentView != null) {
            this.contentView.onFileDownloaded(fileData);
        }
    }

    /**
     * drug is assigned only in the constructor, so this returns the drug the panel was built for.
     */
    public Drug getDrug() {
        return this.drug;
    }

    /**
     * The setter names do not match their events, so go by the DrugFormView call each one makes:
     * setFileData and setPdfFile reach the downloaded handlers, and setPdfStatus reaches PDF
     * progress.
     */
    public void setPdfFile(PdfFile pdfFile) {
        if (this.contentView != null) {
            this.contentView.onPdfDownloaded(pdfFile);
        }
    }

    public void setFileInfo(FileData fileData) {
        if (this.contentView != null) {
            this.contentView.onFileProgress(fileData);
        }
    }

    public void setPdfStatus(PdfFile pdfFile) {
        if (this.contentView != null) {
            this.contentView.onPdfProgress(pdfFile);
        }
    }

    public void setFileStatus(FileData fileData) {
        if (this.contentView != null) {
            this.contentView.onFileDeleted(fileData);
        }
    }

    public void setPdfOptions(PdfFile pdfFile) {
        if (this.contentView != null) {
            this.contentView.onPdfDeleted(pdfFile);
        }
    }

    /**
     * Only the set's size matters: a set with one entry gives remove VISIBLE and add GONE, and an
     * empty set gives the reverse. No bookmark records are scanned here, and a null set throws.
     */
    public void updateVisibility(HashSet<String> hashSet) {
        this.removeBookmarkButton.setVisibility(hashSet.size() > 0 ? VISIBLE : GONE);
        this.addBookmarkButton.setVisibility(hashSet.size() > 0 ? GONE : VISIBLE);
    }

    /**
     * Only the removeDelayedAdItem call changes the views; the log line does not.
     */
    public void updatePremiumVisibility() {
        Log.d("lifetime", "lifetime form updateGoPremiumVisibility");
        if (this.contentView != null) {
            this.contentView.removeDelayedAdItem();
        }
    }
}
