/*
 * Shows an introduction list: a fixed set of entries is built in the constructor, and after
 * inflation a RecyclerView adapter renders the first entry as a large centered welcome heading and
 * each later entry as an icon with a title and subtitle. A button in the inflated layout forwards
 * taps to an OnContinueListener set through setListener; with no listener set, the tap does
 * nothing. The adapter reads the public items list at bind time, so changes to it only appear
 * after a notifyDataSetChanged call.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.notify.AppSettings;
import app.notify.Dimens;
import app.lanrero.CenteredTitleView;
import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.OnboardingItem;

public class OnBoardingView extends RelativeLayout {

    private RecyclerView recyclerView;
    private OnboardingAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Index 0 is a placeholder for the heading row; its -1 icon and empty texts are never read,
     * because the heading holder ignores its item. Entries from index 1 become page rows.
     */
    public ArrayList<OnboardingItem> items = new ArrayList<>();
    private OnContinueListener listener;

    public OnBoardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list is filled during construction, before inflation ends, so it is complete when
        // onFinishInflate attaches the adapter.
        populateItems();
    }

    private void populateItems() {
        OnboardingItem item = new OnboardingItem(-1, "", "");
        items.add(item);

        item = new OnboardingItem(R.drawable.vector_ic_tray_2,
                "База лекарств ГРЛС РФ",
                "Регулярно обновляем.");
        items.add(item);

        item = new OnboardingItem(R.drawable.vector_rectangle_on_rectangle_angled,
                "Полные аналоги",
                "Одновременно по двум факторам: МНН + форма выпуска.");
        items.add(item);

        item = new OnboardingItem(R.drawable.vector_rublesign_circle,
                "Цены",
                "Ориентировочные средние по России для ознакомления.");
        items.add(item);

        item = new OnboardingItem(R.drawable.vector_bookmark,
                "Аптечка с группами",
                "Сохраняйте необходимые лекарства с возможностью группировки.");
        items.add(item);
    }

    /**
     * TOP_BOTTOM puts the first color at the top, so this shadow is transparent at the top and
     * reaches the secondary text color at the bottom, the reverse of the search view's shadow.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, ThemeResolver.getSecondaryTextColor()});
        return gradient;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

            recyclerView = findViewById(R.id.onboarding_search_results);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new OnboardingAdapter();
            recyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onContinue();
                    }
                }
            });

            // Called last, after the adapter and the button have been wired; its body here is
            // empty.
            onSetupComplete();
        }
    }

    public void onSetupComplete() {

    }

    public void setListener(OnBoardingView.OnContinueListener listener) {
        this.listener = listener;
    }

    public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.OnboardingBaseHolder> {

        class OnboardingBaseHolder extends RecyclerView.ViewHolder {
            OnboardingBaseHolder(View itemView) {
                super(itemView);
            }

            void bind(OnboardingItem item) {
            }
        }

        @Override
        public OnboardingBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The heading row gets an explicit match-parent width so its centered text spans the
            // whole list. Page rows are inflated with attachToRoot false, which keeps the XML's
            // layout params without adding the view to the parent.
            if (viewType == 0) {
                CenteredTitleView titleView = new CenteredTitleView(getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(lp);
                return new OnboardingFirstHolder(titleView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_item, parent, false);
                return new OnboardingPageHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(OnboardingBaseHolder holder, int position) {
            // Every position, 0 included, reads items, so the list must hold at least the heading
            // placeholder.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;

            return 1;
        }

        class OnboardingFirstHolder extends OnboardingAdapter.OnboardingBaseHolder {
            CenteredTitleView titleView;

            OnboardingFirstHolder(CenteredTitleView titleView) {
                super(titleView);
                // Defaults are a 48 dp top margin and 32 sp text. Both drop to 24 when the display
                // density differs from the stable device density or the font scale is not 1.
                // Example: densityDpi 480 against a stable 420 counts as zoomed.
                int marginDp = 48;
                int textSizeSp = 32;
                this.titleView = titleView;

                try {
                    // DENSITY_DEVICE_STABLE exists only from API 24 (N); on older devices, or if
                    // anything in the block throws, the defaults stay.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        float fontScale = getResources().getConfiguration().fontScale;
                        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                        if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE || fontScale != 1.0f) {
                            Log.d("DENSITY", "zoomed " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE + " " + fontScale);

                            marginDp = 24;
                            textSizeSp = 24;
                        } else {
                            Log.d("DENSITY", "normal " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE);
                        }
                    }
                } catch (Exception ignored) {
                }

                // COMPLEX_UNIT_SP scales the size by the user's font scale as well.
                titleView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                titleView.getTitleView().setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Sides are 16, bottom 36 and top the margin chosen above, each passed through
                // Dimens.dp.
                lp.setMargins(Dimens.dp(16), Dimens.dp(marginDp), Dimens.dp(16), Dimens.dp(36));
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                titleView.getTitleView().setLayoutParams(lp);
            }

            @Override
            void bind(OnboardingItem item) {
                if (AppSettings.getInstance().isAnalogsMode()) {
                    titleView.getTitleView().setText("Добро пожаловать в Аналоги лекарств!");
                } else {
                    titleView.getTitleView().setText("Добро пожаловать в Справочник лекарств!");
                }

                titleView.getTitleView().setText("Добро пожаловать!");
            }
        }

        class OnboardingPageHolder extends OnboardingAdapter.OnboardingBaseHolder {
            View itemView;
            ImageView iconView;
            TextView titleView;
            TextView subtitleView;

            OnboardingPageHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = itemView.findViewById(R.id.icon_view);
                titleView = itemView.findViewById(R.id.title_view);
                subtitleView = itemView.findViewById(R.id.subtitle_view);

                // Colors are applied once, when the holder is created, not on each bind.
                titleView.setTextColor(ThemeResolver.getHighlightColor());
                subtitleView.setTextColor(ThemeResolver.getHighlightColor());
            }

            @Override
            void bind(OnboardingItem item) {
                // resId comes straight from the item; the placeholder's -1 never gets here,
                // because position 0 always uses the heading holder.
                iconView.setImageResource(item.resId);
                titleView.setText(item.title);
                subtitleView.setText(item.subtitle);
            }
        }

    }

    /**
     * Invoked from the button's click handler, so it runs on the UI thread.
     */
    public interface OnContinueListener {
        void onContinue();
    }

}
