/*
 * One-method listener contract; each network state change arrives as one call.
 */
package pl.com.fenvovex.fox;

/**
 * Receives network changes from NetworkUtils as mode "WiFi", "GSM" or "NONE" and whether it is available.
 */
public interface INetworkChange {
    void networkChanged(String mode, boolean available);
}
