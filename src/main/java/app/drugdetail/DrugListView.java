/*
 * Shows one level of the ATC reference tree as a scrolling list under a toolbar. The constructor
 * registers searchCallback with the shared background sync and asks it to load the children of
 * parentId. When onAtcRefItemsLoaded later returns items for that same parentId, they go into
 * DrugListAdapter, which keeps row 0 for a promo header and maps each later row to the item one
 * position earlier. Tapping an item with children asks the listener to open the next level, and
 * tapping a leaf with drugs opens its drug group. The callback is removed from the sync when the
 * view leaves the window.
 */
package app.drugdetail;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdConfig;
import app.ads.AnalyticsLogger2;
import app.ads.DrugsDataThread;
import app.lanrero.GradientFactory;
import app.util.ThemeResolver;
import app.notify.Dimens;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.SectionTitleView;

public class DrugListView extends com.google.android.material.internal.ScrimInsetsFrameLayout {

	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private DrugListAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private int mode;
	private String title, subtitle;
	private String parentId;

	private DrugPageView.Listener navigation;
	private View divider;

	/**
	 * Rows are the item list plus one header row, so adapter position p shows items.get(p - 1);
	 * with three items, positions 1 to 3 show indexes 0 to 2, and only position 3 is passed last
	 * as true.
	 */
	public class DrugListAdapter extends RecyclerView.Adapter<DrugListAdapter.DrugItemViewHolder> {
		private ArrayList<RefBookItem> items = new ArrayList<>();

		private boolean showHeader;

		public DrugListAdapter(boolean showHeader) {
			this.showHeader = showHeader;
		}

		@Override
		public void onBindViewHolder(DrugItemViewHolder holder, int position) {
			boolean isFirst = position == 0;
			boolean isLast = position == items.size() - 1;
			// position 0 is the header row, items start at position 1
			if (position > 0) {
				holder.bind(items.get(position - 1),  (position - 1) == items.size() - 1, (!showHeader) ? false : isFirst, isLast);
			} else {
				// The header holder ignores its item, so null is passed.
				holder.bind(null, false, false, false);
			}
		}

		@Override
		public DrugItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// getItemViewType returns 0 only for position 0, so the header is the single row built
			// from a ClickableTitleView.
			if (viewType == 0) {
				return new PremiumViewHolder(new ClickableTitleView(DrugListView.this.getContext()));
			} else {
				SectionTitleView itemView = new SectionTitleView(parent.getContext());
				return new DrugViewHolder(itemView);
			}
		}

		/**
		 * A null list is swapped for an empty one, so items stays non-null and getItemCount
		 * returns at least 1 for the header.
		 */
		public void setItems(ArrayList<RefBookItem> data) {
			if (data != null) {
				this.items = data;
			} else {
				this.items = new ArrayList<>();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			if (items == null) {
				return 1;
			}
			return items.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		class PremiumViewHolder extends DrugItemViewHolder {

			ClickableTitleView premiumView;

			PremiumViewHolder(ClickableTitleView view) {
				super(view);
				premiumView = view;

				// Tapping the header logs the event and opens the premium section through the
				// listener.
				premiumView.setClickable(true);
				premiumView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsLogger2.logGoPremium();
						navigation.onSectionOpened("atc_view_go_premium");
					}
				});
				// Puts a sparkle and a space on each side of the text, and the underline runs from
				// index 2 to length minus 2 so it covers the text alone. For a 10-character text,
				// s has 14 characters and the underline spans 2 to 12.
				String s = "\u2728 " + getContext().getString(R.string.remove_ads) + " \u2728";
				SpannableString span = new SpannableString(s);
				span.setSpan(new UnderlineSpan(), 2, s.length() - 2, 0);
				premiumView.getTitleView().setText(span);
			}

