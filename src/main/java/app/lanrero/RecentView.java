/*
 * Shows a list of recently opened records under a toolbar, with a centered hint when the list is
 * empty. setupViews stacks every child in one FrameLayout, wires the toolbar's navigation and
 * menu, and binds a RecentAdapter to the RecyclerView. setData swaps in a new list and toggles the
 * hint, while taps on rows and on the navigation icon go out through the RecentListener. Row
 * holders read theme colors and the font size only when they are built, so refreshColors and
 * resetAdapter set the adapter again to have the rows built anew.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.view.DrugIconView;

public class RecentView extends FrameLayout {

    /**
     * These are callbacks to the host. Both are skipped while no listener is set.
     */
    public interface RecentListener {
        void onNavigationClick();

        void onRecordClick(RecentRecord recentRecord);
    }

    /**
     * This may stay null, and each use checks for null first.
     */
    private RecentListener listener;

    private RecentAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView descriptionView;
    private View dividerView;

    public RecentView(final Context context) {
        super(context);
        setupViews();
    }

    /**
     * The order of the addView calls sets the drawing order in the FrameLayout. The hint is drawn
     * first, then the toolbar, then the list, and last the gradient divider, which lies over the
     * top edge of the list.
     */
    private void setupViews() {

        // description
        descriptionView = new TextView(getContext());
        descriptionView.setText(R.string.recent_description);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setFocusable(true);
        descriptionView.setClickable(true);

        LayoutParams defaultLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        defaultLayoutParams.gravity = Gravity.CENTER;
        // Side margins of Dimens.dp(64) keep long hint text wrapped well inside the screen edges.
        defaultLayoutParams.leftMargin = Dimens.dp(64);
        defaultLayoutParams.rightMargin = Dimens.dp(64);
        descriptionView.setLayoutParams(defaultLayoutParams);

        addView(descriptionView);

        // toolbar
        toolbar = new Toolbar(getContext());

        // The list and the divider use Dimens.toolbarHeight as their top margin, so both start
        // right below this toolbar.
        LayoutParams toolbarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        toolbarLayoutParams.topMargin = 0;
        toolbar.setLayoutParams(toolbarLayoutParams);

        addView(toolbar);

        // title
        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setText(R.string.menu_recent);
        // This color is overwritten by refreshColors at the end of setupViews with the theme panel
        // color.
        titleView.setTextColor(0xff3c4043);
        Toolbar.LayoutParams toolbarTitleLayoutParams = new Toolbar.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // With this gravity, the Toolbar centers the custom title horizontally instead of placing
        // it after the navigation icon.
        toolbarTitleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(toolbarTitleLayoutParams);

        toolbar.addView(titleView);

        // recycler
        recyclerView = new RecyclerView(getContext());

        LayoutParams recyclerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerLayoutParams.topMargin = Dimens.toolbarHeight;
        recyclerView.setLayoutParams(recyclerLayoutParams);

        addView(recyclerView);

        // divider
        dividerView = new View(getContext());
        dividerView.setBackground(getToolbarGradientDrawable());

        // This Dimens.dp(4)-tall shadow strip shares the list's top margin and is added after the
        // list, so it is drawn over the list's first pixels.
        LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        dividerLayoutParams.topMargin = Dimens.toolbarHeight;
        dividerView.setLayoutParams(dividerLayoutParams);

        addView(dividerView);

        // toolbar config
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNavigationClick();
                }
            }
        });

        toolbar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {

                }
            }
        });

        // The menu resource supplies the item with id clear_recent that the listener below checks
        // for.
        toolbar.inflateMenu(R.menu.clear_recent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.clear_recent) {
                    // This asks the app's background sync to clear the stored records. The list
                    // shown here changes only when setData is next called.
                    App.instanceRef.get().backgroundSync.clearRecentRecords();
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });

        // recycler
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // adapter
        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);

        refreshColors();
    }


    /**
     * Each call builds a new drawable from the current theme, so a call made after a theme change
     * gets the new color. With BOTTOM_TOP, the first color sits at the bottom, so the strip fades
     * from transparent at the bottom to the secondary text color at the top, next to the toolbar.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int gradientColors[] = {Color.TRANSPARENT, ThemeResolver.getSecondaryTextColor()};

        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                gradientColors
        );
    }

    /**
     * Runs at the end of setupViews. The adapter is set again because each row holder takes its
     * colors and sizes only in its constructor.
     */
    public void refreshColors() {
        dividerView.setBackground(getToolbarGradientDrawable());
        recyclerView.setAdapter(adapter);
        titleView.setTextColor(ThemeResolver.getPanelColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResolver.getMoreIconRes()));
        descriptionView.setTextColor(ThemeResolver.getTitleColor());
    }

    public void resetAdapter() {
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null list and an empty list both show the hint. The adapter keeps this same list
     * reference, so later edits to it reach the screen only through another setData call.
     */
    public void setData(ArrayList<RecentRecord> data) {
        descriptionView.setVisibility(data == null || data.size() == 0 ? VISIBLE : GONE);
        adapter.setRecords(data);
    }


    public void setListener(RecentListener listener) {
        this.listener = listener;
    }


    /**
     * Holds the caller's list and hands each row its record plus a flag saying whether it is the
     * last row.
     */
    public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.BaseViewHolder> {

        private ArrayList<RecentRecord> records;

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The last-row flag lets that row hide its divider, so the list does not end with a
            // trailing line.
            holder.bind(records.get(position), position == records.size() - 1);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            // Every view type gets the same item layout and a RecentItemViewHolder. Inflating with
            // attachToRoot false lets the RecyclerView add the row itself, while the parent still
            // supplies the layout params.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_view_lite, viewGroup, false);
            return new RecentItemViewHolder(view);

        }

        public void setRecords(ArrayList<RecentRecord> records) {
            this.records = records;
            // This forces a full rebind without item animations, because the new list may differ
            // from the old one in any way.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items, so onBindViewHolder is never reached with a null
            // list.
            return records == null ? 0 : records.size();
        }

        /**
         * This base type has an empty bind, which RecentItemViewHolder overrides.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(final View itemView) {
                super(itemView);

            }

            void bind(RecentRecord record, boolean isLast) {

            }
        }


        /**
         * Finds the row's views once and applies theme colors and font-based sizes at
         * construction. bind then sets only the per-record content and visibility.
         */
        class RecentItemViewHolder extends BaseViewHolder {

            /**
             * Holds the record most recently bound to this holder. The click listener reads it at
             * tap time, so a recycled holder reports its current record.
             */
            RecentRecord record;

            View itemView;
            DrugIconView iconView;
            TextView titleView;
            TextView subtitleView;
            TextView typeView;
            View dividerView;
            View fullWidthDividerView;

            RecentItemViewHolder(final View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = this.itemView.findViewById(R.id.icon_view);
                titleView = this.itemView.findViewById(R.id.title_view);
                subtitleView = this.itemView.findViewById(R.id.subtitle_view);
                typeView = this.itemView.findViewById(R.id.type_view);
                dividerView = this.itemView.findViewById(R.id.divider_view);
                fullWidthDividerView = this.itemView.findViewById(R.id.full_width_divider_view);
                titleView.setTextColor(ThemeResolver.getHighlightColor());
                subtitleView.setTextColor(ThemeResolver.getTitleColor());
                dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
                fullWidthDividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
                // The title is two larger and the subtitle two smaller than the font setting: a
                // setting of 16 gives 18 sp and 14 sp.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() + 2);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFontSize() - 2);
            }

            @Override
            void bind(RecentRecord record, boolean isLast) {
                this.record = record;


                // Passes the record title to the icon view's setId. This is skipped when the
                // inflated layout has no icon_view.
                if (iconView != null) iconView.setId(record.title);


                // A new listener is attached on each bind and replaces the previous one on the
                // same view.
                itemView.findViewById(R.id.clickable_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordClick(RecentItemViewHolder.this.record);
                        }
                    }
                });

                // The type label and the full-width divider are hidden on every recent row.
                typeView.setVisibility(GONE);

                fullWidthDividerView.setVisibility(GONE);

                titleView.setText(record.title);

                dividerView.setVisibility(isLast ? GONE : VISIBLE);
                typeView.setVisibility(GONE);

                // The subtitle depends on objectType and needs a positive number. Type 2 shows a
                // count of drugs, type 1 shows a fixed red label, and any other case hides the
                // subtitle.
                if (this.record.number > 0 && record.objectType == 2) {
                    // Russian plural form of the drug count
                    String text;

                    // Worked cases: 1 and 21 give "препарат"; 2, 3 and 24 give "препарата"; 11 to
                    // 14 and 111 to 114 give "препаратов" because number % 100 / 10 is 1; 5, 10
                    // and 20 give "препаратов".
                    if (this.record.number % 10 == 1 && this.record.number % 100 / 10 != 1) {
                        text = String.valueOf(this.record.number) + " препарат";
                    } else if (this.record.number % 10 == 2 || this.record.number % 10 == 3 || this.record.number % 10 == 4) {
                        if (this.record.number % 100 / 10 != 1) {
                            text = String.valueOf(this.record.number) + " препарата";
                        } else {
                            text = String.valueOf(this.record.number) + " препаратов";
                        }
                    } else {
                        text = String.valueOf(this.record.number) + " препаратов";
                    }

                    subtitleView.setText(text);
                    titleView.setText(record.title);
                    subtitleView.setVisibility(VISIBLE);
                    // The color is reset here because a recycled holder may still carry the red
                    // set in the type-1 branch.
                    subtitleView.setTextColor(ThemeResolver.getTitleColor());
                } else if (this.record.number > 0 && record.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    subtitleView.setTextColor(0xffd50000);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                    subtitleView.setVisibility(GONE);
                }
            }
        }
    }
}
