/*
 * Wraps ConnectivityManager and WifiManager for one resume-to-pause span and reports network
 * changes to an INetworkChange as a mode ("WiFi", "GSM" or "NONE") plus an availability flag.
 * lastKnownCapabilities is written by refreshNetworkCapabilities and by the default-network
 * callback, and notifyNetworkChanged reads it to choose the mode. The callback is created lazily,
 * registered only on API 24 and later, and dropped by unregisterNetworkCallback. After release the
 * context is null, so methods that call context.getSystemService directly must not be called
 * again.
 */
package pl.com.fenvovex.fox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class NetworkUtils {

    Context context;
    INetworkChange networkChangeCallback;
    /**
     * Non-null only while a callback instance exists; unregisterNetworkCallback uses it to tell
     * whether there is anything to unregister.
     */
    ConnectivityManager.NetworkCallback networkCallback = null;
    NetworkCapabilities lastKnownCapabilities;



    public NetworkUtils(Context context, INetworkChange callback) {
        this.context = context;
        this.networkChangeCallback = callback;
    }

    private WifiManager getWifiManager(){
        if(context == null)
            return null;

        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


    // Returns the SSID (or BSSID) of the current Wi-Fi connection, or "" when not connected
    private String getSsidOrBssid(boolean requestSsid) {
        WifiManager wifi = getWifiManager();
        if (wifi == null || !wifi.isWifiEnabled()) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();

        // An invalid network id means Wi-Fi is on but not associated, which is treated the same as
        // not connected.
        if (info.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID) {
            return "";
        }

        if(requestSsid)
            return info.getSSID();

        return info.getBSSID();
    }

    /**
     * True whenever the Wi-Fi radio is enabled, even if it is not associated with any network.
     */
    public boolean isWifiOn() {
        WifiManager wifi = getWifiManager();
        if(wifi == null)
            return false;

        if(wifi.isWifiEnabled())
            return true;
        else
            return false;
    }

    public String getConnectedApMacAddress() {
        return getSsidOrBssid(false);
    }

    public String getConnectedSsidNetwork() {
        return getSsidOrBssid(true);
    }
    public boolean isCellularNetworkConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return false;
        }

        // From API 23 the active network counts as cellular only if its capabilities list
        // TRANSPORT_CELLULAR.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if(activeNetwork == null){
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    /**
     * Returns the cached instance when one exists, so registering and unregistering act on the
     * same object. The ConnectivityManager is looked up once and captured by the callback.
     */
    private ConnectivityManager.NetworkCallback getNetworkCallback(){
        if (networkCallback != null)
            return networkCallback;

        final  ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                // Capabilities are stored before notifying because notifyNetworkChanged reads them
                // to decide between "WiFi" and "GSM".
                lastKnownCapabilities = connManager.getNetworkCapabilities(network);
                notifyNetworkChanged(true);

                super.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                Log.d("EEE", network != null ? network.toString(): "null");
                Network activeNet = connManager.getActiveNetwork();
                if (activeNet == null){
                    Log.d("EEE", "no to jest null");
                }

                // Clearing the capabilities matches the "NONE", false report sent next.
                lastKnownCapabilities = null;
                notifyNetworkChanged(false);

                super.onLost(network);
            }
        };

        return networkCallback;
    }

    public void registerNetworkMonitor() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Seeds lastKnownCapabilities without a report. Below API 24, refreshNetworkCapabilities
        // still reports "WiFi", true whatever the flag says.
        refreshNetworkCapabilities(false);
        // registerDefaultNetworkCallback requires API 24, so older devices get no change
        // callbacks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            connManager.registerDefaultNetworkCallback(getNetworkCallback());
    }

    public void refreshNetworkCapabilities(boolean notify) {
        // Below API 24 the notify flag is ignored and Wi-Fi is always reported as available.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            networkChangeCallback.networkChanged("WiFi", true);
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connManager.getActiveNetwork();

        lastKnownCapabilities = connManager.getNetworkCapabilities(activeNetwork);

        // With no capabilities for the active network, the method returns without notifying and
        // leaves lastKnownCapabilities null.
        if(lastKnownCapabilities == null)
            return;

        boolean hasInternet = lastKnownCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isValidated = lastKnownCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // Available means both INTERNET and VALIDATED are present. A network that offers internet
        // but failed validation, such as one behind a captive portal, is reported as "NONE",
        // false.
        if(notify)
            notifyNetworkChanged(hasInternet && isValidated);

    }

    private void notifyNetworkChanged(boolean available){
        if(!available) {
            networkChangeCallback.networkChanged("NONE", available);
            return;
        }

        // Any transport other than Wi-Fi, for example cellular or ethernet, is reported as "GSM".
        // No report is sent when the capabilities are unknown.
        if(lastKnownCapabilities != null && networkChangeCallback != null)
            networkChangeCallback.networkChanged(
                    lastKnownCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WiFi" : "GSM",
                    available);
    }

    public void unregisterNetworkCallback(){
        if(this.networkCallback == null)
            return;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Because networkCallback is non-null here, getNetworkCallback returns the registered
        // instance rather than building a new one. Clearing the field afterwards lets a later
        // registerNetworkMonitor create a fresh callback.
        connManager.unregisterNetworkCallback(getNetworkCallback());
        this.networkCallback = null;
    }

    public void release(){
        // Unregistering comes first because it still needs the context, which is cleared just
        // after.
        unregisterNetworkCallback();
        context = null;
        lastKnownCapabilities = null;
    }
}
