/*
 * Shows drug groups as one flat list of collapsible headers. Tapping a header splices that group's
 * drug rows into the list under it or takes them out again, and non-premium users also get one ad
 * row among the headers. setGroups turns the group map into header items in map order and adds the
 * ad slot. Header taps then change the adapter's item list in place and send range notifications.
 * A native ad is requested once at construction unless stub ads, premium or an ad profile apply,
 * and when it arrives every row is rebound so the ad row can show it; stub mode instead reuses one
 * prebuilt ad view for the ad row.
 */
package app.drugdetail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ads.AdConfig;
import app.ads.AdManager;
import app.ads.SubscriptionManager;
import app.lanrero.ExpandableHeaderView;
import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.IconTitleView;
import ads.AdViewFactory;

public class GroupedDrugsView extends RecyclerView {
    private LinearLayoutManager layoutManager;

    /**
     * Maps each group key to its drugs, in insertion order. It is kept after setGroups so that
     * expanding a header can build that group's child rows.
     */
    private LinkedHashMap<String, ArrayList<Drug>> groups;

    private String header;
    /**
     * Label shown on a child row where the drug list switches between active and inactive drugs,
     * or on an inactive first drug.
     */
    private String inactiveLabel;

    /**
     * Receives the drug chosen by a tap on a child row. It is read only by the child-row click
     * handler.
     */
    private DrugPageView.Listener listener;
    private NativeAdLoader adLoader = null;
    /**
     * Null until the loader delivers an ad; while it is null, native ad rows are bound INVISIBLE.
     */
    private NativeAd nativeAd = null;
    /**
     * Copied from AdManager in loadAds when stub ads are off. A non-null profile both skips the
     * native request and moves the ad slot to index 3 in setGroups.
     */
    private AdProfile adProfile;
    /**
     * Stub-mode ad view, created once and shared: every ad holder wraps this same view.
     */
    private View adView;

