/*
 * Shows one drug form as a scrolling list: a FrameLayout holds a RecyclerView whose adapter draws
 * a flat list of DrugFormItem rows, and each row's type picks its holder. bind rebuilds the whole
 * list (titles, ad row, substances, ATC and FTG links, the expandable production,
 * substance-production and instruction sections, report row, analogs, footer) and starts the PDF
 * and instruction loaders. Loader callbacks, section header clicks and download events later
 * splice rows into or out of adapter.items by position or group and notify the adapter. The
 * expansion flags, mInstructionState and the current pdfLoader are shared by the builders and the
 * holders, and bind must run before any loader or download callback, since those read drugForm.
 */
package app.drugdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.notify.AppSettings;
import app.notify.Dimens;
import app.notify.InstructionCache;
import app.ads.AnalyticsLogger2;
import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.AnalyticsLogger;
import app.ads.InstructionLoader;
import app.ads.PdfLoader;
import app.ads.SubscriptionManager;
import app.util.TextFormatUtils;
import app.util.ThemeResolver;
import app.lanrero.ExpandableHeaderView;
import app.lanrero.HtmlTextView;
import app.lanrero.LoadErrorView;
import app.lanrero.PdfWaitingView;
import app.lanrero.ReportAddingView;
import app.lanrero.SpacerView;
import app.lanrero.TitleView;
import ru.telrira.drugs.App;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.PdfData;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.PdfState;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.view.ClickableTitleView;
import ru.telrira.drugs.view.DividerView;
import ru.telrira.drugs.view.IconTitleView;
import ru.telrira.drugs.view.InstructionsTitleView;
import ru.telrira.drugs.view.MeasuredView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.PdfRowView;
import ru.telrira.drugs.view.SectionContentView;
import ru.telrira.drugs.view.SpacedDividerView;
import ru.telrira.drugs.view.ThirdPartyAdView;
import ads.AdViewFactory;

/**
 * The only child added directly to this FrameLayout is the RecyclerView created in
 * setupRecyclerView; every row, ad views included, lives inside that list.
 */
public class DrugFormView extends FrameLayout {
    // Item view types; the types of expandable headers also serve as the group of the rows they show.
    private static final int TYPE_PREMIUM = 0;
    /**
     * Type of the instruction header and also the group of every row it opens (PDF rows,
     * placeholder, status, chapters, retry, brand site rows), so collapsing the section drops them
     * all with one removeItemsOfType(TYPE_SECTION).
     */
    private static final int TYPE_SECTION = 4;
    /**
     * Instruction retry row, drawn by RetryHolder with loading false; onInstructionStateChanged
     * replaces the first such row with the built chapter rows.
     */
    private static final int TYPE_RETRY = 5;
    /**
     * Types 6 through 24 are consecutive instruction chapters, and ToggleHolder tests that range
     * (plus TYPE_CHANGING_DRUG_NAME) to show the value button, so a new chapter type must stay
     * inside it or be added to that test.
     */
    private static final int TYPE_PHARMACEUTICAL_FORM = 6;
    private static final int TYPE_COMPOSITION = 7;
    private static final int TYPE_DESCRIPTION = 8;
    private static final int TYPE_PHARMACODYNAMICS = 9;
    private static final int TYPE_PHARMACOKINETICS = 10;
    private static final int TYPE_INDICATIONS = 11;
    private static final int TYPE_CONTRAINDICATIONS = 12;
    private static final int TYPE_PRECAUTIONS = 13;
    private static final int TYPE_PREGNANCY = 14;
    private static final int TYPE_DOSAGE = 15;
    private static final int TYPE_ADVERSE_EFFECTS = 16;
    private static final int TYPE_OVERDOSAGE = 17;
    private static final int TYPE_INTERACTIONS = 18;
    private static final int TYPE_SPECIAL_WARNINGS = 19;
    private static final int TYPE_DRIVING_EFFECTS = 20;
    private static final int TYPE_PRESENTATION = 21;
    private static final int TYPE_SHELF_LIFE = 22;
    private static final int TYPE_STORAGE_CONDITIONS = 23;
    private static final int TYPE_CONDITIONS_OF_LEAVE = 24;
    private static final int TYPE_ANALOG = 25;
    /**
     * Report row; pdfListener, onInstructionStateChanged and the PDF status button find it by a
     * linear scan for its first occurrence.
     */
    private static final int TYPE_REPORT_ADDING_INSTRUCTION = 26;
    /**
     * Type of the production header and the group of the per-FormData rows it opens.
     */
    private static final int TYPE_HISTORY = 27;
    private static final int TYPE_HEADER = 30;
    private static final int TYPE_LINK = 31;
    /**
     * Type of the substance-production header and the group of the manufacturer rows it opens.
     */
    private static final int TYPE_PRODUCERS = 32;
    private static final int TYPE_MANUFACTURER = 33;
    /**
     * History info and manufacturer rows are drawn not condensed by ToggleHolder, as are the raw
     * types 1, 2, 3, 28 and 29 tested there.
     */
    private static final int TYPE_HISTORY_INFO = 34;
    private static final int TYPE_DIVIDER = 35;
    private static final int TYPE_FOOTER = 36;
    private static final int TYPE_NOT_ACTIVE_TITLE = 38;
    /**
     * Banner row; removeDelayedAdItem deletes its first occurrence once ads are turned off.
     */
    private static final int TYPE_AD = 39;
    private static final int TYPE_DRUG_TITLE = 40;
    /**
     * One row per PdfData from the PDF loader; this value is also the group of the file download
     * rows, which is why collapsing the instruction also removes TYPE_FILE.
     */
    private static final int TYPE_FILE = 41;
    private static final int TYPE_PDF = 42;
    /**
     * Download row for one file of a PdfData; its regNumber ties it to the TYPE_FILE row that
     * inserted it.
     */
    private static final int TYPE_FILE_DOWNLOAD = 43;
    private static final int TYPE_STATUS = 44;
    private static final int TYPE_TITLE = 45;
    private static final int TYPE_TEXT = 46;
    private static final int TYPE_CHANGING_DRUG_NAME = 47;
    /**
     * Shown while the PDF list is loading or after it failed; RetryHolder draws it with loading
     * true, and pdfListener swaps it for the PDF rows once the loader reports LOADED.
     */
    private static final int TYPE_PDF_PLACEHOLDER = 49;
    /**
     * Ad row used instead of TYPE_AD when AdManager has an ad profile.
     */
    private static final int TYPE_FIRESTORE_AD = 50;

    // Actions of link items
    private static final int ACTION_SHOW_MOLECULE = 2;
    /**
     * Link actions are kept in DrugFormItem.action and dispatched by LinkHolder; the molecule, ATC
     * and FTG actions send a query of the form name=itemId to the callback.
     */
    private static final int ACTION_SHOW_ATC_ITEM = 28;
    private static final int ACTION_SHOW_FTG_ITEM = 29;
    /**
     * Reference label action; LinkHolder adds the reference icon and calls onReferenceInfoOpened
     * on tap.
     */
    private static final int ACTION_SHOW_REFERENCE_INFO = 37;
    /**
     * Opens the instruction's brand_site in a browser; LinkHolder draws such rows in the accent
     * colour.
     */
    private static final int ACTION_OPEN_SITE = 48;

    /**
     * Receives navigation events from the rows: link opens, form links, analog selection, URLs and
     * the reference info screen.
     */
    private DrugPageView.Listener callback;
    private Drug drug;
    private DrugForm drugForm;
    private RecyclerView recyclerView;
    private DrugFormAdapter adapter;

    /**
     * Expansion flags of the three expandable sections. Each builder returns an empty list while
     * its flag is false, so a flag must be flipped before rows are built. bind resets the first
     * two only when their data exist and does not touch instructionExpanded, so an open
     * instruction section stays open across binds.
     */
    private boolean formDataExpanded = false;
    private boolean manufacturersExpanded = false;
    private boolean instructionExpanded = false;

    private boolean adsEnabled = false;
    /**
     * Banner created by setupAdView, both from bind and lazily from AdHolder; one instance is
     * moved from container to container.
     */
    private BannerAdView bannerAdView;
    /**
     * Ad view for the alternative layout, made by AdViewFactory on the first ad row bind and
     * reused after that.
     */
    private View stickyAdView;
    /**
     * Extra tappable ad stacked in the banner's container; stays null when
     * AdConfig.shouldShowAds() is false at construction and starts hidden otherwise.
     */
    private View selfAdView;

