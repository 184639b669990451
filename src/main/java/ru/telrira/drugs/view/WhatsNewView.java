/*
 * Shows a "what's new" screen as a RecyclerView list with a button below it. The constructor fills
 * the items: a placeholder at index 0 that feeds the header, a new-drugs entry, and a
 * paid-features entry added only without premium. onFinishInflate sets the background, attaches
 * the inner adapter and the gradient shadow, and forwards button taps to the listener. The adapter
 * turns position 0 into a centred title header and every other position into an inflated row with
 * an icon, title and subtitle.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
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

import app.ads.SubscriptionManager;
import app.lanrero.CenteredTitleView;
import app.notify.AppSettings;
import app.notify.Dimens;
import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.OnboardingItem;

public class WhatsNewView extends RelativeLayout {

  private OnActionListener listener;

  public ArrayList<OnboardingItem> items = new ArrayList<OnboardingItem>();
  private RecyclerView list;
  private RecyclerView.LayoutManager layoutManager;
  private OnboardingAdapter adapter;

  public interface OnActionListener {
    void onAction();
  }

  public WhatsNewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    populateItems();
  }

  private void populateItems() {
    int itemId = -1;
    // This placeholder must stay at index 0. getItemViewType makes position 0 the header, and the
    // header's bind ignores the item, so removing it would turn the first real entry into the
    // header.
    items.add(new OnboardingItem(itemId, "", ""));

    itemId = R.drawable.vector_ic_tray_2;
    items.add(new OnboardingItem(itemId, "Новые лекарственные препараты",
      "Зарегистрированные в России в августе."));

    // Without premium the list has 3 items, and with premium it has 2.
    if (SubscriptionManager.getInstance().hasPremium() == false) {
      itemId = R.drawable.vector_rublesign_circle;
      items.add(new OnboardingItem(itemId, "Мы временно открываем доступ к платным функциям!",
        "Подробнее на экране оформления подписки."));
    }

  }

  public static GradientDrawable getToolbarGradientDrawable() {
    // A top-to-bottom gradient from transparent to the theme's secondary text colour, used for the
    // shadow view under the toolbar.
    int[] colors = {
      android.graphics.Color.TRANSPARENT,
      ThemeResolver.getSecondaryTextColor()
    };
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (isInEditMode()) return;

    setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
    list = findViewById(R.id.whats_new_search_results);
    layoutManager = new LinearLayoutManager(getContext());
    list.setLayoutManager(layoutManager);

    adapter = new OnboardingAdapter();
    list.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

    findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps before setListener has been called are ignored.
        if (listener != null) {
          listener.onAction();
        }
      }
    });

    // Runs last, after the list and button are set up. It is empty here.
    onContentReady();
  }

  public void onContentReady() {

  }

  public void setListener(OnActionListener listener) {
    this.listener = listener;
  }

  public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.BaseViewHolder> {

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      if (viewType == 0) {
        CenteredTitleView titleView = new CenteredTitleView(getContext());
        titleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
        return new HeaderViewHolder(titleView);
      }
      View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.onboarding_item, parent, false);
      return new ItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
      // Type 0 builds the CenteredTitleView header in onCreateViewHolder, and type 1 inflates
      // onboarding_item.
      if (position == 0) return 0;
      return 1;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
      holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {
      /**
       * Does nothing by default. The header and row holders override it.
       */
      void bind(final OnboardingItem item) {
      }

      BaseViewHolder(View itemView) {
        super(itemView);
      }
    }

    class ItemViewHolder extends BaseViewHolder {
      View itemView;
      ImageView iconView;
      TextView titleView;
      TextView subtitleView;

      @Override
      void bind(final OnboardingItem item) {
        iconView.setImageResource(item.resId);
        titleView.setText(item.title);
        subtitleView.setText(item.subtitle);
      }

      ItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.iconView = itemView.findViewById(R.id.icon_view);
        this.titleView = this.itemView.findViewById(R.id.title_view);
        this.subtitleView = this.itemView.findViewById(R.id.subtitle_view);

        // LinkMovementMethod makes link spans in subtitle text respond to taps.
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        subtitleView.setTextColor(ThemeResolver.getHighlightColor());
      }
    }

    class HeaderViewHolder extends BaseViewHolder {
      CenteredTitleView titleView;

      HeaderViewHolder(CenteredTitleView titleView) {
        super(titleView);
        this.titleView = titleView;

        // Defaults are 32sp text with a 48dp top margin. On API 24 and later, a display density
        // that differs from DENSITY_DEVICE_STABLE or a font scale other than 1 switches to 24sp
        // and 24dp. For example, a font scale of 1.15 gives 24sp, and older APIs always keep 32sp.
        int textSize = 32;
        int topOffset = 48;

        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            float fontScale = getResources().getConfiguration().fontScale;
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE && fontScale == 1.f) {
              Log.d("DENSITY", "normal " + displayMetrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE);
            } else {
              Log.d("DENSITY", "zoomed " + displayMetrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE + " " + fontScale);
              textSize = 24;
              topOffset = 24;

            }
          }

        } catch (Exception e) {
          //ignore
        }


        titleView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        titleView.getTitleView().setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is the topOffset chosen above, the sides are 16dp and the bottom is 36dp,
        // and the title is centred horizontally.
        lp.setMargins(Dimens.dp(16), Dimens.dp(topOffset),
          Dimens.dp(16), Dimens.dp(36));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.getTitleView().setLayoutParams(lp);
      }

      @Override
      void bind(final OnboardingItem item) {

          // The header text depends only on the app edition, not on the item passed in.
          if (AppSettings.getInstance().isAnalogsEdition()) {
              titleView.getTitleView().setText("Что нового в\nАналогах лекарств");
          } else {
              titleView.getTitleView().setText("Что нового в Справочнике");
          }
      }
    }

  }
}
