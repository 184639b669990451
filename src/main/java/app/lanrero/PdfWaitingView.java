/*
 * Shows one right-aligned button with a fixed red label on a light gray drawable, inside a
 * vertical LinearLayout. No click listener is set here; callers reach the button through
 * getPdfWaitingButton.
 */
package app.lanrero;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class PdfWaitingView extends LinearLayout {
    private Button pdfWaitingButton;

    public PdfWaitingView(final Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        pdfWaitingButton = new Button(getContext());

        pdfWaitingButton.setTextColor(0xffd50000);
        pdfWaitingButton.setAllCaps(false);
        pdfWaitingButton.setText("Ожидание PDF");

        pdfWaitingButton.setBackgroundResource(R.drawable.button_solid_gray_light);

        // The padding sits inside the fixed Dimens.dp(34) height set below.
        pdfWaitingButton.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
        // The WRAP_CONTENT width is what lets the RIGHT gravity below place the button. A
        // MATCH_PARENT width would fill the row and leave nothing to align.
        LayoutParams pdfWaitingButtonLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                Dimens.dp(34)
        );
        pdfWaitingButtonLayoutParams.topMargin = Dimens.dp(4);
        pdfWaitingButtonLayoutParams.bottomMargin = Dimens.dp(4);
        pdfWaitingButtonLayoutParams.rightMargin = Dimens.dp(16);
        pdfWaitingButtonLayoutParams.leftMargin = Dimens.dp(16);
        pdfWaitingButtonLayoutParams.gravity = Gravity.RIGHT;
        pdfWaitingButton.setLayoutParams(pdfWaitingButtonLayoutParams);

        addView(pdfWaitingButton);
    }

    /**
     * Returns the PDF waiting button, the only child.
     */
    public Button getPdfWaitingButton() {
        return pdfWaitingButton;
    }
}
