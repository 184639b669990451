package com.yandex.metrica.impl.telephony;

import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

@DoNotInline
public final class SubscriptionInfoReader {

    public static final SubscriptionInfoReader INSTANCE = new SubscriptionInfoReader();

    private SubscriptionInfoReader() {
    }

    /**
     * @return Information about currently active SIMs.
     * Returns an empty list, if the subscription list could not be obtained.
     */
    public static List<SimInfo> getActiveSubscriptions(Context context) {
        List<SimInfo> result;

        List<SubscriptionInfo> infos = (List<SubscriptionInfo>) SystemServiceCaller.call(
            SubscriptionManagerLookup.INSTANCE,
            context,
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            "getting active subcription info list",
            "SubscriptionManager");

        // A null list falls through to an empty list, so callers never get null.
        if (infos != null) {
            result = new ArrayList<SimInfo>(ListUtils.INSTANCE.sizeOrDefault(infos, 10));
            for (SubscriptionInfo s : infos) {
                CharSequence carrierName = s.getCarrierName();
                // From API 29 the codes are read through SubscriptionInfoCompat, and older levels
                // box the int getters. Only a data-roaming value of exactly 1 counts as roaming,
                // and a null carrier name stays null.
                result.add(new SimInfo(
                    SystemServiceCaller.isAtLeast(29) ? SubscriptionInfoCompat.getMcc(s) : Integer.valueOf(s.getMcc()),
                    SystemServiceCaller.isAtLeast(29) ? SubscriptionInfoCompat.getMnc(s) : Integer.valueOf(s.getMnc()),
                    s.getDataRoaming() == 1,
                    carrierName == null ? null : carrierName.toString()
                ));
            }
        } else {
            result = ListUtils.INSTANCE.emptyList();
        }
        return result;
    }
}
