/*
 * A single static host string that other classes read and write directly.
 */
package lb;

/**
 * Set once by SubscriptionManager.init (App.publicKey, the Play licence key).
 */
public class ServiceConfig {
    public static String host;
}
