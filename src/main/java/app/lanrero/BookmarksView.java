/*
 * Shows the bookmarks screen: a scrolling list of bookmark groups and records, two toolbars and a
 * floating add card, all built in code inside a FrameLayout. The string field group is the shared
 * state. Empty means the top level, which lists groups and then records; a key means that group is
 * open, which lists only its records. setBookmarksGroup is the one switch between these states: it
 * loads records from App.instanceRef's backgroundSync, swaps the toolbars and hides or shows the
 * add card, and back navigation and group deletion return through it with an empty key. The inner
 * adapter places groups first, then records, then one trailing spacer row, and every user action
 * is reported through OnBookmarksListener.
 */
package app.lanrero;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.view.DrugIconView;
import ru.telrira.drugs.view.SelectableItemView;
import ru.telrira.drugs.view.SpacedDividerView;
import app.util.ThemeResolver;

public class BookmarksView extends FrameLayout {
	private BookmarksAdapter adapter;
	private OnBookmarksListener listener;

	private RecyclerView list;
	private RecyclerView.LayoutManager layoutManager;
	private ImageView addIcon;
	private TextView addText;
	private CardView addCard;
	private TextView titleView;
	private TextView descriptionView;

	/**
	 * Empty string for the top level, otherwise the key of the open group. It is read by the add
	 * card, both toolbar menu actions, navigateBack and the adapter's rename logic.
	 */
	private String group = "";
	private Toolbar mainToolbar;
	private Toolbar groupToolbar;
	private MenuItem editItem;
	private MenuItem deleteItem;
	/**
	 * The delete confirmation that is showing, or null. The dialog buttons and dismissDialog clear
	 * it.
	 */
	private AlertDialog dialog;
	private View shadowView;

	private ArrayList<BookmarksGroup> groups = new ArrayList<>();