			@Override
			void bind(RefBookItem item, boolean last, boolean first, boolean last2) {
				if (AdConfig.shouldShowAds()) {
					premiumView.getTitleView().setVisibility(View.VISIBLE);
				} else {
					premiumView.getTitleView().setVisibility(View.GONE);
				}

				premiumView.getTitleView().setVisibility(View.GONE);
			}

		}

		/**
		 * Base holder whose bind does nothing; each row type overrides bind.
		 */
		class DrugItemViewHolder extends RecyclerView.ViewHolder {
			DrugItemViewHolder(View itemView) {
				super(itemView);
			}

			void bind(RefBookItem item, boolean last, boolean first, boolean last2) {

			}

		}

		class DrugViewHolder extends DrugItemViewHolder {
			ru.telrira.drugs.view.SectionTitleView itemView;
			RefBookItem item;

			DrugViewHolder(ru.telrira.drugs.view.SectionTitleView itemView) {

				super(itemView);
				this.itemView = itemView;
				// An item with children opens the next ATC level, passing item.id twice and
				// item.ru. Otherwise an item with drugs opens its drug group, titled with the
				// Russian name or, when that is empty, the English one. An item with neither does
				// nothing on tap.
				this.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (navigation != null && item.hasChildren) {
							navigation.onAtcLevelOpened(item.id, item.ru, item.id);
						}
						else if (item.drugsNumber > 0) {
							navigation.onAtcGroupOpened(item._id, item.id, TextUtils.isEmpty(item.ru) ? item.en : item.ru);
						}
					}
				});
			}

			@Override
			void bind(RefBookItem item, boolean last, boolean first, boolean last2) {
				// Kept for the click listener set in the constructor, because holders are reused
				// across rows.
				this.item = item;

				String title = "";
				// The title reads "ru (en)" when a Russian name exists, otherwise the English name
				// alone.
				if (!TextUtils.isEmpty(item.ru)) {
					title = item.ru + " (" + item.en + ")";
				} else {
					title = item.en;
				}

				// The row text is the id, two spaces, then the title, and the spans cover only the
				// id. For id "A01" and title "X (Y)" the text is "A01  X (Y)", and indexes 0 to 3
				// are styled.
				SpannableStringBuilder spannable = new SpannableStringBuilder(item.id + "  " + title);
				ForegroundColorSpan accentSpan = new ForegroundColorSpan(ThemeResolver.getAccentColor());
				ForegroundColorSpan leafSpan = new ForegroundColorSpan(ThemeResolver.getErrorColor());
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				// Colour marks what a tap will do: accent for a branch with a further level, error
				// colour for a leaf with drugs, none otherwise. Bold is applied in every case.
				if (item.hasChildren) {
					spannable.setSpan(accentSpan, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				} else if (item.drugsNumber > 0) {
					spannable.setSpan(leafSpan, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
				spannable.setSpan(boldSpan, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				itemView.setText(spannable, last);
			}
		}
	}

	public DrugListView(Context context, int mode, String parentId, String title, String subtitle, DrugPageView.Listener listener) {
		super(context);
		this.mode = mode;
		this.parentId = parentId;
		this.navigation = listener;
		this.title = title;
		this.subtitle = subtitle;
		// Builds the toolbar and recycler view that the lines below configure.
		setupViews();

		toolbar.setTitle(this.title);
		toolbar.setSubtitle(subtitle);
		toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
		// Back navigation is delegated: the listener receives this view and decides what to close.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigation.onViewClicked(DrugListView.this);
			}
		});

		// search is offered only on the top level
		if (TextUtils.isEmpty(parentId)) {
			// Dimens.theme 1 gets the light search icon and any other value gets the dark one.
			toolbar.inflateMenu(R.menu.search);
			toolbar.getMenu().findItem(R.id.action_search).setIcon(Dimens.theme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);

		}

		// The click handler is set on every level, but only the top level has the inflated menu,
		// so only there can action_search arrive.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_search) {
					if (navigation != null) {
						navigation.onAtcSearchOpened();
					}
					return true;
				}
				return false;
			}
		});

		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		adapter = new DrugListAdapter(true);
		recyclerView.setAdapter(adapter);

		// searchCallback is already assigned here, because field initializers run before the
		// constructor body. Registering before loadAtc puts the listener in place before the load
		// is requested.
		App.instanceRef.get().backgroundSync.addListener(searchCallback);
		App.instanceRef.get().backgroundSync.loadAtc(this.parentId);
	}

	// SearchStackLayout never adds a removed screen back, so its listener goes for good.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this, the shared sync would keep a reference to this view and keep pushing items
		// into its adapter.
		App.instanceRef.get().backgroundSync.removeListener(searchCallback);
	}

	/**
	 * The list starts below the toolbar, at the 24dp offset plus toolbarHeight. The 4dp gradient
	 * divider shares that top and is added last, so it draws over the list's first pixels.
	 */
	private void setupViews() {
		setClickable(true);

		setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

		toolbar = new Toolbar(getContext());

		toolbar.setPopupTheme(Dimens.theme == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
		toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
		toolbar.setTitleTextColor(ThemeResolver.getPanelColor());
		toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
		params.topMargin = Dimens.dp(24);
		toolbar.setLayoutParams(params);
		addView(toolbar);

		recyclerView = new RecyclerView(getContext());

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params2.topMargin = Dimens.toolbarHeight + Dimens.dp(24);
		recyclerView.setLayoutParams(params2);
		addView(recyclerView);

		divider = new FrameLayout(getContext());
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
		params3.topMargin = Dimens.toolbarHeight + Dimens.dp(24);
		divider.setLayoutParams(params3);
		divider.setBackground(GradientFactory.createBottomTopGradient());
		addView(divider);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Only onAtcRefItemsLoaded updates the view; onSearchComplete logs the result count, and every
	 * other event is ignored.
	 */
	private DrugsDataThread.DrugsListener searchCallback = new DrugsDataThread.DrugsListener() {
		@Override public void onInitialized() {}
		@Override public void onDrugsByFtgLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onAtcDrugsLoaded(int mode, ArrayList<Drug> items) {}
		@Override public void onHomeopathyDrugsLoaded(ArrayList<Drug> items) {}
		@Override public void onMoleculeDrugsLoaded(int mode, ArrayList<Drug> items) {}
		@Override public void onDrugInfoLoaded(Drug drug) {}
		@Override public void onFtgDrugsByMoleculeLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onAtcDrugsByFormLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onDrugsByFormLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onDrugsByMoleculeLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onFtgDrugsByFormLoaded(int mode, LinkedHashMap<String, ArrayList<Drug>> items) {}
		@Override public void onFtgDrugsLoaded(int mode, ArrayList<Drug> items) {}
		@Override public void onHistoryLoaded() {}
		@Override public void onBookmarksGroupsChanged() {}
		@Override public void onSearchHistoryLoaded() {}
		@Override public void onBookmarksGroupChanged(String key, String displayName) {}
		@Override public void onBookmarksLoaded() {}
		@Override public void onAllDrugsLoaded() {}
		@Override public void onInstructionStateChanged(InstructionState state) {}
		@Override public void onHomeopathySearchComplete(SearchResult result) {}
		@Override public void onFileDownloadSuccess(FileData file) {}
		@Override public void onPdfDownloadFailed(PdfFile pdf) {}
		@Override public void onFileDownloadProgress(FileData file) {}
		@Override public void onFtgItemsLoaded(ArrayList<RefBookItem> items) {}
		@Override public void onAtcRefItemsLoaded(String parentId, ArrayList<RefBookItem> items) {
			// The sync calls every registered listener, so results for other levels are dropped by
			// matching the parentId this view was built with.
			if (DrugListView.this.parentId.equals(parentId)) {
				adapter.setItems(items);
			}
		}
		@Override public void onMkb10Loaded(String parentId, ArrayList<RefBookItem> items) {}
		@Override public void onSearchComplete(SearchResult result) {
			Log.d("DrugsList", "search result - " + result.items.size());

		}

		@Override
		public void onMkb102017SearchComplete(RefItemsSearchResult result) {

		}

		@Override public void onFtgSearchComplete(RefItemsSearchResult result) {}
		@Override public void onAtcSearchComplete(RefItemsSearchResult result) {}
		@Override public void onPdfDownloadSuccess(PdfFile pdf) {}
		@Override public void onFileDownloadFailed(FileData file) {}
		@Override public void onPdfDownloadProgress(PdfFile pdf) {}

	};

}
