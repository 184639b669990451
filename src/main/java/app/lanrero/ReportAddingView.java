/*
 * Builds a vertical block with a divider, a medium-weight heading, an explanatory line and a
 * full-width request button. These are followed by a separator line that starts hidden, a second
 * heading and a full-width GRLS button. The texts are fixed string literals and no listeners are
 * attached here. Callers use the getters to wire both buttons and to change texts or visibility,
 * including showing the separator through getWaitingLineView.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class ReportAddingView extends LinearLayout {

    private Button grlsButton;
    private View topDivider;
    private Button reportAddingInstructionButton;
    private TextView titleView;
    private View waitingLineView;
    private TextView reportTitleView;
    private TextView reportSubtitleView;

    public ReportAddingView(final Context context) {
        super(context);
        // Children stack top to bottom in the order of the addView calls below.
        setOrientation(LinearLayout.VERTICAL);
        topDivider = new View(getContext());
        topDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        // The divider is Dimens.dp(1) high and inset by Dimens.dp(16) on both sides. It has no
        // vertical margins, so it sits right at the top of the block.
        LayoutParams topDividerViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(1)
        );
        topDividerViewLayoutParams.rightMargin = Dimens.dp(16);
        topDividerViewLayoutParams.leftMargin = Dimens.dp(16);
        topDivider.setLayoutParams(topDividerViewLayoutParams);

        addView(topDivider);

        reportTitleView = new TextView(getContext());
        reportTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        reportTitleView.setTextColor(ThemeResolver.getHighlightColor());
        reportTitleView.setText("Инструкция ожидает добавления");
        // Only this heading and no other text in the block uses the medium face.
        reportTitleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        reportTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams reportTitleViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        reportTitleViewLayoutParams.topMargin = Dimens.dp(20);
        reportTitleViewLayoutParams.bottomMargin = Dimens.dp(12);
        reportTitleViewLayoutParams.rightMargin = Dimens.dp(16);
        reportTitleViewLayoutParams.leftMargin = Dimens.dp(16);
        reportTitleViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        reportTitleView.setLayoutParams(reportTitleViewLayoutParams);

        addView(reportTitleView);

        reportSubtitleView = new TextView(getContext());
        reportSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        reportSubtitleView.setTextColor(ThemeResolver.getHighlightColor());
        reportSubtitleView.setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
        reportSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams reportSubtitleViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // LinearLayout adds neighboring margins rather than merging them. The heading's bottom
        // margin of Dimens.dp(12) plus this top margin of Dimens.dp(4) set the gap between heading
        // and subtitle.
        reportSubtitleViewLayoutParams.topMargin = Dimens.dp(4);
        reportSubtitleViewLayoutParams.bottomMargin = Dimens.dp(12);
        reportSubtitleViewLayoutParams.rightMargin = Dimens.dp(16);
        reportSubtitleViewLayoutParams.leftMargin = Dimens.dp(16);
        reportSubtitleViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        reportSubtitleView.setLayoutParams(reportSubtitleViewLayoutParams);

        addView(reportSubtitleView);

        // setAllCaps is not called here, so the label's case follows the theme's button style.
        reportAddingInstructionButton = new Button(getContext());
        reportAddingInstructionButton.setText("Хочу раньше");
        reportAddingInstructionButton.setBackgroundResource(R.drawable.button_solid_gray);
        LayoutParams reportAddingInstructionButtonLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(40)
        );
        reportAddingInstructionButtonLayoutParams.topMargin = Dimens.dp(16);
        reportAddingInstructionButtonLayoutParams.bottomMargin = Dimens.dp(16);
        reportAddingInstructionButtonLayoutParams.rightMargin = Dimens.dp(16);
        reportAddingInstructionButtonLayoutParams.leftMargin = Dimens.dp(16);
        reportAddingInstructionButton.setLayoutParams(reportAddingInstructionButtonLayoutParams);

        addView(reportAddingInstructionButton);

        waitingLineView = new View(getContext());
        waitingLineView.setBackgroundColor(ThemeResolver.getPrimaryColor());
        LayoutParams topLineViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(1)
        );
        topLineViewLayoutParams.topMargin = Dimens.dp(16);
        topLineViewLayoutParams.bottomMargin = Dimens.dp(16);
        topLineViewLayoutParams.rightMargin = Dimens.dp(16);
        topLineViewLayoutParams.leftMargin = Dimens.dp(16);
        waitingLineView.setLayoutParams(topLineViewLayoutParams);
        addView(waitingLineView);
        // The line is hidden right after it is added. A GONE child takes no space in a
        // LinearLayout, margins included, so the Dimens.dp(16) margins above and below it do not
        // count until it is made visible.
        waitingLineView.setVisibility(GONE);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setText("Показать инструкцию на сайте");
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams titleViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // While the line is hidden, this top margin sits directly under the request button's
        // bottom margin of Dimens.dp(16), and the two add together.
        titleViewLayoutParams.topMargin = Dimens.dp(16);
        titleViewLayoutParams.bottomMargin = Dimens.dp(12);
        titleViewLayoutParams.rightMargin = Dimens.dp(16);
        titleViewLayoutParams.leftMargin = Dimens.dp(16);
        titleViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleViewLayoutParams);

        addView(titleView);

        grlsButton = new Button(getContext());
        grlsButton.setText("ГРЛС");
        grlsButton.setBackgroundResource(R.drawable.button_solid_gray);
        LayoutParams grlsViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(40)
        );
        // The margins of Dimens.dp(8), half of the request button's, keep this button close to the
        // heading above it.
        grlsViewLayoutParams.topMargin = Dimens.dp(8);
        grlsViewLayoutParams.bottomMargin = Dimens.dp(8);
        grlsViewLayoutParams.rightMargin = Dimens.dp(16);
        grlsViewLayoutParams.leftMargin = Dimens.dp(16);
        grlsButton.setLayoutParams(grlsViewLayoutParams);

        addView(grlsButton);
    }

    /**
     * Each getter returns the child view itself, so changes made through it show in this block.
     */
    public Button getGrlsButton() {
        return grlsButton;
    }

    public Button getReportAddingInstructionButton() {
        return reportAddingInstructionButton;
    }

    public TextView getReportSubtitleView() {
        return reportSubtitleView;
    }

    public TextView getReportTitleView() {
        return reportTitleView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public View getWaitingLineView() {
        return waitingLineView;
    }
}
