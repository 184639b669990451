/*
 * Holds fields describing the app, device, current drug and form, and subscription for statistics.
 * The constructor fills in a fixed app label, the install time from AppSettings, and the order id
 * and original JSON from SubscriptionManager. All other fields stay null or false until callers
 * set them.
 */
package ru.telrira.drugs.model;

import app.notify.AppSettings;

import app.ads.SubscriptionManager;

public class StatInfo {
    /**
     * The singletons are read once here, so later changes to the subscription do not reach an
     * instance that already exists.
     */
    public StatInfo() {
        this.app = "1.7.83(32000783) ru.telrira.drugs.lite";
        this.install_time = AppSettings.getInstance().getInstallTime();
        this.order_id = SubscriptionManager.getInstance().orderId;
        this.original_json = SubscriptionManager.getInstance().originalJson;
    }
    public String token;
    public String app;
    public String drug_id;
    public String drug_name;
    public String form_name;
    public String lang;
    public String os;
    public String model;
    public String data;
    public String time;

    public String country;
    public String plan;
    public String install_time;
    public String order_id;
    public String original_json;
    public String instruction_key;
    public boolean isAutoRenewEnabled = false;
    public boolean isF = false;
}
