/*
 * Three product kinds, used as the type of a BillingInfo.
 */
package app.billing;

public enum ProductType {
    INAPP,
    SUBS,
    UNKNOWN
}
