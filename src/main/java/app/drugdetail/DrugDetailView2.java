/*
 * Builds a full-screen drug detail panel for one drug and one of its forms. It has a toolbar with
 * a close button, two bookmark buttons stacked in the same top-right spot, a DrugFormView that
 * shows the content, and a gradient strip under the toolbar. The constructor builds the views and
 * wires their clicks to the DrugPageView.Listener. It then runs updateBookmarkState, which picks
 * the visible bookmark button from the background sync's bookmark records and binds the drug and
 * form into the list. After that, the owner pushes instruction, file and PDF events through the
 * setter methods, which forward them to the form list.
 */
package app.drugdetail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.lanrero.GradientFactory;
import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;

import androidx.appcompat.R;

import java.util.ArrayList;
import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;

public class DrugDetailView2 extends FrameLayout {

	private Toolbar toolbar;
	private DrugFormView drugList;
	private ImageView addBookmarkButton;
	private ImageView removeBookmarkButton;

	private Drug drug;
	private DrugForm form;
	private View parentView;
	private DrugPageView.Listener listener;
	private View divider;
	
	/**
	 * parent is used only by the close button, which calls closeForm when parent is a
	 * DrugFormView2; with any other parent that button does nothing.
	 */
	public DrugDetailView2(Context context, View parent, Drug drug, DrugForm form, DrugPageView.Listener listener) {
		super(context);

		AppSettings.getInstance().refresh();
		
		this.listener = listener;
		this.drug = drug;
		this.form = form;
		this.parentView = parent;

		// Must run before the lines below, which use the toolbar and buttons it creates; the
		// listener field is assigned first because setupViews hands it to the DrugFormView.
		setupViews();


		// Starts hidden, so only the add button shows until updateBookmarkState at the end of the
		// constructor decides.
		removeBookmarkButton.setVisibility(View.GONE);
		addBookmarkButton.setClickable(true);
		addBookmarkButton.setBackgroundResource(Dimens.selectableItemBackgroundId);

		removeBookmarkButton.setClickable(true);
		removeBookmarkButton.setBackgroundResource(Dimens.selectableItemBackgroundId);

		// Both buttons report the same toggle event and the listener decides what it means;
		// neither click handler flips the buttons, since visibility changes only through
		// updateBookmarkState or updateBookmarkVisibility.
		addBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugDetailView2.this.listener != null) {
					DrugDetailView2.this.listener.onBookmarkToggled(DrugDetailView2.this.drug);
				}
			}
		});
		removeBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugDetailView2.this.listener != null) {
					DrugDetailView2.this.listener.onBookmarkToggled(DrugDetailView2.this.drug);
				}
			}
		});

		// Replaces the highlight title colour set in setupViews, because this line runs after it.
		toolbar.setTitleTextColor(ThemeResolver.getAccentColor());

		toolbar.setNavigationIcon(ThemeResolver.getCloseIconRes());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugDetailView2.this.parentView instanceof DrugFormView2) {
					((DrugFormView2)DrugDetailView2.this.parentView).closeForm();
				}
			}
		});

		// Runs last because it needs drugList and both buttons, and it is also where the drug and
		// form are first bound to the list.
		updateBookmarkState();
	}

	/**
	 * Scans each group's records for one whose objectId equals the drug id, skipping groups whose
	 * records come back null. If the second group holds the drug, the inner break ends its record
	 * loop and the outer break skips the remaining groups, so the fallback lookup below never
	 * runs.
	 */
	private void updateBookmarkState() {

		// looks through all bookmark groups first, then the default group
		boolean bookmarked = false;
		for (BookmarksGroup g : App.instanceRef.get().backgroundSync.getBookmarkGroups()) {
			ArrayList<BookmarkRecord> records = App.instanceRef.get().backgroundSync.getBookmarkRecords(g.key);
			if (records != null) {
				for (BookmarkRecord r : records) {
					if (r.objectId == this.drug.id) {
						bookmarked = true;
						break;
					}
				}
				if (bookmarked) {
					break;
				}
			}
		}

		if (!bookmarked) {
			ArrayList<BookmarkRecord> records = App.instanceRef.get().backgroundSync.getBookmarkRecords("");
			if (records != null) {
				for (BookmarkRecord r : records) {
					if (r.objectId == this.drug.id) {
						bookmarked = true;
						break;
					}
				}
			}
		}
		// Exactly one button ends up visible: add when no record matched, remove when one did.
		addBookmarkButton.setVisibility(bookmarked ? GONE : VISIBLE);
		removeBookmarkButton.setVisibility(bookmarked ? VISIBLE : GONE);
		// Re-binds the content on every call, not only the bookmark buttons.
		drugList.bind(drug, form);
	}

	/**
	 * Children draw in add order, so the toolbar, buttons and divider sit over the form list,
	 * which starts only 24dp down and therefore runs under the toolbar.
	 */
	private void setupViews() {

		setClickable(true);
		setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
		setFitsSystemWindows(true);
		toolbar = new Toolbar(getContext());
		toolbar.setClickable(true);
		toolbar.setPopupTheme(Dimens.theme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
		toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
		toolbar.setTitleTextColor(ThemeResolver.getHighlightColor());
		toolbar.setSubtitleTextColor(0xFF388E3C);
		toolbar.setTitleMarginEnd(Dimens.dp(48));

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
		params.topMargin = Dimens.dp(24);
		toolbar.setLayoutParams(params);

		toolbar.setBackgroundColor(ThemeResolver.getBackgroundColor());

		// Both bookmark buttons use the same 48dp square with 12dp padding, at the top-right and
		// 28dp from the top, so they share one spot on the toolbar's right edge.
		addBookmarkButton = new ImageView(getContext());
		addBookmarkButton.setContentDescription(getContext().getString(ru.telrira.drugs.lite.R.string.add_to_bookmarks));
		addBookmarkButton.setImageResource(ru.telrira.drugs.lite.R.drawable.vector_outline_bookmark_border_24px);
		LayoutParams params2 = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
		params2.rightMargin =  Dimens.dp(0);
		params2.gravity = Gravity.RIGHT + Gravity.TOP;
		params2.topMargin = Dimens.dp(24) + Dimens.dp(4);
		addBookmarkButton.setLayoutParams(params2);
		addBookmarkButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));

		removeBookmarkButton = new ImageView(getContext());
		removeBookmarkButton.setContentDescription(getContext().getString(ru.telrira.drugs.lite.R.string.remove_from_bookmarks));
		removeBookmarkButton.setImageResource(ru.telrira.drugs.lite.R.drawable.vector_outline_bookmark_24px);
		LayoutParams params3 = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
		params3.rightMargin =  Dimens.dp(0);
		params3.gravity = Gravity.RIGHT + Gravity.TOP;
		params3.topMargin = Dimens.dp(28);
		removeBookmarkButton.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
		removeBookmarkButton.setLayoutParams(params3);

		drugList = new DrugFormView(getContext(), this.listener);

		LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params4.topMargin += Dimens.dp(24);

		drugList.setLayoutParams(params4);

		addView(drugList);

		addView(toolbar);
		addView(addBookmarkButton);
		addView(removeBookmarkButton);

		divider = new FrameLayout(getContext());
		LayoutParams params5 = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
		// Puts the 4dp gradient right at the toolbar's bottom edge: toolbarHeight plus the same
		// 24dp offset the toolbar uses.
		params5.topMargin = Dimens.toolbarHeight + Dimens.dp(24);
		divider.setLayoutParams(params5);
		divider.setBackground(GradientFactory.createBottomTopGradient());
		addView(divider);

	}

	/**
	 * This and the setters below each forward one event to the form list and do nothing while the
	 * list does not exist.
	 */
	public void setInstructionState(InstructionState state) {
		if (drugList != null) {
			drugList.onInstructionStateChanged(state);
		}
	}

	public void setFileData(FileData file) {
		if (drugList != null) {
			drugList.onFileDownloaded(file);
		}
	}

	public Drug getDrug() {
		return drug;
	}

	public void setPdfFile(PdfFile pdf) {
		if (drugList != null) {
			drugList.onPdfDownloaded(pdf);
		}
	}

	public void setFileDataStatus(FileData file) {
		if (drugList != null) {
			drugList.onFileProgress(file);
		}
	}

	public void setPdfFileStatus(PdfFile pdf) {
		if (drugList != null) {
			drugList.onPdfProgress(pdf);
		}
	}

	/**
	 * Forwards to onFileDeleted; setPdfFileMark below does the same for PDFs through onPdfDeleted.
	 */
	public void setFileDataMark(FileData file) {
		if (drugList != null) {
			drugList.onFileDeleted(file);
		}
	}

	public void setPdfFileMark(PdfFile pdf) {
		if (drugList != null) {
			drugList.onPdfDeleted(pdf);
		}
	}

	/**
	 * Sets the buttons straight from a set of group keys, without querying the sync or re-binding
	 * the list. A set with one key such as "fav" shows the remove button, and an empty set shows
	 * the add button.
	 */
	public void updateBookmarkVisibility(HashSet<String> groupKeys) {
		removeBookmarkButton.setVisibility(groupKeys.size() > 0 ? VISIBLE : GONE);
		addBookmarkButton.setVisibility(groupKeys.size() > 0 ? GONE : VISIBLE);
	}

	/**
	 * Only removes the form list's delayed ad item; bookmark state is not re-read.
	 */
	public void refresh() {
		if (drugList != null) {
			drugList.removeDelayedAdItem();
		}
	}
}