    public GroupedDrugsView(Context context, String inactiveLabel, String header, DrugPageView.Listener listener) {
        super(context);
        this.header = header;
        this.inactiveLabel = inactiveLabel;

        layoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(layoutManager);

        // The adapter is created before loadAds so that the load callback's notifyDataSetChanged
        // has an adapter to notify.
        adapter = new GroupAdapter();
        setAdapter(adapter);

        // When premium is reported with neither an order id nor a purchase token, the adapter is
        // detached and no rows are displayed. The adapter field is kept, so setGroups still fills
        // and notifies it.
        if (TextUtils.isEmpty(SubscriptionManager.getInstance().orderId) && TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken)) {
            if (SubscriptionManager.getInstance().hasPremium()) {
                setAdapter(null);
            }
        }
        loadAds();
        this.listener = listener;
    }

    private void loadAds() {
        // In stub mode only the shared placeholder view is made, lazily, and no ad request is
        // sent.
        if (AppSettings.isStubAds()) {
            if (adView == null) {
                adView = AdViewFactory.createAdView(getContext());
            }
            return;
        }
        adProfile = AdManager.getInstance().adProfile;
        // Premium users and users with an ad profile get no native request. With a profile the ad
        // row still exists but stays INVISIBLE, because nativeAd remains null.
        if (SubscriptionManager.getInstance().hasPremium() || adProfile != null) {
            return;

        }
        adLoader = new NativeAdLoader(getContext());
        adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Log.d("yandex", "native.onAdFailedToLoad " + adRequestError);
            }

            @Override
            public void onAdLoaded(NativeAd loadedAd) {
                Log.d("yandex", "native.onAdLoaded");
                nativeAd = loadedAd;
                // A full rebind is used because the ad row's position is not tracked; it makes the
                // ad holder pick up the new nativeAd.
                adapter.notifyDataSetChanged();
            }
        });
        // Create ad request configuration.
        final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration
                .Builder(AdConfig.getFirstBannerId())
                .build();
        // Load ad by passing ad request configuration.
        adLoader.loadAd(nativeAdRequestConfiguration);
    }

    /**
     * Replaces the whole list with one collapsed header per map entry, so expanded states and
     * child rows from earlier calls are dropped. A null map leaves the current list untouched.
     */
    public void setGroups(int groupID, LinkedHashMap<String, ArrayList<Drug>> groups) {
        if (groups == null) {
            return;
        }

        this.groups = groups;

        adapter.items.clear();
        for(Map.Entry<String, ArrayList<Drug>> item : groups.entrySet()) {
            GroupItem headerItem = new GroupItem();
            headerItem.viewType = 0;
            headerItem.title = item.getKey();
            headerItem.groupKey = item.getKey();
            adapter.items.add(headerItem);
        }

        // Placement example: with an ad profile and 5 headers the ad goes to index 3, the fourth
        // row, and with fewer than 4 headers it is appended. Without a profile, up to 5 headers
        // put it last (3 headers give index 3), and 7 headers put it at index 4.
        if (!SubscriptionManager.getInstance().hasPremium()) {
            final GroupItem adGroupItem = new GroupItem();
            adGroupItem.adSlot = true;
            adGroupItem.viewType = 2;
            if (adProfile != null) {
                if (adapter.items.size() >= 4) {
                    adapter.items.add(3, adGroupItem);
                } else {
                    adapter.items.add(adGroupItem);
                }
            } else {
                if (adapter.items.size() <= 5) {
                    adapter.items.add(adGroupItem);
                } else {
                    adapter.items.add(4, adGroupItem);
                }
            }
        }

        // A full refresh, because the list was rebuilt from scratch.
        adapter.notifyDataSetChanged();
    }

    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupBaseHolder> {
        private ArrayList<GroupItem> items = new ArrayList<>();

        /**
         * Ad row holder. In stub mode it wraps the shared adView; otherwise it wraps a
         * NativeBannerView that it fills on each bind.
         */
        public class GroupAdHolder extends GroupBaseHolder {
            View view;
            NativeBannerView bannerView;

            GroupAdHolder(View view) {
                super(view);
                if (AppSettings.isStubAds()) {
                    this.view = view;
                } else {
                    bannerView = (NativeBannerView)view;
                }
            }

            @Override
            public void bind(GroupItem item) {
                if (AppSettings.isStubAds()) {
                    // Stub mode shows the shared view whether or not an ad has loaded.
                    adView.setVisibility(VISIBLE);
                } else {
                    if (nativeAd != null) {
                        bannerView.setVisibility(VISIBLE);
                        bannerView.setAd(nativeAd);
                    } else {
                        // INVISIBLE rather than GONE, so the row keeps its layout space until an
                        // ad arrives.
                        bannerView.setVisibility(INVISIBLE);
                    }
                }
            }
        }

        @Override
        public GroupBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d("DrugsList", "onCreateViewHolder viewType = " + viewType);
            GroupBaseHolder holder = null;
            // View types come from GroupItem.viewType: 0 is a header, 2 is the ad, and any other
            // value is a drug row.
            if (viewType == 0) {
                Log.d("DrugsList", "onCreateViewHolder viewType = group");
                ExpandableHeaderView headerView = new ExpandableHeaderView(getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerView.setLayoutParams(params);
                holder = new GroupHeaderHolder(headerView);

            } else if (viewType == 2) {
                Log.d("DrugsList", "onCreateViewHolder viewType = ad");
                if (AppSettings.isStubAds()) {
                    Dimens.dp(AdViewFactory.getAdHeight());
                    // A view can have only one parent, so the shared stub view is detached from
                    // its previous holder before reuse.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(params);
                    holder = new GroupAdHolder(adView);
                } else {
                    NativeBannerView bannerView = new NativeBannerView(getContext());
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerView.setLayoutParams(params);
                    params.topMargin = Dimens.dp(8);
                    params.bottomMargin = Dimens.dp(8);
                    holder = new GroupAdHolder(bannerView);
                }
            } else {
                Log.d("DrugsList", "onCreateViewHolder viewType = drug");
                IconTitleView drugView = new IconTitleView(getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                drugView.setLayoutParams(params);
                holder = new GroupAnalogHolder(drugView);
            }
            return holder;
        }

        /**
         * Base holder whose no-op bind lets onBindViewHolder call bind on every row type in the
         * same way.
         */
        class GroupBaseHolder extends RecyclerView.ViewHolder {
            GroupBaseHolder(View v) {
                super(v);
            }

            void bind(GroupItem item) {
            }
        }

        @Override
        public void onBindViewHolder(GroupAdapter.GroupBaseHolder holder,
                                     int position) {
            Log.d("DrugsList", "onBindViewHolder position = " + position);
            // Items are bound by adapter position, so the items list must match exactly what the
            // notify calls have announced.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        /**
         * Header holder. Its click listener reads the bound item field, so it always acts on the
         * group this holder currently shows.
         */
        class GroupHeaderHolder extends GroupBaseHolder {
            ExpandableHeaderView headerView;
            GroupItem item;

            GroupHeaderHolder(ExpandableHeaderView v) {
                super(v);
                headerView = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.viewType == 2) {
                            return;
                        }
                        // Collapse and expand are keyed by the header's key, which setGroups
                        // stores in both title and groupKey.
                        item.expanded = !item.expanded;
                        if (item.expanded == false) {
                            // remove children
                            int firstIndex = -1;
                            int itemsRemoved = 0;

                            // The children of one group sit together right after their header, so
                            // the first match's index and the match count describe one range. The
                            // index is taken before that element is removed, so it is still its
                            // true position.
                            Iterator<GroupItem> it = items.iterator();
                            while (it.hasNext()) {
                                GroupItem groupItem = it.next();
                                if (groupItem.viewType == 1 && groupItem.groupKey.equals(item.title)) {
                                    if (firstIndex == -1) {
                                        firstIndex = items.indexOf(groupItem);
                                    }
                                    ++itemsRemoved;
                                    it.remove();
                                }
                            }
                            adapter.notifyItemRangeRemoved(firstIndex, itemsRemoved);
                        } else {
                            // This is the header's current position, so the children are inserted
                            // directly beneath it.
                            int pos = getAbsoluteAdapterPosition();
                            ArrayList<GroupItem> newItems = new ArrayList<>();
                            for (Drug d : groups.get(item.groupKey)) {
                                GroupItem childItem = new GroupItem();
                                Log.d("DrugsList", "d.nameRu = " + d.nameRu);
                                // Labels mark transitions: for drugs [active, active, inactive]
                                // the titles are null, null, inactiveLabel, and an inactive first
                                // drug is labelled too.
                                childItem.title = (groups.get(item.groupKey).indexOf(d) == 0) ?
                                        (!d.is_active ? inactiveLabel : null)
                                        : ((groups.get(item.groupKey).get(groups.get(item.groupKey).indexOf(d) - 1).is_active != d.is_active) ? inactiveLabel : null);
                                childItem.viewType = 1;
                                childItem.drug = d;
                                childItem.groupKey = item.groupKey;
                                newItems.add(childItem);
                            }
                            if (newItems.size() > 0) {
                                // Flags the final child; GroupAnalogHolder passes this flag to
                                // setData as its last argument.
                                newItems.get(newItems.size() - 1).lastInGroup = true;
                            }
                            items.addAll(pos + 1, newItems);
                            adapter.notifyItemRangeInserted(pos + 1, newItems.size());
                        }
                        // Brings the header's content visibility in line with the new expanded
                        // state.
                        headerView.setContentVisible(item.expanded);
                    }
                });
            }

            @Override
            void bind(GroupItem item) {
                this.item = item;
                headerView.setText(item.title, false);
                headerView.setContentVisible(this.item.expanded);
            }
        }

        /**
         * Child drug row; a tap forwards the bound drug to the listener.
         */
        class GroupAnalogHolder extends GroupBaseHolder {
            IconTitleView drugView;
            GroupItem item;

            GroupAnalogHolder(IconTitleView v) {
                super(v);
                Log.d("DrugsList", "AnalogViewHolder");
                drugView = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrugSelected(item.drug);
                        }
                    }
                });
            }

            @Override
            void bind(GroupItem ai) {
                Log.d("DrugsList", "AnalogViewHolder.bind " + ai.drug.nameRu);
                item = ai;
                final String drugName;
                if (item.drug != null) {
                    drugName = item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                    drugName = "";
                }
                String price = "";
                // Price text is built only for active drugs with at least one positive bound. A
                // zero bound is filled from the other one and written back into the Drug itself:
                // priceFrom 0 with priceTo 150 gives "150 руб.", while 100 and 250 give "100 - 250
                // руб.".
                if (item.drug.is_active && (item.drug.priceFrom > 0 || item.drug.priceTo > 0)) {
                    if(item.drug.priceFrom == 0)
                        item.drug.priceFrom = item.drug.priceTo;
                    if(item.drug.priceTo == 0)
                        item.drug.priceTo = item.drug.priceFrom;
                    price = item.drug.priceFrom.equals(item.drug.priceTo) ? "" + item.drug.priceFrom : item.drug.priceFrom + " - " + item.drug.priceTo;
                    price += " руб.";
                }
                drugView.setData(item.title, drugName, item.drug.nameRu, price, item.drug.is_reference, ai.lastInGroup);
            }
        }
    }
    /**
     * Assigned in the constructor before loadAds; the ad callback and setGroups both go through
     * it.
     */
    private GroupAdapter adapter;

    /**
     * One list row: a header (viewType 0), a drug child (1) or the ad slot (2). groupKey links
     * children to their header; expanded is used on headers and lastInGroup on children.
     */
    private class GroupItem {
        int viewType;
        Drug drug;
        String title = "";
        String groupKey = "";
        boolean expanded = false;
        boolean lastInGroup = false;

        boolean adSlot = false;
    }
}
