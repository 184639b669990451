/*
 * Fills an inflated ad layout from the profile that AdManager currently holds, or hides itself as
 * INVISIBLE when there is none. onFinishInflate finds the child views, sets the texts, line limits
 * and optional colours, shows the image if it is loaded, and registers for AdManager updates while
 * the image is still pending. Tapping the button or the background logs a click and opens the
 * profile's final_url. An impression is logged once the tracking ids and the profile are both
 * present.
 */
package ru.telrira.drugs.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.AdProfile;

public class ThirdPartyAdView extends FrameLayout implements AdManager.AdListener {

    private ImageView imageView;
    private RelativeLayout backgroundLayout;
    private TextView descriptionView;
    private TextView buttonDescriptionView;
    private TextView headlineView;
    private MaterialButton button;
    private AdProfile profile;
    boolean adShown = false;
    String blockId;
    String pageId;
    String placementId;
    String sectionId;

    public ThirdPartyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Logs only when the tracking ids are set and a profile is bound. It is called from both
     * setTrackingIds and onFinishInflate, so whichever runs second logs and either order counts
     * one impression.
     */
    private void reportImpression() {
        if (placementId != null && profile != null) {
            AnalyticsLogger.logThirdPartyAdView(profile.profile_id, placementId, pageId, sectionId, blockId);
        }
    }

    private void openFinalUrl() {
        // The click is logged before the intent starts, so it is counted even when no browser can
        // handle the URL.
        AnalyticsLogger.logThirdPartyAdClick(profile.profile_id, placementId, pageId, sectionId, blockId);

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profile.final_url));
            getContext().startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // With no activity for ACTION_VIEW, the user gets a long toast asking them to install
            // a web browser instead of a crash.
            Toast.makeText(getContext(), "Установите web-браузер", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onAdUpdated() {

        // Shows the bitmap only when AdManager's current image name matches this profile's image.
        // A mismatch or a missing bitmap leaves the image view as it was.
        if (profile.image != null && profile.image.equals(AdManager.getInstance().adImageName) && AdManager.getInstance().adBitmap != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(AdManager.getInstance().adBitmap);
        }

        if (profile.image == null) {
            imageView.setVisibility(View.GONE);
        }
    }

    public void setTrackingIds(String placementId, String pageId, String sectionId, String blockId) {
        this.placementId = placementId;
        this.pageId = pageId;
        this.sectionId = sectionId;
        this.blockId = blockId;

        reportImpression();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview nothing is bound and no impression is logged.
        if (isInEditMode()) return;

        backgroundLayout = findViewById(R.id.background_layout);
        imageView = findViewById(R.id.image);
        headlineView = findViewById(R.id.headline_view);
        descriptionView = findViewById(R.id.description_view);
        buttonDescriptionView = findViewById(R.id.button_description_view);
        button = findViewById(R.id.button);

        profile = AdManager.getInstance().getAdProfile();

        if (profile == null) {
            this.setVisibility(INVISIBLE);
        } else {
            this.setVisibility(VISIBLE);

            headlineView.setText(profile.headline);
            descriptionView.setText(profile.description);
            buttonDescriptionView.setText(profile.button_description);
            button.setText(profile.button_text);

            // The headline gets 3 lines when there is no description and 2 otherwise. Positive
            // limits from the profile then override both, so a headline_max_lines of 0 keeps 2 or
            // 3.
            if (TextUtils.isEmpty(profile.description)) {
                headlineView.setMaxLines(3);
            } else {
                headlineView.setMaxLines(2);
            }
            if (profile.description_max_lines >= 1) {
                descriptionView.setMaxLines(profile.description_max_lines);
            }

            if (profile.headline_max_lines >= 1) {
                headlineView.setMaxLines(profile.headline_max_lines);
            }

            // Color.parseColor throws on strings it cannot parse. Each catch keeps the layout's
            // default colour for that one field only.
            if (!TextUtils.isEmpty(profile.headline_color)) {
                try {
                    headlineView.setTextColor(Color.parseColor(profile.headline_color));
                } catch (Exception e) {
                    //ignore
                }
            }

            if (!TextUtils.isEmpty(profile.button_color)) {
                try {
                    button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(profile.button_color)));
                } catch (Exception e) {
                    //ignore
                }
            }

            if (!TextUtils.isEmpty(profile.background_color)) {
                try {
                    backgroundLayout.setBackgroundColor(Color.parseColor(profile.background_color));
                } catch (Exception e) {
                    //ignore
                }
            }

            if (!TextUtils.isEmpty(profile.description_color)) {
                try {
                    descriptionView.setTextColor(Color.parseColor(profile.description_color));
                    buttonDescriptionView.setTextColor(Color.parseColor(profile.description_color));
                } catch (Exception e) {
                    //ignore
                }
            }

            // Called directly so an image that is already loaded appears without waiting for a
            // listener callback.
            onAdUpdated();

            // Registers only when an image is expected and no bitmap is loaded yet.
            if (profile.image != null && AdManager.getInstance().adBitmap == null) {
                AdManager.getInstance().addListener(this);
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFinalUrl();
                }
            });

            backgroundLayout.setClickable(true);
            backgroundLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFinalUrl();
                }
            });
            adShown = true;
            reportImpression();
        }
    }
}