    /**
     * Kept so the PDF status button can scroll the report row to a fixed offset.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Field initializers (pdfLoader, instructionLoader and both listeners) have already run when
     * this body starts. The RecyclerView must exist before its layout manager and adapter are set,
     * so setupRecyclerView comes first; mInstructionState is created here so holders and the
     * loader callback can read it before the first load finishes.
     */
    public DrugFormView(Context context, DrugPageView.Listener callback) {
        super(context);
        this.callback = callback;

        if (AdConfig.shouldShowAds()) {
            if (AppSettings.getInstance().isLite()) {
                // Lite builds inflate a different self-ad layout; both are inflated without a
                // parent and get their layout params only when AdHolder adds them to a container.
                this.selfAdView = LayoutInflater.from(this.getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                this.selfAdView = LayoutInflater.from(this.getContext()).inflate(R.layout.self_ad_view, null);
            }
            selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is reported as a link open with a fixed key and an empty message.
                    callback.onLinkOpened("drug_form_self_ad", "");
                }
            });
            selfAdView.setVisibility(GONE);
        }

        mInstructionState = new InstructionState();

        setupRecyclerView();

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list; bind fills it.
        adapter = new DrugFormAdapter(false);
        recyclerView.setAdapter(adapter);

        // With nested scrolling off, this list does not pass its scroll deltas to a
        // nested-scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        // Loaded once and shared by every reference link row.
        referenceIcon = getContext().getResources().getDrawable(R.drawable.vector_is_reference_24px);
    }

    /**
     * The key passed by the loader is not checked here; onInstructionStateChanged compares it with
     * drugForm's own key.
     */
    private InstructionLoader.Callback instructionListener = new InstructionLoader.Callback() {
        @Override
        public void onInstructionState(String instruction_key, InstructionState instructionState) {
            onInstructionStateChanged(instructionState);
        }
    };

    /**
     * Called on every PdfLoader state change. On LOADED the first placeholder row is replaced in
     * place by buildPdfItems: a placeholder at index 20 turned into three PDF rows fills 20 to 22,
     * and the row now at 23 is rebound. The report row and the placeholder position are then
     * rebound so their texts follow the new state.
     */
    private PdfLoader.PdfListener pdfListener = new PdfLoader.PdfListener() {
        @Override
        public void onStateChanged() {
            if (pdfLoader.state.state == PdfState.LOADED) {
                int pos = 0;
                for (DrugFormItem item : adapter.items) {
                    if (item.type == TYPE_PDF_PLACEHOLDER) {
                        // The loop breaks right after changing the list, so the for-each iterator
                        // is never advanced past a structural change and no
                        // ConcurrentModificationException is thrown.
                        adapter.items.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        ArrayList<DrugFormItem> items = buildPdfItems();
                        adapter.items.addAll(pos, items);
                        adapter.notifyItemRangeInserted(pos, items.size());
                        adapter.notifyItemChanged(pos + items.size());
                        break;
                    }

                    pos++;
                }
            }
            // Rebinds the report row, whose texts and button depend on pdfLoader.state and
            // displayedPdfs.
            int pos = 0;
            for (DrugFormItem item : adapter.items) {
                if (item.type == TYPE_REPORT_ADDING_INSTRUCTION) {
                    break;
                }
                pos++;
            }
            adapter.notifyItemChanged(pos);

            int pos2 = 0;
            for (DrugFormItem item : adapter.items) {
                if (item.type == TYPE_PDF_PLACEHOLDER) {
                    break;
                }
                pos2++;
            }
            adapter.notifyItemChanged(pos2);
        }
    };

    /**
     * Replaced by RetryHolder on a PDF retry, after the old loader's listener has been cleared.
     */
    private PdfLoader pdfLoader = new PdfLoader();
    /**
     * Replaced in bind and on an instruction retry; on retry the old loader's callback is cleared
     * first.
     */
    private InstructionLoader instructionLoader = new InstructionLoader();

    /**
     * One list row. type chooses the holder in onCreateViewHolder; group names the header that
     * owns the row so removeItemsOfType can drop it; the remaining fields are read only by the
     * holders that need them. Rows never given a group keep 0 and are not removed by any header
     * collapse, since removeItemsOfType is only called with TYPE_SECTION, TYPE_FILE, TYPE_HISTORY
     * and TYPE_PRODUCERS.
     */
    private class DrugFormItem {
        int type;
        String text;
        String value;
        Drug drug;
        DrugForm form;

        int group;

        /**
         * Passed to PdfRowView and IconTitleView; bind sets it for the final analog, and the PDF,
         * file and status builders set it false.
         */
        boolean isLast;
        /**
         * Extra top spacing given to TitleHolder and PremiumHolder views; bind gives the first row
         * the toolbar height.
         */
        public int extraTopMargin = 0;
        public boolean bold = false;
        public boolean highlighted = false;
        public boolean emphasized = false;
        /**
         * Content visibility for ToggleHolder rows; addItem presets it from whether the header is
         * empty.
         */
        public boolean expanded = false;
        /**
         * Border flag passed to ExpandableHeaderView and SectionContentView rows; true unless a
         * builder turns it off.
         */
        public boolean showBorder = true;
        /**
         * Marks a RetryHolder row as the PDF placeholder (true) rather than the instruction retry
         * (false).
         */
        public boolean loading;

        /**
         * Text size read by TitleHolder and HeaderHolder; 24 when a builder does not set it.
         */
        int titleSize = 24;
        /**
         * Numeric id appended to link queries, so itemId 57 on a molecule row sends
         * molecule_id=57.
         */
        int itemId;
        int action;

        /**
         * PDF behind a TYPE_PDF row; DownloadHolder may swap it for the background sync's current
         * object with the same md5.
         */
        public PdfFile pdf;
        public FileData fileData;
        /**
         * Registration record behind a TYPE_FILE row; its files list and files_data map give the
         * download rows.
         */
        public PdfData pdfData;
        /**
         * Registration number of the TYPE_FILE row that inserted this download row, used to find
         * and remove the rows again.
         */
        public String regNumber;
    }

    /**
     * The holders read DrugFormView's fields (drug, drugForm, mInstructionState, pdfLoader,
     * callback) directly, so each row shows the enclosing view's state at the moment it is bound.
     */
    public class DrugFormAdapter extends RecyclerView.Adapter<DrugFormAdapter.BaseHolder> {
        private ArrayList<DrugFormItem> items = new ArrayList<>();
        private boolean compact;

        public DrugFormAdapter(boolean compact) {
            this.compact = compact;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_PREMIUM) {
                ClickableTitleView titleView = new ClickableTitleView(getContext());
                BaseHolder holder = new PremiumHolder(titleView);
                return holder;
            } else {
                if (viewType == TYPE_TITLE) {
                    TitleView titleView = new TitleView(getContext());
                    titleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    BaseHolder holder = new TitleHolder(titleView);
                    return holder;
                } else if (viewType == TYPE_TEXT) {
                    HtmlTextView textView = new HtmlTextView(getContext());
                    textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    BaseHolder holder = new TextHolder(textView);
                    return holder;
                } else if (viewType == TYPE_DRUG_TITLE) {
                    ru.telrira.drugs.view.TitleView titleView = new ru.telrira.drugs.view.TitleView(getContext());
                    BaseHolder holder = new TextTitleHolder(titleView);
                    return holder;
                } else if (viewType == TYPE_NOT_ACTIVE_TITLE) {
                    NotActiveTitleView titleView = new NotActiveTitleView(getContext());
                    BaseHolder holder = new NotActiveHolder(titleView);
                    return holder;
                } else if (viewType == TYPE_DIVIDER) {
                    DividerView dividerView = new DividerView(getContext(), true);
                    BaseHolder holder = new SpacerHolder(dividerView);
                    return holder;
                } else if (viewType == TYPE_FOOTER) {
                    SpacedDividerView dividerView = new SpacedDividerView(getContext());
                    BaseHolder holder = new FooterHolder(dividerView);
                    return holder;
                } else if (viewType == TYPE_AD) {
                    // A spacer of size 70 reserves room until AdHolder binds and sets the real ad
                    // height.
                    SpacerView spacerView = new SpacerView(getContext(), 70);
                    return new AdHolder(spacerView);
                } else if (viewType == TYPE_FIRESTORE_AD) {
                    // Inflation and tracking setup read drug and drugForm; any exception falls
                    // back to a spacer of size 50 with an AdHolder, which then shows the banner
                    // instead.
                    try {
                        ThirdPartyAdView adView = (ThirdPartyAdView) LayoutInflater.from(DrugFormView.this.getContext()).inflate(R.layout.firestore_ad_view, null);
                        adView.setTrackingIds(AnalyticsLogger.KEY_DRUG_FORM, drug.nameRu, drugForm.composition_name_ru, "");
                        return new ThirdPartyAdHolder(adView);
                    } catch (Exception e) {
                        SpacerView spacerView = new SpacerView(getContext(), 50);
                        BaseHolder holder = new AdHolder(spacerView);
                        return holder;
                    }
                } else if (viewType == TYPE_REPORT_ADDING_INSTRUCTION) {
                    ReportAddingView reportView = new ReportAddingView(getContext());
                    BaseHolder holder = new InstructionReportHolder(reportView);
                    return holder;
                } else if (viewType == TYPE_ANALOG) {
                    IconTitleView titleView = new IconTitleView(getContext());
                    titleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    BaseHolder holder = new AnalogHolder(titleView);
                    return holder;
                } else if (viewType == TYPE_FILE) {
                    PdfRowView fileView = new PdfRowView(getContext());
                    BaseHolder holder = new FileHolder(fileView);
                    return holder;
                } else if (viewType == TYPE_PDF) {
                    PdfRowView downloadView = new PdfRowView(getContext());
                    BaseHolder holder = new DownloadHolder(downloadView);
                    return holder;
                } else if (viewType == TYPE_FILE_DOWNLOAD) {
                    PdfRowView downloadView = new PdfRowView(getContext());
                    BaseHolder holder = new DownloadHolder(downloadView);
                    return holder;
                } else if (viewType == TYPE_STATUS) {
                    PdfWaitingView reportView = new PdfWaitingView(getContext());
                    reportView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    BaseHolder holder = new AddInstructionHolder(reportView);
                    return holder;
                } else if (viewType == TYPE_HEADER) {
                    InstructionsTitleView titleView = new InstructionsTitleView(getContext());
                    titleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    BaseHolder holder = new HeaderHolder(titleView);
                    return holder;
                } else if (viewType == TYPE_SECTION || viewType == TYPE_HISTORY || viewType == TYPE_PRODUCERS) {
                    ExpandableHeaderView sectionView = new ExpandableHeaderView(getContext());
                    BaseHolder holder = new SectionHolder(sectionView);
                    sectionView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return holder;
                } else if (viewType == TYPE_LINK) {
                    SectionContentView contentView = new SectionContentView(getContext(), false, null);
                    BaseHolder holder = new LinkHolder(contentView);
                    return holder;
                } else if (viewType == TYPE_RETRY || viewType == TYPE_PDF_PLACEHOLDER) {
                    LoadErrorView errorView = new LoadErrorView(getContext());
                    errorView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    BaseHolder holder = new RetryHolder(errorView);
                    return holder;
                } else {
                    // linkListener receives taps on links inside a chapter's HTML.
                    ru.telrira.drugs.view.ExpandableHeaderView rowView = new ru.telrira.drugs.view.ExpandableHeaderView(getContext(), linkListener);
                    BaseHolder holder = new ToggleHolder(rowView);
                    return holder;
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Each holder does its own binding and must set every view state it changes, because
            // holders are recycled across rows of the same type.
            holder.bindItem(items.get(position));
        }

        @Override
        public int getItemCount() {
            // Returns 0 instead of failing if items has been set to null.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is the view type, so only rows of the same type share recycled holders.
            DrugFormItem item = items.get(position);
            return item.type;
        }

        /**
         * Base holder; bindItem does nothing unless a subclass overrides it.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View view) {
                super(view);
            }

            void bindItem(DrugFormItem item) {
            }
        }

        /**
         * The ad view is set up when it is inflated in onCreateViewHolder, so binding leaves it
         * untouched.
         */
        public class ThirdPartyAdHolder extends BaseHolder {
            ThirdPartyAdView adView;

            ThirdPartyAdHolder(View view) {
                super(view);

                adView = (ThirdPartyAdView) view;
            }

            @Override
            void bindItem(DrugFormItem item) {

            }
        }

        public class AdHolder extends BaseHolder {
            SpacerView container;

            AdHolder(View view) {
                super(view);
                container = (SpacerView) view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                // The ad view is a single instance per DrugFormView, so it must be taken out of
                // any earlier container before being added here: addView throws
                // IllegalStateException for a view that already has a parent. The container is
                // emptied too, so repeated binds do not stack views.
                View adView;

                // The alternative layout uses the factory's view; otherwise the banner is created
                // on first need.
                if (AppSettings.isAltLayout()) {
                    if (stickyAdView == null) {
                        stickyAdView = AdViewFactory.createAdView(itemView.getContext());
                    }
                    adView = stickyAdView;
                } else {
                    if (bannerAdView == null) {
                        setupAdView();
                    }
                    adView = bannerAdView;
                }

                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }

                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                if (selfAdView != null && selfAdView.getParent() != null) {
                    ((ViewGroup) selfAdView.getParent()).removeView(selfAdView);
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                adView.setLayoutParams(layoutParams);

                // The container height follows the ad: the banner's ad size height when it has
                // one, so a size reporting 50 gives 50, else 70; the alternative layout uses the
                // factory's height.
                if (adView == bannerAdView) {
                    if (bannerAdView.getAdSize() != null) {
                        container.setMSize(bannerAdView.getAdSize().getHeight());
                    } else {
                        container.setMSize(70);
                    }
                } else if (stickyAdView != null) {
                    container.setMSize(AdViewFactory.getAdHeight());
                }
                container.addView(adView);

                // The self ad is added after the banner with the same centred params, so it is the
                // later child of the container.
                if (selfAdView != null) {
                    selfAdView.setLayoutParams(layoutParams);
                    container.addView(selfAdView);
                }
            }
        }

        class SpacerHolder extends BaseHolder {
            DrugFormItem item;
            DividerView spacerView;

            SpacerHolder(DividerView view) {
                super(view);
                spacerView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
            }
        }

        class TextTitleHolder extends BaseHolder {
            DrugFormItem item;
            ru.telrira.drugs.view.TitleView titleView;

            TextTitleHolder(ru.telrira.drugs.view.TitleView view) {
                super(view);
                titleView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
                // The name is centred and wrapped at Dimens.WRAP_WIDTH.
                titleView.getTitleView().setWrappedTextCentered(item.text, Dimens.WRAP_WIDTH, true);
            }
        }

        class NotActiveHolder extends BaseHolder {
            DrugFormItem item;
            NotActiveTitleView titleView;

            boolean checked;

            NotActiveHolder(NotActiveTitleView view) {
                super(view);
                titleView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // The not-active title shows unless checked is true, and gets 16 dp side margins
                // on each bind.
                titleView.getNotActiveTitleView().setVisibility(checked ? View.GONE : View.VISIBLE);

                ViewGroup.MarginLayoutParams params = new MeasuredView.OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Dimens.dp(16), Dimens.dp(0), Dimens.dp(16), Dimens.dp(0));
                titleView.getNotActiveTitleView().setLayoutParams(params);
            }
        }

        class TextHolder extends BaseHolder {
            DrugFormItem item;
            HtmlTextView textView;

            TextHolder(HtmlTextView view) {
                super(view);
                textView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
                textView.set(item.text);
                // Highlighted rows get the title colour and the rest the highlight colour; the
                // colour is set on every bind because holders are recycled.
                if (item.highlighted) {
                    textView.textView.setTextColor(ThemeResolver.getTitleColor());
                } else {
                    textView.textView.setTextColor(ThemeResolver.getHighlightColor());
                }
            }
        }

        class TitleHolder extends BaseHolder {
            DrugFormItem item;
            TitleView titleView;

            TitleHolder(TitleView view) {
                super(view);
                titleView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
                titleView.set(item.text);
                titleView.getTitleView().setTextSize(item.titleSize);
                titleView.setExtraTopMargin(item.extraTopMargin);

                // Bold rows use bold sans-serif and the rest medium sans-serif; size and top
                // spacing also come from the item on every bind.
                if (item.bold) {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        class PremiumHolder extends BaseHolder {
            DrugFormItem item;
            ClickableTitleView premiumView;

            PremiumHolder(ClickableTitleView view) {
                super(view);
                premiumView = view;

                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger2.logGoPremium();
                        callback.onLinkOpened("drug_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                // The title is a sparkle, a space, the remove-ads string, a space and a sparkle.
                // The underline runs from index 2 to length minus 2, so only the string is
                // underlined: for a 10-character string the title is 14 characters long and
                // indices 2 to 12 are underlined.
                String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString premiumSpannableString = new SpannableString(title);
                premiumSpannableString.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);

                premiumView.getTitleView().setWrappedTextCentered(premiumSpannableString, Dimens.WRAP_WIDTH, true);
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
                premiumView.setExtraTopMargin(item.extraTopMargin);
                // Binding hides the title view, so the row keeps only its top spacing, which bind
                // sets to the toolbar height.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        class InstructionReportHolder extends BaseHolder {
            DrugFormItem item;
            ReportAddingView reportView;

            InstructionReportHolder(ReportAddingView view) {
                super(view);
                reportView = view;

                // The plain title is coloured and hidden once here; bindItem may change its text
                // but not its visibility.
                reportView.getTitleView().setTextColor(ThemeResolver.getHighlightColor());
                reportView.getTitleView().setVisibility(View.GONE);

                // The registry search button stays hidden; its click would open a search page with
                // the drug's Russian name URI-encoded into the query.
                reportView.getGrlsButton().setVisibility(View.GONE);
                reportView.getGrlsButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String grlsSearchUrl = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR=" + Uri.encode(drug.nameRu) + "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";
                        callback.onUrlOpened(grlsSearchUrl);
                    }
                });

                // One tap may send both requests: a PDF request when the instruction has no pdf
                // and an instruction request when it does not exist. Each is logged and handed to
                // the background sync by instruction_key, and the row is rebound so its texts and
                // button follow the sync's reported sets.
                reportView.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInstructionState.instruction.pdf == null) {
                            AnalyticsLogger2.reportAddingPdfInstructions(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                            App.instanceRef.get().backgroundSync.reportPdfAdding(drugForm.instruction_key);
                        }
                        if (!mInstructionState.instruction.exists) {
                            AnalyticsLogger2.reportAddingInstructions(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                            App.instanceRef.get().backgroundSync.reportInstructionAdding(drugForm.instruction_key);
                        }
                        adapter.notifyItemChanged(getAdapterPosition());
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // All report views are hidden first because the holder is recycled; at most one
                // branch below shows them again.
                reportView.getReportTitleView().setVisibility(View.GONE);
                reportView.getReportSubtitleView().setVisibility(View.GONE);
                reportView.getReportAddingInstructionButton().setVisibility(View.GONE);

                if (mInstructionState == null || mInstructionState.instruction == null) {
                    // Without an instruction only the plain title's text changes and the report
                    // views stay hidden.
                    reportView.getTitleView().setText(R.string.show_instruction_on_site);
                } else {
                    // For a missing instruction the title depends on whether its sha1 is already
                    // in reportedInstructions and, if not, on whether a PDF exists; the button
                    // shows only while the sha1 is unreported.
                    if (!mInstructionState.instruction.exists) {
                        if (App.instanceRef.get().backgroundSync.reportedInstructions.contains(mInstructionState.instruction.sha1)) {
                            reportView.getReportTitleView().setText("Ожидание инструкции");
                            reportView.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            if (mInstructionState.instruction.pdf != null) {
                                reportView.getReportTitleView().setText("Инструкция с разбивкой по разделам ожидает добавления");
                            } else {
                                reportView.getReportTitleView().setText("Инструкция ожидает добавления");
                            }
                            reportView.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }
                        reportView.getReportSubtitleView().setVisibility(View.VISIBLE);
                        reportView.getReportTitleView().setVisibility(View.VISIBLE);
                        reportView.getReportAddingInstructionButton().setText("Хочу раньше");
                        reportView.getReportAddingInstructionButton().setVisibility((App.instanceRef.get().backgroundSync.reportedInstructions.contains(mInstructionState.instruction.sha1)) ? View.GONE : View.VISIBLE);
                    } else if (mInstructionState.instruction.pdf == null && pdfLoader != null && pdfLoader.state.state == PdfState.LOADED && pdfLoader.displayedPdfs.size() == 0) {
                        reportView.getReportSubtitleView().setVisibility(View.VISIBLE);
                        reportView.getReportTitleView().setVisibility(View.VISIBLE);
                        if (App.instanceRef.get().backgroundSync.reportedPdfs.contains(mInstructionState.instruction.sha1)) {
                            reportView.getReportTitleView().setText("Ожидание PDF инструкции");
                            reportView.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            reportView.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                            reportView.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }
                        reportView.getReportAddingInstructionButton().setText("Хочу PDF раньше");
                        reportView.getReportAddingInstructionButton().setVisibility((App.instanceRef.get().backgroundSync.reportedPdfs.contains(mInstructionState.instruction.sha1)) ? View.GONE : View.VISIBLE);
                    }
                }
            }
        }

        class ToggleHolder extends BaseHolder {
            DrugFormItem item;
            ru.telrira.drugs.view.ExpandableHeaderView rowView;

            ToggleHolder(ru.telrira.drugs.view.ExpandableHeaderView view) {
                super(view);
                rowView = view;
                // A tap flips item.expanded only while rowView reports isExpanded(), then rebinds
                // the row after 100 ms when it is now expanded or 200 ms when collapsed; the
                // rebind applies the flag through setContentVisible. getAdapterPosition is read
                // when the delayed task runs, so it follows any moves made in between.
                rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item != null) {
                            if (rowView.isExpanded()) {
                                item.expanded = !item.expanded;
                                rowView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyItemChanged(getAdapterPosition());
                                    }
                                }, item.expanded ? 100 : 200);
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;
                // Condensed for every type except 1, 2, 3, 28, 29, TYPE_HISTORY_INFO and
                // TYPE_MANUFACTURER: a TYPE_DOSAGE row (15) is condensed, a TYPE_MANUFACTURER row
                // (33) is not.
                boolean condensed = (item.type != 1 && item.type != 2 && item.type != 28 && item.type != 29 && item.type != 3 && item.type != TYPE_HISTORY_INFO && item.type != TYPE_MANUFACTURER);
                // The value button is shown for chapter types 6 to 24 and TYPE_CHANGING_DRUG_NAME:
                // type 15 gets it, type 34 does not.
                boolean showValueButton = (item.type >= TYPE_PHARMACEUTICAL_FORM && item.type <= TYPE_CONDITIONS_OF_LEAVE) || item.type == TYPE_CHANGING_DRUG_NAME;

                rowView.setData(condensed, item.text, item.value, showValueButton, item.showBorder, false);

                // Content visibility follows item.expanded, which addItem sets true for headerless
                // rows and false for chapters.
                rowView.setContentVisible(item.expanded);
            }
        }

        class FooterHolder extends BaseHolder {
            DrugFormItem item;
            SpacedDividerView dividerView;

            FooterHolder(SpacedDividerView view) {
                super(view);
                dividerView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

            }
        }

        class FileHolder extends BaseHolder {
            DrugFormItem item;
            PdfRowView fileView;

            FileHolder(PdfRowView view) {
                super(view);

                fileView = view;
                fileView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a registration row toggles the download rows for its files;
                        // nothing happens when the row has no pdfData.
                        int pos = getAdapterPosition();
                        if (item.pdfData != null) {
                            boolean alreadyExpanded = false;
                            for (DrugFormItem item1 : adapter.items) {
                                // Matching uses == on the registration number, which holds because
                                // createFileItem stores this same String object from pdfData.
                                if (item1.type == TYPE_FILE_DOWNLOAD && item1.regNumber == item.pdfData.registration_number) {
                                    alreadyExpanded = true;
                                    break;
                                }
                            }
                            // Collapse removes every matching download row and sends one range
                            // notice from the first; the insert branch puts the rows right after
                            // the registration row, so they are adjacent. A registration row at 10
                            // with three files removes rows 11 to 13 as the range (11, 3).
                            if (alreadyExpanded) {
                                int firstPos = -1;
                                int count = 0;
                                Iterator<DrugFormItem> iterator = adapter.items.iterator();
                                while (iterator.hasNext()) {
                                    DrugFormItem item = iterator.next();
                                    if (item.type == TYPE_FILE_DOWNLOAD && item.regNumber == FileHolder.this.item.pdfData.registration_number) {
                                        if (firstPos == -1) {
                                            firstPos = adapter.items.indexOf(item);
                                        }
                                        count++;
                                        iterator.remove();
                                    }
                                }
                                adapter.notifyItemRangeRemoved(firstPos, count);
                            } else {
                                // Names in files keep their listed order and names with no
                                // files_data entry are skipped. A blank title defaults to the file
                                // name, and fileName is written into the shared FileData so
                                // downloads and refreshFileItem can match it; pos advances with
                                // each insert so each file lands after the previous one.
                                for (String entry : item.pdfData.files) {
                                    if (item.pdfData.files_data.containsKey(entry)) {
                                        if (TextUtils.isEmpty(item.pdfData.files_data.get(entry).title)) {
                                            item.pdfData.files_data.get(entry).title = entry;
                                        }
                                        FileData fileData = item.pdfData.files_data.get(entry);
                                        fileData.fileName = entry;
                                        DrugFormItem fileItem = createFileItem(item.pdfData.registration_number, fileData, item.pdfData.files_data.get(entry).title);
                                        pos++;
                                        adapter.items.add(pos, fileItem);
                                        adapter.notifyItemRangeInserted(pos, 1);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // Only the label is shown; download flags and progress are fixed off for
                // registration rows.
                fileView.setData(item.text, false, false, 0, false);
            }
        }

        class DownloadHolder extends BaseHolder {
            DrugFormItem item;
            PdfRowView downloadView;

            DownloadHolder(PdfRowView view) {
                super(view);

                downloadView = view;
                downloadView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Local files open from the app's external "files" directory, by fileName
                        // for file rows and by md5 plus ".pdf" for PDF rows. Otherwise a tap
                        // cancels a running download or starts a new one. Nothing happens while
                        // callback is null.
                        if (callback != null) {
                            if (item.type == TYPE_FILE_DOWNLOAD) {
                                if (item.fileData.isLocalFileExists) {
                                    File file = new File(getContext().getExternalFilesDir("files"), item.fileData.fileName);
                                    openFile(file);
                                } else {
                                    if (item.fileData.isDownloading) {
                                        App.instanceRef.get().backgroundSync.cancelFileDownload(item.fileData);
                                    } else {
                                        App.instanceRef.get().backgroundSync.downloadFile(item.fileData);
                                    }
                                }
                            } else {
                                if (item.pdf.isLocalFileExists) {
                                    File file = new File(getContext().getExternalFilesDir("files"), item.pdf.md5 + ".pdf");
                                    openFile(file);
                                } else {
                                    if (item.pdf.isDownloading) {
                                        App.instanceRef.get().backgroundSync.cancelPdfDownload(item.pdf);
                                    } else {
                                        App.instanceRef.get().backgroundSync.downloadPdf(item.pdf);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // Binding swaps in the background sync's current object for the same file name or
                // md5, when it has one, so flags and progress show the latest download; the item
                // keeps that object for later taps.
                if (item.type == TYPE_FILE_DOWNLOAD) {
                    if (App.instanceRef.get().backgroundSync.fileDataByName.containsKey(item.fileData.fileName)) {
                        item.fileData = App.instanceRef.get().backgroundSync.fileDataByName.get(item.fileData.fileName);
                    }
                    downloadView.setData(item.text, item.fileData.isLocalFileExists, item.fileData.isDownloading, item.fileData.progress, item.isLast);
                } else {
                    if (App.instanceRef.get().backgroundSync.pdfFiles.containsKey(item.pdf.md5)) {
                        item.pdf = App.instanceRef.get().backgroundSync.pdfFiles.get(item.pdf.md5);
                    }
                    downloadView.setData(item.text, item.pdf.isLocalFileExists, item.pdf.isDownloading, item.pdf.progress, item.isLast);
                }
            }
        }


        class AddInstructionHolder extends BaseHolder {
            DrugFormItem item;
            PdfWaitingView reportView;

            AddInstructionHolder(PdfWaitingView view) {
                super(view);

                reportView = view;
                reportView.getPdfWaitingButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = 0;
                        for (DrugFormItem item : adapter.items) {
                            if (item.type == TYPE_REPORT_ADDING_INSTRUCTION) {
                                break;
                            }
                            pos++;
                        }
                        // Scrolls the first report row to 160 dp below the list top.
                        layoutManager.scrollToPositionWithOffset(pos, Dimens.dp(160));
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // The button text is the request or waiting text that buildPdfItems chose from
                // reportedPdfs.
                reportView.getPdfWaitingButton().setText(item.text);
            }
        }

        class RetryHolder extends BaseHolder {
            DrugFormItem item;
            LoadErrorView errorView;

            RetryHolder(LoadErrorView view) {
                super(view);

                errorView = view;
                errorView.getContentView().setTextColor(ThemeResolver.getHighlightColor());
                // A PDF retry collects the registration numbers of drugForm.formData into a set,
                // so repeated numbers are loaded once, clears the old loader's listener and starts
                // a new loader. An instruction retry starts a new InstructionLoader with a fresh
                // state carrying the form's key and drug id.
                errorView.getRetryButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.loading) {
                            if (pdfLoader != null) {
                                pdfLoader.setListener(null);
                            }
                            HashSet<String> regNumbers = new HashSet<>();
                            for (FormData formData : drugForm.formData) {
                                regNumbers.add(formData.reg_number);
                            }
                            pdfLoader = new PdfLoader();
                            pdfLoader.setListener(pdfListener);
                            pdfLoader.load(getContext(), regNumbers);
                        } else {
                            if (instructionLoader != null) {
                                instructionLoader.setCallback(null);
                            }
                            InstructionState loadingState = new InstructionState();
                            loadingState.instruction_key = drugForm.instruction_key;
                            loadingState.drug_str_id = drugForm.drug_str_id;
                            instructionLoader = new InstructionLoader();
                            instructionLoader.load(loadingState, instructionListener);
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // For the PDF placeholder, LOADING shows loading or network-wait text depending on
                // the network, with the retry button INVISIBLE so it keeps its space; any other
                // loader state shows the failure text with the button.
                if (item.loading) {
                    if (pdfLoader.state.state == PdfState.LOADING) {
                        if (App.instanceRef.get().backgroundSync.isNetworkAvailable()) {
                            errorView.getContentView().setText("Загрузка информации о PDF…");
                        } else {
                            errorView.getContentView().setText(R.string.waiting_for_network);
                        }
                        errorView.getRetryButton().setVisibility(View.INVISIBLE);
                    } else {
                        errorView.getContentView().setText("Ошибка загрузки информации о PDF");
                        errorView.getRetryButton().setVisibility(View.VISIBLE);
                    }
                } else if (mInstructionState.state == 1) {
                    if (App.instanceRef.get().backgroundSync.isNetworkAvailable()) {
                        errorView.getContentView().setText(R.string.loading_instruction);
                    } else {
                        errorView.getContentView().setText(R.string.waiting_for_network);
                    }
                    errorView.getRetryButton().setVisibility(View.INVISIBLE);
                } else {
                    errorView.getContentView().setText(R.string.failed_to_load_instruction);
                    errorView.getRetryButton().setVisibility(View.VISIBLE);
                }
            }
        }

        class HeaderHolder extends BaseHolder {
            InstructionsTitleView titleView;

            HeaderHolder(InstructionsTitleView view) {
                super(view);
                titleView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                titleView.getTitleView().setTextSize(item.titleSize);

                if (item.bold) {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    titleView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }

                // Emphasized headers use the divider-line colour and the rest the highlight
                // colour; the text is set last, after size, typeface and colour.
                if (item.emphasized) {
                    titleView.getTitleView().setTextColor(ThemeResolver.getDividerLineColor());
                    titleView.getTitleView().setTextSize(22);
                } else {
                    titleView.getTitleView().setTextColor(ThemeResolver.getHighlightColor());
                    titleView.getTitleView().setTextSize(24);
                }
                titleView.set(item.text);
            }
        }

        class LinkHolder extends BaseHolder {
            DrugFormItem item;
            SectionContentView linkView;

            LinkHolder(SectionContentView view) {
                super(view);

                linkView = view;
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                // The link HTML comes from value; the border follows showBorder.
                linkView.setContent(false, item.value, true, item.showBorder);
                if (this.item.action == ACTION_OPEN_SITE) {
                    linkView.getContentView().setTextColor(ThemeResolver.getAccentColor());
                }

                // Reference rows get the reference icon and all others clear it, since this holder
                // may have shown a reference row before.
                if (this.item.action == ACTION_SHOW_REFERENCE_INFO && item.action == ACTION_SHOW_REFERENCE_INFO) {
                    linkView.getContentView().setTextColor(ThemeResolver.getAccentColor());
                    linkView.setAdditionalIcon(referenceIcon);
                } else {
                    linkView.setAdditionalIcon(null);
                }

                // Molecule, FTG and ATC rows use the app text size plus one.
                if (this.item.action == ACTION_SHOW_MOLECULE || this.item.action == ACTION_SHOW_FTG_ITEM || this.item.action == ACTION_SHOW_ATC_ITEM) {
                    linkView.getContentView().setTextSize(AppSettings.getTextSize() + 1);
                }

                // A new listener replaces the previous one on every bind and dispatches by the
                // row's action; a molecule row with itemId 57 sends molecule_id=57 together with
                // drugForm.
                linkView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            if (LinkHolder.this.item.action == ACTION_SHOW_MOLECULE) {
                                callback.onFormLinkClicked(drugForm, "molecule_id=" + LinkHolder.this.item.itemId);
                            } else if (LinkHolder.this.item.action == ACTION_SHOW_FTG_ITEM) {
                                callback.onFormLinkClicked(drugForm, "ftg_id=" + LinkHolder.this.item.itemId);
                            } else if (LinkHolder.this.item.action == ACTION_SHOW_ATC_ITEM) {
                                callback.onFormLinkClicked(drugForm, "atc_id=" + LinkHolder.this.item.itemId);
                            } else if (LinkHolder.this.item.action == ACTION_SHOW_REFERENCE_INFO) {
                                callback.onReferenceInfoOpened();
                            } else if (LinkHolder.this.item.action == ACTION_OPEN_SITE) {
                                // The site opens only if some activity resolves the VIEW intent;
                                // otherwise the tap does nothing.
                                Uri viewInBrowserUri = Uri.parse(mInstructionState.instruction.brand_site);
                                Intent viewInBrowserIntent = new Intent(Intent.ACTION_VIEW, viewInBrowserUri);
                                if (viewInBrowserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                    getContext().startActivity(viewInBrowserIntent);
                                }
                            }
                        }
                    }
                });
            }
        }

        class SectionHolder extends BaseHolder {
            DrugFormItem item;
            ExpandableHeaderView sectionView;

            SectionHolder(ExpandableHeaderView view) {
                super(view);

                sectionView = view;

                // The flag is flipped first because the builders return nothing while it is false.
                // Collapsing removes the header's group; the instruction header also removes
                // TYPE_FILE rows, the download rows opened under registration rows. Expanding
                // inserts the built rows right after the header. The header item's expanded flag
                // and the view's content state are then updated at once, without a rebind.
                sectionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.type == TYPE_SECTION) {
                            instructionExpanded = !instructionExpanded;
                            if (!instructionExpanded) {
                                removeItemsOfType(TYPE_SECTION);
                                removeItemsOfType(TYPE_FILE);
                            } else {
                                int idx = getAdapterPosition();
                                // Passing true puts the PDF rows ahead of the chapters.
                                ArrayList<DrugFormItem> items = buildInstructionItems(true);
                                adapter.items.addAll(idx + 1, items);
                                adapter.notifyItemRangeInserted(idx + 1, items.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = instructionExpanded;

                            sectionView.setContentVisible(instructionExpanded);
                        } else if (item.type == TYPE_HISTORY) {
                            formDataExpanded = !formDataExpanded;
                            if (!formDataExpanded) {
                                removeItemsOfType(TYPE_HISTORY);
                            } else {
                                int idx = getAdapterPosition();
                                ArrayList<DrugFormItem> items = buildFormDataItems();
                                adapter.items.addAll(idx + 1, items);
                                adapter.notifyItemRangeInserted(idx + 1, items.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = formDataExpanded;

                            sectionView.setContentVisible(formDataExpanded);
                        } else if (item.type == TYPE_PRODUCERS) {
                            manufacturersExpanded = !manufacturersExpanded;
                            if (!manufacturersExpanded) {
                                removeItemsOfType(TYPE_PRODUCERS);
                            } else {
                                int idx = getAdapterPosition();
                                ArrayList<DrugFormItem> items = buildManufacturerItems();
                                adapter.items.addAll(idx + 1, items);
                                adapter.notifyItemRangeInserted(idx + 1, items.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = manufacturersExpanded;

                            sectionView.setContentVisible(manufacturersExpanded);
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                sectionView.setText(item.text, false);

                // Binding reads the view-wide flags, not item.expanded, so a recycled header shows
                // the current state.
                if (item.type == TYPE_SECTION) {
                    sectionView.setContentVisible(instructionExpanded);
                } else if (item.type == TYPE_HISTORY) {
                    sectionView.setContentVisible(formDataExpanded);
                } else if (item.type == TYPE_PRODUCERS) {
                    sectionView.setContentVisible(manufacturersExpanded);
                }
            }
        }

        class AnalogHolder extends BaseHolder {
            DrugFormItem item;
            IconTitleView titleView;

            AnalogHolder(IconTitleView view) {
                super(view);

                titleView = view;
                titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onDrugSelected(item.drug);
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormItem item) {
                this.item = item;

                String price = "";
                String nameRu;
                if (item.drug != null) {
                    nameRu = item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                    nameRu = "";
                }

                // A price is shown only for an active analog with a positive bound. With priceFrom
                // 0 and priceTo 350 both become 350 before formatting, followed by the rouble
                // suffix; the copy is written into the Drug object itself.
                if (this.item.drug != null && (this.item.drug.priceFrom.intValue() > 0 || this.item.drug.priceTo.intValue() > 0)) {
                    if (this.item.drug.is_active) {
                        // a single known price is shown as both bounds
                        if (this.item.drug.priceFrom.intValue() == 0) {
                            this.item.drug.priceFrom = this.item.drug.priceTo;
                        }
                        if (this.item.drug.priceTo.intValue() == 0) {
                            this.item.drug.priceTo = this.item.drug.priceFrom;
                        }
                        price = TextFormatUtils.formatPriceRange(this.item.drug) + " руб.";
                    }
                }

                // The reference mark is passed only when the analog has a Drug flagged
                // is_reference.
                titleView.setData(this.item.text, nameRu, this.item.value, price, this.item.drug != null && this.item.drug.is_reference, item.isLast);
            }
        }
    }

    /**
     * Builds the rows placed below the instruction header. PDF rows come first when pdf is true,
     * or when the PDF list loaded with nothing to display; buildPdfItems itself returns nothing
     * while collapsed. Chapter rows follow only while expanded and an instruction is present;
     * without one, state 1 or 3 adds a retry row. onInstructionStateChanged passes false, so a
     * loaded list with two displayed PDFs does not get a second copy of its PDF rows there.
     */
    private ArrayList<DrugFormItem> buildInstructionItems(boolean pdf) {
        ArrayList<DrugFormItem> list = new ArrayList<>();

        boolean needPdf = false;
        if (pdfLoader != null && pdfLoader.state.state == PdfState.LOADED) {
            if (pdfLoader.displayedPdfs.size() == 0) {
                needPdf = true;
            }
        }

        if (pdf || needPdf) {
            ArrayList<DrugFormItem> items = buildPdfItems();
            list.addAll(items);
        }

        // The key's "instruction added" notification is dismissed on every build, including builds
        // made while the section is collapsed.
        InstructionCache.getInstance(getContext()).dismiss(drugForm.instruction_key);
        if (instructionExpanded) {

            if (mInstructionState.instruction != null) {
                Log.d("DrugsList1", "mInstructionState.instruction != null");

                // The open event is logged once per view instance; bind does not reset
                // instructionRequested.
                if (!instructionRequested) {
                    AnalyticsLogger.logInstructionOpen(drug.nameRu, drugForm.composition_name_ru, mInstructionState.instruction.sha1, mInstructionState.instruction.source);
                    instructionRequested = true;
                }

                // For an existing instruction the removal report goes to the sync on each build,
                // then one row per chapter in a fixed order; addItem drops chapters with empty
                // text.
                if (mInstructionState.instruction.exists) {
                    App.instanceRef.get().backgroundSync.reportInstructionRemoval(drugForm.instruction_key);
                    addItem(list, TYPE_SECTION, TYPE_CHANGING_DRUG_NAME, "Изменения в названии препарата", mInstructionState.instruction.changing_drug_name);
                    addItem(list, TYPE_SECTION, TYPE_PHARMACEUTICAL_FORM, "Лекарственная форма", mInstructionState.instruction.pharmaceutical_form);
                    addItem(list, TYPE_SECTION, TYPE_COMPOSITION, "Состав", mInstructionState.instruction.what_contains);
                    addItem(list, TYPE_SECTION, TYPE_DESCRIPTION, "Описание", mInstructionState.instruction.description);
                    addItem(list, TYPE_SECTION, TYPE_PHARMACODYNAMICS, "Фармакодинамика", mInstructionState.instruction.pharmacodynamics);
                    addItem(list, TYPE_SECTION, TYPE_PHARMACOKINETICS, "Фармакокинетика", mInstructionState.instruction.pharmacokinetics);
                    addItem(list, TYPE_SECTION, TYPE_INDICATIONS, "Показания к применению", mInstructionState.instruction.indications_for_use);
                    addItem(list, TYPE_SECTION, TYPE_CONTRAINDICATIONS, "Противопоказания", mInstructionState.instruction.contraindications);
                    addItem(list, TYPE_SECTION, TYPE_PRECAUTIONS, "С осторожностью", mInstructionState.instruction.precautions);
                    addItem(list, TYPE_SECTION, TYPE_PREGNANCY, "Применение при беременности и в период грудного вскармливания", mInstructionState.instruction.use_in_pregnancy_and_lactation);
                    addItem(list, TYPE_SECTION, TYPE_DOSAGE, "Способ применения и дозы", mInstructionState.instruction.dosage_and_administration);
                    addItem(list, TYPE_SECTION, TYPE_ADVERSE_EFFECTS, "Побочное действие", mInstructionState.instruction.adverse_effects);
                    addItem(list, TYPE_SECTION, TYPE_OVERDOSAGE, "Передозировка", mInstructionState.instruction.overdosage);
                    addItem(list, TYPE_SECTION, TYPE_INTERACTIONS, "Взаимодействие с другими лекарственными средствами", mInstructionState.instruction.interactions_with_other_medicines);
                    addItem(list, TYPE_SECTION, TYPE_SPECIAL_WARNINGS, "Особые указания", mInstructionState.instruction.special_warnings);
                    addItem(list, TYPE_SECTION, TYPE_DRIVING_EFFECTS, "Влияние на способность управлять транспортными средствами, механизмами", mInstructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);
                    addItem(list, TYPE_SECTION, TYPE_PRESENTATION, "Форма выпуска", mInstructionState.instruction.presentation);
                    addItem(list, TYPE_SECTION, TYPE_SHELF_LIFE, "Срок годности", mInstructionState.instruction.shelf_life);
                    addItem(list, TYPE_SECTION, TYPE_STORAGE_CONDITIONS, "Условия хранения", mInstructionState.instruction.storage_conditions);
                    addItem(list, TYPE_SECTION, TYPE_CONDITIONS_OF_LEAVE, "Условия отпуска из аптек", mInstructionState.instruction.conditions_of_leave_from_pharmacies);
                    // A brand site adds a header of size 20 and a borderless link row with
                    // ACTION_OPEN_SITE, both in the section's group.
                    if (!TextUtils.isEmpty(mInstructionState.instruction.brand_site)) {
                        DrugFormItem item1 = new DrugFormItem();
                        item1.type = TYPE_HEADER;
                        item1.group = TYPE_SECTION;
                        item1.text = "Ссылка на продуктовую страницу";
                        item1.titleSize = 20;
                        list.add(item1);

                        DrugFormItem instructionLink = new DrugFormItem();
                        instructionLink.type = TYPE_LINK;
                        instructionLink.value = mInstructionState.instruction.brand_site;
                        instructionLink.showBorder = false;
                        instructionLink.action = ACTION_OPEN_SITE;
                        instructionLink.group = TYPE_SECTION;
                        list.add(instructionLink);
                    }
                }
            } else {
                Log.d("InstructionsLoader", "state = " + mInstructionState.state);
                // Only states 1 and 3 add the retry row; other states leave nothing below the PDF
                // rows.
                if (mInstructionState.state == 1 || mInstructionState.state == 3) {
                    DrugFormItem item = new DrugFormItem();
                    item.group = TYPE_SECTION;
                    item.type = TYPE_RETRY;
                    item.form = drugForm;
                    item.loading = false;
                    list.add(item);
                }
            }
        }

        return list;
    }

    private void addItem(ArrayList<DrugFormItem> list, int group, int type, String header, String text) {
        // Empty or null text adds nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        DrugFormItem item = new DrugFormItem();
        item.group = group;
        item.type = type;
        item.text = header;
        item.value = text;
        // expanded is true exactly when header is empty, so headerless rows such as production and
        // manufacturer entries open showing their content while chapters start collapsed.
        item.expanded = TextUtils.isEmpty(header);
        list.add(item);
    }

    private ArrayList<DrugFormItem> buildFormDataItems() {
        ArrayList<DrugFormItem> list = new ArrayList<>();

        // One headerless row per FormData with its HTML from toHtml; empty while collapsed or when
        // formData is null.
        if (formDataExpanded) {
            if (drugForm.formData != null) {
                for (FormData formData : drugForm.formData) {
                    addItem(list, TYPE_HISTORY, TYPE_HISTORY_INFO, "", formData.toHtml());
                }
            }
        }

        return list;
    }

    private ArrayList<DrugFormItem> buildManufacturerItems() {
        ArrayList<DrugFormItem> list = new ArrayList<>();

        // One headerless row per manufacturer string; empty strings are dropped by addItem.
        if (manufacturersExpanded) {
            if (drugForm.fsManufacturersArray != null) {
                for (String producer : drugForm.fsManufacturersArray) {
                    addItem(list, TYPE_PRODUCERS, TYPE_MANUFACTURER, "", producer);
                }
            }
        }

        return list;
    }

    private ArrayList<DrugFormItem> getOldPdfItems() {
        ArrayList<DrugFormItem> list = new ArrayList<>();

        if (mInstructionState.instruction == null || pdfLoader == null || pdfLoader.state.state != PdfState.LOADED) {
            Log.d("DrugsList1", "getOldPdfItems cancel1");
            return list;
        }

        if (pdfLoader.displayedPdfs.size() > 0) {
            Log.d("DrugsList1", "getOldPdfItems cancel2");
            return list;
        }

        if (mInstructionState.instruction.pdf != null) {
            App.instanceRef.get().backgroundSync.reportPdfRemoval(drugForm.instruction_key);
        }

        boolean showPdf = true;
        if (mInstructionState.instruction.local_pdf != null) {
            Log.d("pdf_file", "getOldPdfItems local pdf exists");
            list.add(createPdfItem(mInstructionState.instruction.local_pdf, "Оригинал инструкции в формате PDF - "));
            showPdf = (mInstructionState.instruction.pdf == null || !mInstructionState.instruction.local_pdf.md5.equals(mInstructionState.instruction.pdf.md5));
        }

        if (showPdf && mInstructionState.instruction.pdf != null) {
            Log.d("pdf_file", "getOldPdfItems pdf exists");
            list.add(createPdfItem(mInstructionState.instruction.pdf, (mInstructionState.instruction.local_pdf != null) ? "Обновление инструкции в формате PDF - " : "Оригинал инструкции в формате PDF - "));
        } else {
            Log.d("pdf_file", "getOldPdfItems pdf not exists " + showPdf + " " + (mInstructionState.instruction.pdf != null));
        }

        return list;
    }

    /**
     * Empty while collapsed. When the loaded list has displayed PDFs, each gets a TYPE_FILE row
     * showing registration number, holder and dosage on three lines; while loading or failed a
     * single placeholder stands in. Only when neither applied (allItemsAdded false) are the
     * instruction's own rows added: the local PDF, then the remote PDF unless it has the same md5,
     * then a status row when the instruction exists without a PDF.
     */
    private ArrayList<DrugFormItem> buildPdfItems() {
        ArrayList<DrugFormItem> pdfItems = new ArrayList<>();

        if (instructionExpanded) {
            boolean allItemsAdded = false;
            boolean showPdf = true;
            if (pdfLoader.state.state == PdfState.LOADED) {
                if (pdfLoader.displayedPdfs.size() > 0) {
                    for (PdfData pdfData : pdfLoader.displayedPdfs) {
                        DrugFormItem item = new DrugFormItem();
                        item.group = TYPE_SECTION;
                        item.type = TYPE_FILE;
                        item.text = pdfData.registration_number + "<br>" + pdfData.holder_str + "<br>" + pdfData.dosage;
                        item.pdfData = pdfData;
                        pdfItems.add(item);
                    }
                    allItemsAdded = true;
                }
            } else if (pdfLoader.state.state == PdfState.LOADING || pdfLoader.state.state == PdfState.FAILED_TO_LOAD) {
                DrugFormItem item = new DrugFormItem();
                item.group = TYPE_SECTION;
                item.type = TYPE_PDF_PLACEHOLDER;
                item.loading = true;
                pdfItems.add(item);
                allItemsAdded = true;
            }

            if (mInstructionState.instruction != null) {
                if (mInstructionState.instruction.pdf != null) {
                    // The removal report is sent on each build when the instruction has a PDF,
                    // even when registry rows take the place of the instruction's own.
                    App.instanceRef.get().backgroundSync.reportPdfRemoval(drugForm.instruction_key);
                }

                if (mInstructionState.instruction.local_pdf != null && !allItemsAdded) {
                    pdfItems.add(createPdfItem(mInstructionState.instruction.local_pdf, "Оригинал инструкции в формате PDF - "));
                    // Local and remote both with md5 X give only the local row; with no local PDF
                    // the remote row gets the original label, and with a local PDF of another md5
                    // both rows appear, the remote one with the update label.
                    if (mInstructionState.instruction.pdf != null && mInstructionState.instruction.local_pdf.md5.equals(mInstructionState.instruction.pdf.md5)) {
                        showPdf = false;
                    }
                }

                if (showPdf && mInstructionState.instruction.pdf != null && !allItemsAdded) {
                    pdfItems.add(createPdfItem(mInstructionState.instruction.pdf, (mInstructionState.instruction.local_pdf != null) ? "Обновление инструкции в формате PDF - " : "Оригинал инструкции в формате PDF - "));
                } else {
                    Log.d("pdf_file", "pdf not exists");
                }

                if (mInstructionState.instruction.exists && mInstructionState.instruction.pdf == null && !allItemsAdded) {
                    DrugFormItem item = new DrugFormItem();
                    item.group = TYPE_SECTION;
                    item.type = TYPE_STATUS;
                    item.isLast = false;
                    // The status text depends on whether the sha1 is already in reportedPdfs;
                    // AddInstructionHolder puts it on its button.
                    if (App.instanceRef.get().backgroundSync.reportedPdfs.contains(mInstructionState.instruction.sha1)) {
                        item.text = "Ожидание PDF";
                    } else {
                        item.text = "Запросить PDF";
                    }
                    pdfItems.add(item);
                }
            }
        }

        return pdfItems;
    }

    /**
     * Matches rows by group, not by type. The first match's index is read before anything is
     * removed, so it is that row's original index, and one range notice covers all removed rows,
     * which suits adjacent rows: group rows at 12 to 15 give the range (12, 4).
     */
    private void removeItemsOfType(int group) {
        int firstPos = -1;
        int count = 0;

        Iterator<DrugFormItem> iterator = adapter.items.iterator();
        while (iterator.hasNext()) {
            DrugFormItem item = iterator.next();
            if (item.group == group) {
                if (firstPos == -1) {
                    firstPos = adapter.items.indexOf(item);
                }
                count++;
                iterator.remove();
            }
        }
        adapter.notifyItemRangeRemoved(firstPos, count);
    }

    public void bind(Drug drug, DrugForm drugForm) {
        // Loaders start before the list is built, each with its own request state. The whole list
        // is then rebuilt and refreshed with notifyDataSetChanged at the end, so no row from an
        // earlier bind survives.
        setupAdView();
        this.drug = drug;
        this.drugForm = drugForm;

        // Registration numbers go into a set, so a number shared by several FormData entries is
        // requested once.
        HashSet<String> regNumbers = new HashSet<>();

        for (FormData formData : this.drugForm.formData) {
            regNumbers.add(formData.reg_number);
        }

        pdfLoader.setListener(pdfListener);
        pdfLoader.load(getContext(), regNumbers);

        // The loader gets a fresh state object; mInstructionState only changes through
        // onInstructionStateChanged, apart from the key and drug id copied below.
        InstructionState loadingState = new InstructionState();
        loadingState.drug_str_id = drugForm.drug_str_id;
        loadingState.instruction_key = drugForm.instruction_key;

        instructionLoader = new InstructionLoader();
        instructionLoader.load(loadingState, instructionListener);

        mInstructionState.drug_str_id = drugForm.drug_str_id;
        mInstructionState.instruction_key = drugForm.instruction_key;

        adapter.items = new ArrayList<>();

        // The first row is the premium row, whose top spacing equals the toolbar height so the
        // content starts below the toolbar.
        int extraTopMargin = Dimens.toolbarHeight;
        DrugFormItem titleItem0 = new DrugFormItem();
        titleItem0.type = TYPE_PREMIUM;
        titleItem0.extraTopMargin = extraTopMargin;
        adapter.items.add(titleItem0);

        DrugFormItem titleItem1 = new DrugFormItem();
        titleItem1.type = TYPE_TITLE;
        titleItem1.text = drug.nameRu;
        titleItem1.titleSize = 30;
        titleItem1.bold = true;

        adapter.items.add(titleItem1);

        if (!TextUtils.isEmpty(drug.nameEn)) {
            DrugFormItem titleItem2 = new DrugFormItem();
            titleItem2.type = TYPE_TEXT;
            titleItem2.text = "<b>" + drug.nameEn + "</b>";
            adapter.items.add(titleItem2);
        }

        // Premium users get no ad row; others get one of two ad row types depending on whether an
        // ad profile exists.
        if (!SubscriptionManager.getInstance().hasPremium()) {
            if (AdManager.getInstance().getAdProfile() != null) {
                DrugFormItem adPlaceholder = new DrugFormItem();
                adPlaceholder.type = TYPE_FIRESTORE_AD;
                adapter.items.add(adPlaceholder);
            } else {
                DrugFormItem adPlaceholder = new DrugFormItem();
                adPlaceholder.type = TYPE_AD;
                adapter.items.add(adPlaceholder);
            }
        }

        DrugFormItem titleItem3 = new DrugFormItem();
        titleItem3.type = TYPE_TITLE;
        titleItem3.text = drugForm.composition_name_ru;
        titleItem3.titleSize = 22;
        titleItem3.showBorder = false;
        titleItem3.bold = true;

        adapter.items.add(titleItem3);

        // Withdrawn forms get the not-active marker row below the composition title.
        if (!drugForm.is_active) {
            DrugFormItem titleItem4 = new DrugFormItem();
            titleItem4.type = TYPE_NOT_ACTIVE_TITLE;
            adapter.items.add(titleItem4);
        }

        // The reference label is a link row with ACTION_SHOW_REFERENCE_INFO. Tapping it calls
        // onReferenceInfoOpened, and LinkHolder shows it in the accent colour with the reference icon.
        if (drugForm.is_reference) {
            DrugFormItem moleculesItem = new DrugFormItem();
            moleculesItem.type = TYPE_LINK;
            moleculesItem.value = "Референтный";
            moleculesItem.itemId = 1;
            moleculesItem.showBorder = false;
            moleculesItem.action = ACTION_SHOW_REFERENCE_INFO;
            adapter.items.add(moleculesItem);
        }

        // Active substances: a header, then one link row per non-null molecule.
        if (drugForm.molecules != null && drugForm.molecules.size() > 0) {
            DrugFormItem titleItem = new DrugFormItem();
            titleItem.type = TYPE_HEADER;
            titleItem.text = "Активное вещество";
            titleItem.titleSize = 22;
            adapter.items.add(titleItem);

            ArrayList<Molecule> molecules = drugForm.molecules;

            for (Molecule molecule : molecules) {
                if (molecule == null) {
                    continue;
                }
                // Molecule 12 with names A and B gives <a
                // href="molecule_id=12">A<br><small>B</small></a>; without an English name the
                // small line is left out.
                String value = "<a href=\"molecule_id=" + molecule.molecule_id + "\">" + molecule.molecule_ru;
                if (!TextUtils.isEmpty(molecule.molecule_en)) {
                    value += "<br><small>" + molecule.molecule_en + "</small>";
                }
                value += "</a>";

                DrugFormItem moleculesItem = new DrugFormItem();
                moleculesItem.type = TYPE_LINK;
                moleculesItem.value = value;
                moleculesItem.itemId = molecule.molecule_id;
                moleculesItem.showBorder = false;
                moleculesItem.action = ACTION_SHOW_MOLECULE;
                adapter.items.add(moleculesItem);
            }
        }

        // The ATC block is gated on atc_info, but its rows come from drugForm.atc, one per
        // non-null entry.
        if (!TextUtils.isEmpty(drugForm.atc_info)) {
            DrugFormItem titleItem = new DrugFormItem();
            titleItem.type = TYPE_HEADER;
            titleItem.text = "АТХ";
            titleItem.titleSize = 22;
            adapter.items.add(titleItem);

            ArrayList<RefBookItem> molecules = drugForm.atc;

            for (RefBookItem molecule : molecules) {
                if (molecule == null) {
                    continue;
                }
                String value;
                // Text is the code and Russian name with the English name in small type, or the
                // code and English name when the Russian one is empty; itemId takes _id, not the
                // displayed id.
                if (!TextUtils.isEmpty(molecule.ru)) {
                    value = molecule.id + " " + molecule.ru + " <small>(" + molecule.en + ")</small>";
                } else {
                    value = molecule.id + " " + molecule.en;
                }

                DrugFormItem moleculesItem = new DrugFormItem();
                // The alternative layout shows plain text rows, which have no click handler,
                // instead of link rows.
                if (AppSettings.isAltLayout()) {
                    moleculesItem.type = TYPE_TEXT;
                    moleculesItem.text = value;
                    moleculesItem.highlighted = false;
                } else {
                    moleculesItem.type = TYPE_LINK;
                    moleculesItem.value = value;
                }
                moleculesItem.itemId = molecule._id;
                moleculesItem.showBorder = false;
                moleculesItem.action = ACTION_SHOW_ATC_ITEM;
                adapter.items.add(moleculesItem);
            }
        }

        // FTG block: same pattern, with each link wrapping the Russian name and an optional small
        // English line.
        if (!TextUtils.isEmpty(drugForm.ftg_info)) {
            DrugFormItem titleItem = new DrugFormItem();
            titleItem.type = TYPE_HEADER;
            titleItem.text = "Фармакотерапевтическая группа";
            titleItem.titleSize = 22;
            adapter.items.add(titleItem);

            ArrayList<RefBookItem> molecules = drugForm.ftg;

            for (RefBookItem molecule : molecules) {
                if (molecule == null) {
                    continue;
                }
                String value = "<a href=\"ftg_id=" + molecule._id + "\">" + molecule.ru;
                if (!TextUtils.isEmpty(molecule.en)) {
                    value += "<br><small>" + molecule.en + "</small>";
                }
                value += "</a>";

                DrugFormItem moleculesItem = new DrugFormItem();
                // The alternative layout shows only the Russian name as plain text.
                if (AppSettings.isAltLayout()) {
                    moleculesItem.type = TYPE_TEXT;
                    moleculesItem.text = molecule.ru;
                    moleculesItem.highlighted = false;
                } else {
                    moleculesItem.type = TYPE_LINK;
                    moleculesItem.value = value;
                }
                moleculesItem.itemId = molecule._id;
                moleculesItem.showBorder = false;
                moleculesItem.action = ACTION_SHOW_FTG_ITEM;
                adapter.items.add(moleculesItem);
            }
        }

        DrugFormItem dividerItem = new DrugFormItem();
        dividerItem.type = TYPE_DIVIDER;
        adapter.items.add(dividerItem);

        // The flag is reset before building, so buildFormDataItems returns nothing and the section
        // starts collapsed on each bind with data.
        if (this.drugForm.formData != null && this.drugForm.formData.size() > 0) {
            formDataExpanded = false;
            DrugFormItem formHistoryItem1 = new DrugFormItem();
            formHistoryItem1.type = TYPE_HISTORY;
            formHistoryItem1.text = "Производство";
            formHistoryItem1.expanded = formDataExpanded;
            formHistoryItem1.value = "";
            adapter.items.add(formHistoryItem1);

            ArrayList<DrugFormItem> items = buildFormDataItems();
            adapter.items.addAll(items);
        }

        // Same for the substance-production section.
        if (this.drugForm.fsManufacturersArray != null && this.drugForm.fsManufacturersArray.size() > 0) {
            manufacturersExpanded = false;
            DrugFormItem formHistoryItem1 = new DrugFormItem();
            formHistoryItem1.type = TYPE_PRODUCERS;
            formHistoryItem1.text = "Производство субстанции";
            formHistoryItem1.expanded = manufacturersExpanded;
            formHistoryItem1.value = "";
            adapter.items.add(formHistoryItem1);

            ArrayList<DrugFormItem> items = buildManufacturerItems();
            adapter.items.addAll(items);
        }

        // instructionExpanded carries over from the previous bind, so if the section was open its
        // rows are built straight away.
        DrugFormItem instructionTitleItem = new DrugFormItem();
        instructionTitleItem.type = TYPE_SECTION;
        instructionTitleItem.text = getContext().getString(R.string.instructions_for_use);
        instructionTitleItem.expanded = instructionExpanded;
        instructionTitleItem.value = "";

        adapter.items.add(instructionTitleItem);

        ArrayList<DrugFormItem> items = buildInstructionItems(true);

        adapter.items.addAll(items);

        // The report row sits right after the instruction rows; other code finds it by scanning
        // for its type.
        DrugFormItem reportItem = new DrugFormItem();
        reportItem.type = TYPE_REPORT_ADDING_INSTRUCTION;
        adapter.items.add(reportItem);

        // A heading goes on the first analog and wherever is_active differs from the previous
        // analog: for [active, active, inactive, inactive] the plain heading goes on 0, the
        // withdrawn heading on 2, and none on the rest.
        if (this.drugForm.analogs != null) {
            for (Drug analog : this.drugForm.analogs) {
                // Position comes from indexOf, so an analog equal to an earlier one is treated as
                // being at that earlier position.
                int position = this.drugForm.analogs.indexOf(analog);
                String title = null;

                if (position == 0) {
                    if (analog.is_active) {
                        title = "Аналоги";
                    } else {
                        title = "Аналоги, выведенные из продажи";
                    }
                } else {
                    if (this.drugForm.analogs.get(this.drugForm.analogs.indexOf(analog) - 1).is_active != analog.is_active) {
                        title = "Аналоги, выведенные из продажи";
                    } else {
                        title = null;
                    }
                }

                DrugFormItem linkItem = new DrugFormItem();
                linkItem.type = TYPE_ANALOG;
                linkItem.text = title;
                linkItem.value = analog.nameRu;
                linkItem.drug = analog;
                // isLast holds for the analog whose indexOf is the last index.
                linkItem.isLast = this.drugForm.analogs.size() - 1 == this.drugForm.analogs.indexOf(analog);
                adapter.items.add(linkItem);
            }
        }

        // With no analogs, an emphasized bold header and a notice text stand in for the list.
        if (this.drugForm.analogs == null || this.drugForm.analogs.size() == 0) {
            DrugFormItem analogsItem = new DrugFormItem();
            analogsItem.type = TYPE_HEADER;
            analogsItem.text = "Аналоги";
            analogsItem.emphasized = true;
            analogsItem.bold = true;
            analogsItem.value = "";
            adapter.items.add(analogsItem);

            DrugFormItem itemNoAnalogs0 = new DrugFormItem();
            itemNoAnalogs0.type = TYPE_TEXT;
            itemNoAnalogs0.text = "У данного лекарственного средства отсутствуют полные аналоги по форме выпуска и активному веществу.\n\n";
            itemNoAnalogs0.highlighted = false;
            adapter.items.add(itemNoAnalogs0);

            // Outside the alternative layout a highlighted text about ATC and FTG analogs and a
            // disclaimer follows.
            if (!AppSettings.isAltLayout()) {
                DrugFormItem itemNoAnalogs1 = new DrugFormItem();
                itemNoAnalogs1.type = TYPE_TEXT;
                itemNoAnalogs1.text = "Смотрите аналоги по Анатомо-терапевтическо-химической классификации (АТХ) и фармакотерапевтическим группам.<br><br>Информация не должна использоваться вами для принятия самостоятельного решения о применении лекарственных средств и не может служить заменой очной консультации врача.\n\n\n\n";
                itemNoAnalogs1.highlighted = true;
                adapter.items.add(itemNoAnalogs1);
            }
        }

        DrugFormItem footerItem = new DrugFormItem();
        footerItem.type = TYPE_FOOTER;
        adapter.items.add(footerItem);

        // One full refresh after the list has been replaced.
        adapter.notifyDataSetChanged();
    }

    /**
     * This view's own copy of the instruction state; loader states are copied into it by
     * onInstructionStateChanged.
     */
    private InstructionState mInstructionState;
    /**
     * Set after the first instruction open is logged and never cleared, so the event is logged
     * once per view.
     */
    boolean instructionRequested = false;

    /**
     * States for another instruction_key only trigger the final report row rebind. Accepted states
     * 1 and 3 rebind the retry row; any other replaces the first retry row with
     * buildInstructionItems(false). A retry row at 18 replaced by 21 rows fills 18 to 38 and the
     * row at 39 is rebound.
     */
    public void onInstructionStateChanged(InstructionState instructionState) {
        if (drugForm.instruction_key.equals(instructionState.instruction_key)) {
            // a loaded instruction is not replaced by a later non-loaded state
            if (mInstructionState.state == 2 && instructionState.state != 2) {
                return;
            }
            if (instructionState.state == 2) {
                mInstructionState.instruction = instructionState.instruction;
            }
            // The instruction and state are copied on every accepted update.
            mInstructionState.instruction = instructionState.instruction;
            mInstructionState.state = instructionState.state;

            if (mInstructionState.state == 1 || mInstructionState.state == 3) {
                int pos = 0;
                for (DrugFormItem item : adapter.items) {
                    if (item.type == TYPE_RETRY) {
                        adapter.notifyItemChanged(pos);
                        break;
                    }
                    pos++;
                }
            } else {
                int pos = 0;
                for (DrugFormItem item : adapter.items) {
                    if (item.type == TYPE_RETRY) {
                        adapter.items.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        ArrayList<DrugFormItem> items = buildInstructionItems(false);
                        adapter.items.addAll(pos, items);
                        adapter.notifyItemRangeInserted(pos, items.size());
                        adapter.notifyItemChanged(pos + items.size());
                        break;
                    }
                    pos++;
                }
            }
        }

        // The report row is rebound on every call, whatever the key.
        int pos = 0;
        for (DrugFormItem item : adapter.items) {
            if (item.type == TYPE_REPORT_ADDING_INSTRUCTION) {
                break;
            }
            pos++;
        }
        adapter.notifyItemChanged(pos);
    }

    private Drawable referenceIcon;

    /**
     * Download events only rebind or remove rows: file events go to refreshFileItem and PDF events
     * to refreshPdfItem.
     */
    public void onFileDownloaded(FileData fileData) {
        refreshFileItem(fileData);
    }

    public void onPdfDownloaded(PdfFile pdfFile) {
        refreshPdfItem(pdfFile);
    }

    public void onFileProgress(FileData fileData) {
        refreshFileItem(fileData);
    }

    public void onPdfProgress(PdfFile pdfFile) {
        refreshPdfItem(pdfFile);
    }

    public void onFileDeleted(FileData fileData) {
        refreshFileItem(fileData);
    }

    public void onPdfDeleted(PdfFile pdfFile) {
        refreshPdfItem(pdfFile);
    }

    /**
     * Ignored for other instructions and while the section is collapsed.
     */
    private void refreshPdfItem(PdfFile pdfFile) {
        if (!drugForm.instruction_key.equals(pdfFile.key)) {
            return;
        }
        if (!instructionExpanded) {
            return;
        }

        DrugFormItem otherPdfItem = null;

        // The row with the same md5 is rebound. When the event's PDF exists locally, a PDF row
        // with another md5 is recorded and the event's PDF becomes local_pdf; with rows for A and
        // B, B finishing its download removes the A row.
        for (DrugFormItem item : adapter.items) {
            if (item.type == TYPE_PDF && item.pdf != null) {
                if (item.pdf.md5.equals(pdfFile.md5)) {
                    adapter.notifyItemChanged(adapter.items.indexOf(item));
                } else {
                    if (pdfFile.isLocalFileExists) {
                        mInstructionState.instruction.local_pdf = pdfFile;
                        otherPdfItem = item;
                    }
                }
            }
        }

        // If several other rows matched, only the last one found is removed.
        if (otherPdfItem != null) {
            int firstPos = adapter.items.indexOf(otherPdfItem);
            adapter.items.remove(otherPdfItem);
            adapter.notifyItemRemoved(firstPos);
        }
    }

    private void refreshFileItem(FileData fileData) {
        // Only file download rows with the same fileName are rebound; there is no instruction key
        // check here.
        if (!instructionExpanded) {
            return;
        }

        for (DrugFormItem item : adapter.items) {
            if (item.type == TYPE_FILE_DOWNLOAD && item.fileData != null) {
                if (item.fileData.fileName.equals(fileData.fileName)) {
                    adapter.notifyItemChanged(adapter.items.indexOf(item));
                }
            }
        }
    }

    private DrugFormItem createPdfItem(PdfFile pdfFile, String label) {
        DrugFormItem item = new DrugFormItem();
        // Group TYPE_SECTION makes the row collapse with the instruction section.
        item.group = TYPE_SECTION;
        item.type = TYPE_PDF;
        item.text = "<b>" + label + "</b>";
        // Label in bold, then the size: at least 1 MiB in megabytes with two decimals, at least 1
        // KiB in kilobytes, else bytes. 1,572,864 gives 1.50, 2,048 gives 2.00 and 500 gives 500
        // bytes. String.format uses the default locale, so the decimal separator may be a comma.
        if (pdfFile.size >= 1024 * 1024) {
            item.text += (String.format("%.2f Мб", ((double) pdfFile.size / (1024 * 1024))));
        } else if (pdfFile.size >= 1024) {
            item.text += (String.format("%.2f Кб", ((double) pdfFile.size / 1024)));
        } else {
            item.text += (String.format("%d б", pdfFile.size));
        }
        item.pdf = pdfFile;
        item.isLast = false;

        return item;
    }

    private DrugFormItem createFileItem(String regNum, FileData entry, String title) {
        DrugFormItem item = new DrugFormItem();
        // Group TYPE_FILE lets the instruction collapse remove download rows through
        // removeItemsOfType(TYPE_FILE).
        item.group = TYPE_FILE;
        item.type = TYPE_FILE_DOWNLOAD;
        item.text = "<b>" + title + "</b><br>";
        item.regNumber = regNum;
        // Bold title on the first line, size on the second, formatted as in createPdfItem.
        if (entry.size >= 1024 * 1024) {
            item.text += (String.format("%.2f Мб", ((double) entry.size / (1024 * 1024))));
        } else if (entry.size >= 1024) {
            item.text += (String.format("%.2f Кб", ((double) entry.size / 1024)));
        } else {
            item.text += (String.format("%d б", entry.size));
        }
        item.fileData = entry;
        item.isLast = false;

        return item;
    }

    /**
     * Links clicked inside chapter HTML are forwarded like molecule links, as a form link click
     * carrying the link action.
     */
    private ru.telrira.drugs.view.ExpandableHeaderView.HeaderLinkListener linkListener = new ru.telrira.drugs.view.ExpandableHeaderView.HeaderLinkListener() {
        @Override
        public void onLinkClick(String action) {
            if (callback != null) {
                callback.onFormLinkClicked(drugForm, action);
            }
        }
    };

    private void setupAdView() {
        // Each call without premium builds a new banner and starts loading it; with premium
        // bannerAdView keeps whatever value it had.
        if (!SubscriptionManager.getInstance().hasPremium()) {
            bannerAdView = new BannerAdView(getContext());
            bannerAdView.setAdUnitId(AdConfig.getSecondBannerId());
            // Sticky size computed for the full screen width.
            bannerAdView.setAdSize(BannerAdSize.stickySize(getContext(), Dimens.screenWidth));
            final AdRequest adRequest = new AdRequest.Builder().build();

            // The event listener only logs.
            bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("YANDEX_AD", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    Log.d("YANDEX_AD", "onAdFailedToLoad " + adRequestError.toString());
                }

                @Override
                public void onAdClicked() {
                    Log.d("YANDEX_AD", "onAdClicked");
                }

                @Override
                public void onLeftApplication() {
                    Log.d("YANDEX_AD", "onLeftApplication");
                }

                @Override
                public void onReturnedToApplication() {
                    Log.d("YANDEX_AD", "onReturnedToApplication");
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                    Log.d("YANDEX_AD", "impressionData");
                }
            });
            bannerAdView.loadAd(adRequest);
        }
    }

    private void setupRecyclerView() {
        // Clickable, so taps on empty areas stop here instead of reaching views behind this page.
        setClickable(true);
        setFitsSystemWindows(true);

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(recyclerView);
    }

    private void openFile(File file) {
        // The file is shared through a FileProvider content URI with a read grant and the PDF MIME
        // type, offered through a chooser.
        Uri uri = FileProvider.getUriForFile(getContext(), "ru.telrira.drugs.lite.provider", file);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(target, "Open File");
        // A failure to start the viewer is logged and otherwise ignored.
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("pdf_file", e.getLocalizedMessage());
        }
    }

    public void removeDelayedAdItem() {
        // Runs 300 ms later on the Looper of the calling thread. Row 0, the premium row, is
        // rebound first; if ads are still on nothing else happens. Otherwise only the first
        // TYPE_AD row is removed, so TYPE_FIRESTORE_AD rows stay. Any exception is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyItemChanged(0);
                    if (AdConfig.shouldShowAds())
                        return;
                    int pos = 0;
                    for (DrugFormItem item : adapter.items) {
                        if (item.type == TYPE_AD) {
                            adapter.items.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            break;
                        }
                        pos++;
                    }
                } catch (Exception e) {
                }
            }
        }, 300);
    }

    public CharSequence getTitle() {
        // Empty before the first bind, the composition name after it.
        if (drugForm != null) {
            return drugForm.composition_name_ru;
        }
        return "";
    }
}