	/**
	 * initViews must run first because every later line uses the toolbars it creates. The view
	 * starts at the top level, with the main toolbar shown.
	 */
	public BookmarksView(final Context context) {
		super(context);

		initViews();
		mainToolbar.setVisibility(VISIBLE);
		groupToolbar.setVisibility(GONE);
		groupToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigateBack();
			}
		});

		groupToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_edit) {
					editGroup();
					return true;
				}

				if (item.getItemId() == R.id.action_delete) {
					confirmDeleteGroup();
					return true;
				}

				return false;
			}
		});

		// The add card is built only after this runnable runs, so addCard, addIcon and addText
		// stay null until then. applyAddCardTheme and setBookmarksGroup check addCard for null for
		// this reason. Visibility is read from group when the runnable runs, so a group opened
		// before that is still respected.
		post(new Runnable() {
			@Override
			public void run() {
				addCard = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.add_new_group_view, null);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				params.setMargins(Dimens.dpToPx(16), Dimens.dpToPx(16), Dimens.dpToPx(16), Dimens.dpToPx(24));
				addCard.setLayoutParams(params);
				addCard.setCardElevation(24);
				addIcon = addCard.findViewById(R.id.image_view);
				addText = addCard.findViewById(R.id.text_view);
				applyAddCardTheme();
				addView(addCard);
				addCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onAddClick();
						}
					}
				});

				addCard.setVisibility(TextUtils.isEmpty(group) ? VISIBLE : GONE);
			}
		});
	}

	/**
	 * Blends from fully transparent at the bottom to the theme's secondary text colour at the top.
	 * It is rebuilt on each call, so it follows the current theme.
	 */
	public static GradientDrawable getToolbarGradientDrawable() {
		int[] colors = new int[]{0x0, ThemeResolver.getSecondaryTextColor()};
		return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
	}

	/**
	 * Does nothing until the posted runnable has created the card.
	 */
	private void applyAddCardTheme() {
		if (addCard != null) {
			addCard.setCardBackgroundColor(ThemeResolver.getAccentColor());
			addIcon.setColorFilter(ThemeResolver.getPanelSecondaryColor());
			addText.setTextColor(ThemeResolver.getPanelSecondaryColor());
		}
	}

	/**
	 * Only works while a group is open. The dialog is kept in a field so dismissDialog can close
	 * it from outside.
	 */
	private void confirmDeleteGroup() {
		if (TextUtils.isEmpty(group)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.delete_group_q);

		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// group is checked again because it may have changed while the dialog was open.
				// After deletion, setBookmarksGroup("") reloads the top level from backgroundSync.
				if (!TextUtils.isEmpty(group)) {
					App.instanceRef.get().backgroundSync.deleteBookmarksGroup(group);
					BookmarksView.this.dialog.dismiss();
					BookmarksView.this.dialog = null;
					setBookmarksGroup("");
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				BookmarksView.this.dialog.dismiss();
				BookmarksView.this.dialog = null;
			}
		});

		dialog = builder.show();
	}

	/**
	 * Reads a fresh group list and passes the entry whose key matches the open group. Nothing is
	 * reported if there is no listener or no entry matches.
	 */
	private void editGroup() {
		if (listener != null) {
			ArrayList<BookmarksGroup> groups = App.instanceRef.get().backgroundSync.getBookmarkGroups();

			for (BookmarksGroup g : groups) {
				if (g.key.equals(group)) {
					listener.onGroupEdit(g);
					break;
				}
			}
		}
	}

	/**
	 * Children are added in this order: description, main toolbar, group toolbar, list, shadow.
	 * FrameLayout draws later children on top, so the list covers the centred description and the
	 * shadow covers the list's top edge.
	 */
	private void initViews() {
		descriptionView = new TextView(getContext());
		descriptionView.setText(R.string.bookmarks_description);
		descriptionView.setGravity(Gravity.CENTER);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		descriptionView.setFocusable(true);
		descriptionView.setClickable(true);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.leftMargin = Dimens.dpToPx(64);
		params.rightMargin = Dimens.dpToPx(64);
		descriptionView.setLayoutParams(params);
		addView(descriptionView);

		mainToolbar = new Toolbar(getContext());
		// Both toolbars take the same top slot. setBookmarksGroup keeps exactly one of them
		// visible.
		FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
		toolbarParams.topMargin = 0;
		mainToolbar.setLayoutParams(toolbarParams);
		addView(mainToolbar);

		groupToolbar = new Toolbar(getContext());
		groupToolbar.setTitleTextColor(ThemeResolver.getHighlightColor());

		FrameLayout.LayoutParams groupToolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
		groupToolbarParams.topMargin = 0;
		groupToolbar.setContentInsetStartWithNavigation(Dimens.dpToPx(80));
		groupToolbar.setLayoutParams(groupToolbarParams);
		addView(groupToolbar);

		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		titleView.setText(R.string.menu_bookmarks);
		titleView.setTextColor(0xFF3C4043);
		ActionBar.LayoutParams titleParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER_HORIZONTAL;
		titleView.setLayoutParams(titleParams);
		mainToolbar.addView(titleView);

		list = new RecyclerView(getContext());
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The list and the shadow are both pushed down by the toolbar height, so they start just
		// under whichever toolbar is showing.
		listParams.topMargin = Dimens.toolbarHeight;
		list.setLayoutParams(listParams);
		addView(list);

		// Shadow strip below the toolbar
		shadowView = new View(getContext());
		shadowView.setBackground(getToolbarGradientDrawable());
		FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dpToPx(4));
		shadowParams.topMargin = Dimens.toolbarHeight;
		shadowView.setLayoutParams(shadowParams);
		addView(shadowView);

		mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBack();
				}
			}
		});

		mainToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
				}
			}
		});

		layoutManager = new LinearLayoutManager(getContext());
		list.setLayoutManager(layoutManager);
		adapter = new BookmarksAdapter();
		list.setAdapter(adapter);

		// The menu must be inflated before applyTheme, because applyTheme sets icons on editItem
		// and deleteItem.
		groupToolbar.inflateMenu(R.menu.bookmarks_group);
		editItem = groupToolbar.getMenu().findItem(R.id.action_edit);
		deleteItem = groupToolbar.getMenu().findItem(R.id.action_delete);
		applyTheme();
	}

	public String getBookmarksGroup() {
		return group;
	}

	/**
	 * Can be called again after a theme change. Setting the same adapter again makes RecyclerView
	 * throw away and recreate its rows, so RecordViewHolder's constructor colours and font sizes
	 * are applied again.
	 */
	public void applyTheme() {
		shadowView.setBackground(getToolbarGradientDrawable());
		list.setAdapter(adapter);
		titleView.setTextColor(ThemeResolver.getPanelColor());
		mainToolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
		descriptionView.setTextColor(ThemeResolver.getTitleColor());
		groupToolbar.setNavigationIcon(getContext().getResources().getDrawable(ThemeResolver.getCloseIconRes()));
		editItem.setIcon(ThemeResolver.getEditIconRes());
		deleteItem.setIcon(ThemeResolver.getDeleteIconRes());
		applyAddCardTheme();
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Example: with an empty key the adapter gets all groups plus the records for that key. With
	 * key "k" it gets no groups and only k's records, and the group toolbar replaces the main one.
	 * The records are fetched for the key in both branches.
	 */
	public void setBookmarksGroup(String key) {
		group = key;

		ArrayList<BookmarkRecord> records = App.instanceRef.get().backgroundSync.getBookmarkRecords(key);

		if (!TextUtils.isEmpty(key)) {
			adapter.setItems(null, records);

			if (addCard != null) {
				addCard.setVisibility(GONE);
			}

			mainToolbar.setVisibility(GONE);
			groupToolbar.setVisibility(VISIBLE);
		} else {
			adapter.setItems(App.instanceRef.get().backgroundSync.getBookmarkGroups(), records);

			if (addCard != null) {
				addCard.setVisibility(VISIBLE);
			}

			mainToolbar.setVisibility(VISIBLE);
			groupToolbar.setVisibility(GONE);
		}
	}

	public void setListener(OnBookmarksListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true when it left an open group. At the top level it returns false, so the caller
	 * can handle back itself.
	 */
	public boolean navigateBack() {
		if (!TextUtils.isEmpty(group)) {
			setBookmarksGroup("");
			return true;
		}

		return false;
	}

	/**
	 * Re-setting the adapter recreates every row, not just rebinds it.
	 */
	public void refreshAdapter() {
		list.setAdapter(adapter);
	}

	public void scrollToTop() {
		list.scrollToPosition(0);
	}

	/**
	 * Only replaces the adapter's contents. group, the toolbars and the add card are left as they
	 * are.
	 */
	public void setData(ArrayList<BookmarksGroup> groups, ArrayList<BookmarkRecord> records) {
		if (groups != null) {
			groups.size();
		}

		if (records != null) {
			records.size();
		}

		adapter.setItems(groups, records);
	}

	public void renameGroup(String key, String title) {
		updateSelectedTitle(key, title);
		adapter.updateGroupTitle(key, title);
	}

	/**
	 * Only the open group's title is shown in the group toolbar, so other keys are ignored.
	 */
	public void updateSelectedTitle(String key, String title) {
		if (!TextUtils.isEmpty(group) && group.equals(key)) {
			groupToolbar.setTitle(title);
		}
	}

	public interface OnBookmarksListener {
		void onBack();

		void onGroupEdit(BookmarksGroup bookmarksGroup);

		void onRecordClick(BookmarkRecord bookmarkRecord);

		void onAddClick();
	}

	/**
	 * Positions run as follows: [0, groups.size()) are groups, the next records.size() positions
	 * are records, and the last position is a spacer.
	 */
	public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BaseViewHolder> {
		private ArrayList<BookmarksGroup> groups = new ArrayList<>();
		private ArrayList<BookmarkRecord> records;
		/**
		 * Sorts by key in descending order, because rhs is compared to lhs.
		 */
		private Comparator<BookmarksGroup> comparator = new Comparator<BookmarksGroup>() {
			@Override
			public int compare(BookmarksGroup lhs, BookmarksGroup rhs) {
				return rhs.key.compareTo(lhs.key);
			}
		};

		/**
		 * Copies into new lists so the caller's lists are never held, and null becomes empty. The
		 * description shows only when both are empty; the spacer is not counted.
		 */
		public void setItems(ArrayList<BookmarksGroup> groups, ArrayList<BookmarkRecord> records) {
			getItemCount();
			this.groups = new ArrayList<>();
			this.records = new ArrayList<>();

			if (groups != null) {
				this.groups.addAll(groups);
			}

			if (records != null) {
				this.records.addAll(records);
			}

			Collections.sort(this.groups, comparator);
			descriptionView.setVisibility(this.groups.size() + this.records.size() == 0 ? VISIBLE : GONE);
			notifyDataSetChanged();
		}

		/**
		 * Works only at the top level, where groups are listed. An existing key is retitled in
		 * place; an unknown key is added as a new group row, so the empty description is hidden
		 * first.
		 */
		public void updateGroupTitle(String key, String title) {
			if (TextUtils.isEmpty(key)) {
				return;
			}

			if (!TextUtils.isEmpty(group)) {
				return;
			}

			descriptionView.setVisibility(GONE);

			for (BookmarksGroup g : groups) {
				if (g.key.equals(key)) {
					g.title = title;
					notifyItemChanged(groups.indexOf(g));
					return;
				}
			}

			BookmarksGroup newGroup = new BookmarksGroup();
			newGroup.key = key;
			newGroup.title = title;
			// The new group is inserted and then sorted, so its position is looked up again after
			// sorting and that position is the one reported as inserted.
			groups.add(0, newGroup);

			Collections.sort(groups, comparator);

			for (BookmarksGroup g : groups) {
				if (g.key.equals(key)) {
					g.title = title;
					notifyItemInserted(groups.indexOf(g));
					break;
				}
			}
		}

		/**
		 * The extra spacer row means the count is at least 1, even with no data.
		 */
		public int getItemCount() {
			int count = 0;

			if (groups != null) {
				count += groups.size();
			}

			if (records != null) {
				count += records.size();
			}

			// Trailing spacer item
			count++;
			return count;
		}

		/**
		 * Example with 2 groups and 3 records: positions 0 and 1 give type 0 (group), 2 to 4 give
		 * type 1 (record), and 5 gives type 2 (spacer).
		 */
		public int getItemViewType(int position) {
			if (groups.size() > 0 && position >= 0 && position < groups.size()) {
				return 0;
			} else if (position >= groups.size() + records.size()) {
				return 2;
			} else {
				return 1;
			}
		}

		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder holder = null;

			if (viewType == 0) {
				SelectableItemView view = new SelectableItemView(getContext(), false);
				holder = new GroupViewHolder(view);
			} else if (viewType == 1) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_lite, parent, false);
				holder = new RecordViewHolder(view);
			} else {
				SpacedDividerView view = new SpacedDividerView(getContext());
				holder = new EmptyViewHolder(view);
			}

			return holder;
		}

		/**
		 * The spacer holder binds nothing. lastItem is true for the last group only when there are
		 * no records, and for the last record, so the final real row can drop its divider.
		 */
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			if (holder instanceof GroupViewHolder) {
				holder.bindGroup(groups.get(position), position == groups.size() - 1 && records.size() == 0);
			} else if (holder instanceof RecordViewHolder) {
				holder.bindRecord(records.get(position - groups.size()), position - groups.size() == records.size() - 1);
			}
		}

		class GroupViewHolder extends BaseViewHolder {
			BookmarksGroup group;
			private SelectableItemView groupView;

			GroupViewHolder(View view) {
				super(view);
				groupView = (SelectableItemView) view;
			}

			@Override
			void bindGroup(BookmarksGroup bookmarksGroup, boolean lastItem) {
				group = bookmarksGroup;
				groupView.bind(bookmarksGroup.title, TextUtils.isEmpty(bookmarksGroup.key), lastItem);

				groupView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View view) {
						// The title is set at once; the group itself opens after the 300 ms delay
						// below.
						groupToolbar.setTitle(group.title);
						// Open the group after a short delay so the click feedback stays visible
						groupView.postDelayed(new Runnable() {
							@Override
							public void run() {
								setBookmarksGroup(group.key);
							}
						}, 300);
					}
				});
			}
		}

		class EmptyViewHolder extends BaseViewHolder {
			SpacedDividerView divider;

			EmptyViewHolder(SpacedDividerView view) {
				super(view);
				divider = view;
			}
		}

		class RecordViewHolder extends BaseViewHolder {
			BookmarkRecord record;
			View rootView;
			DrugIconView iconView;
			TextView titleText;
			TextView subtitleText;
			TextView typeText;
			View dividerView;
			View fullWidthDivider;

			RecordViewHolder(View view) {
				super(view);
				rootView = view;
				iconView = view.findViewById(R.id.icon_view);
				titleText = rootView.findViewById(R.id.title_view);
				subtitleText = rootView.findViewById(R.id.subtitle_view);
				typeText = rootView.findViewById(R.id.type_view);
				dividerView = rootView.findViewById(R.id.divider_view);
				fullWidthDivider = rootView.findViewById(R.id.full_width_divider_view);
				titleText.setTextColor(ThemeResolver.getHighlightColor());
				subtitleText.setTextColor(ThemeResolver.getTitleColor());
				dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
				fullWidthDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
				// Sizes are taken from the setting when the holder is created. For example, 16
				// gives a title of 18 sp and a subtitle of 14 sp.
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() + 2);
				subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() - 2);
			}

			@Override
			void bindRecord(BookmarkRecord record, boolean lastItem) {
				this.record = record;

				if (iconView != null) {
					iconView.setId(record.title);
				}

				// The click listener is set again on each bind, so a reused row reports the record
				// it now shows.
				rootView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onRecordClick(record);
						}
					}
				});

				typeText.setVisibility(GONE);
				fullWidthDivider.setVisibility(GONE);
				titleText.setText(record.title);
				dividerView.setVisibility(lastItem ? GONE : VISIBLE);
				typeText.setVisibility(GONE);
				// The subtitle depends on number and objectType: type 2 with a positive count
				// shows the count, type 1 with a positive count shows a fixed label in red, and
				// anything else hides it.
				int amount = this.record.number;

				if (amount > 0 && record.objectType == 2) {
					String text;

					// Russian plural forms of the drug count
					if (amount % 10 == 1 && amount % 100 != 11) {
						text = String.valueOf(this.record.number) + " препарат";
					} else if (amount % 10 == 2 || amount % 10 == 3 || amount % 10 == 4) {
						if (amount % 100 / 10 == 1) {
							text = String.valueOf(this.record.number) + " препаратов";
						} else {
							text = String.valueOf(this.record.number) + " препарата";
						}
					} else {
						text = String.valueOf(this.record.number) + " препаратов";
					}

					subtitleText.setText(text);
					titleText.setText(record.title);
					subtitleText.setVisibility(VISIBLE);
					// The colour is reset here because a reused holder may still carry the red
					// from the type 1 branch.
					subtitleText.setTextColor(ThemeResolver.getTitleColor());
				} else if (amount > 0 && record.objectType == 1) {
					subtitleText.setText("гомеопатическое средство");
					subtitleText.setTextColor(0xFFD50000);
					subtitleText.setVisibility(VISIBLE);
				} else {
					subtitleText.setVisibility(GONE);
				}
			}
		}

		/**
		 * Both bind methods are empty defaults, so onBindViewHolder can call them through the base
		 * type. Each subclass overrides only the one it uses.
		 */
		class BaseViewHolder extends RecyclerView.ViewHolder {

			BaseViewHolder(View view) {
				super(view);
			}

			void bindRecord(BookmarkRecord bookmarkRecord, boolean lastItem) {
			}

			void bindGroup(BookmarksGroup bookmarksGroup, boolean lastItem) {
			}
		}
	}
}
