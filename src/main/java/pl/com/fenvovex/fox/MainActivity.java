/*
 * Hosts the Qt application and exposes network and device queries to it, forwarding network
 * changes to the native side through network_change_received. A fresh NetworkUtils is built in
 * each onResume and released in onPause, so every query returns false or "" while the activity is
 * paused. The networkMonitoringRequested flag outlives a pause, so monitoring that was started is
 * registered again on the next resume.
 */
package pl.com.fenvovex.fox;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity implements INetworkChange {
    private NetworkUtils networkUtils;
    private boolean networkMonitoringRequested = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkScreenSize();
    }

    /**
     * Locks portrait when the longer side is under 640 dp or the shorter side is under 480 dp. For
     * example, a 360x640 dp phone has a short side of 360 < 480, so it is locked; an 800x1280 dp
     * tablet passes both tests and keeps free rotation.
     */
    public void checkScreenSize() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float widthInDp = metrics.widthPixels / metrics.density;
        float heightInDp = metrics.heightPixels / metrics.density;

        if (Math.max(widthInDp, heightInDp) < 640 ||
                Math.min(widthInDp, heightInDp) < 480) {
            Log.d("Fox", "small screen -> force SCREEN_ORIENTATION_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper must exist before startNetworkChangeNotifing runs, because that method
        // returns early when networkUtils is null.
        this.networkUtils = new NetworkUtils(this.getApplicationContext(), this);
        if(networkMonitoringRequested) {
            startNetworkChangeNotifing();
        }
        // Passing true reports the current network state right away, so the native side is up to
        // date after every resume.
        this.networkUtils.refreshNetworkCapabilities(true);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(this.networkUtils != null) {
            this.networkUtils.release();
            this.networkUtils = null;
        }
    }

    @Override
    public void networkChanged(String mode, boolean available) {
        Log.d("MACT", "NetworkChanged: " + mode);
        network_change_received(mode, available);
    }

    public boolean isCellularNetworkConnected(){
        if(this.networkUtils == null)
            return false;

        return this.networkUtils.isCellularNetworkConnected();
    }

    public boolean isConnectedToWifi() {
        // Below API 24 this always reports Wi-Fi. Otherwise Wi-Fi must be enabled and associated,
        // which getSsidOrBssid signals with a non-empty SSID.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;

        if(this.networkUtils == null)
            return false;

        return this.networkUtils.isWifiOn() && !this.networkUtils.getConnectedSsidNetwork().isEmpty();
    }

    public String getSsid() {
        if(this.networkUtils == null)
            return "";

        return this.networkUtils.getConnectedSsidNetwork();
    }

    public String getBSsid(){
        if(this.networkUtils == null)
            return "";

        return this.networkUtils.getConnectedApMacAddress();
    }

    /**
     * If called before the first onResume, the flag stays false and the request is dropped. If
     * stopNetworkChangeNotifing runs while paused, the flag stays true and monitoring restarts on
     * resume.
     */
    public void startNetworkChangeNotifing(){
        if(this.networkUtils == null)
            return;

        this.networkMonitoringRequested = true;
        this.networkUtils.registerNetworkMonitor();
    }

    public void stopNetworkChangeNotifing(){
        if(this.networkUtils == null)
            return;

        this.networkMonitoringRequested = false;
        this.networkUtils.unregisterNetworkCallback();
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }

    public String getDeviceManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * Declared native; its body comes from the loaded native library of the Qt application.
     */
    private static native void network_change_received(String mode, boolean status);
}
