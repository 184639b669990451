/*
 * One onboarding page: a resource id with a title and subtitle, set by the constructor.
 */
package ru.telrira.drugs.model;

public class OnboardingItem {

    public int resId;
    public String title;
    public String subtitle;

    public OnboardingItem(int resId, String title, String subtitle) {
        this.resId = resId;
        this.title = title;
        this.subtitle = subtitle;
    }
}
