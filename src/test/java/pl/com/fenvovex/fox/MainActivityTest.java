/*
 * Drives MainActivity under Robolectric and checks three things: what it reports for each network
 * state, when it registers network callbacks, and how it answers Wi-Fi and cellular queries. Each
 * test shapes the active network through the ConnectivityManager shadow. It then reads the
 * activity's reports from messages logged under the FoxNative tag, which nativeReports collects
 * and clears. Because every read clears the log, reportsOnNextResume can discard what pausing
 * produced and return only what resuming sends. setUp must run first, since every helper uses the
 * shadow it fetches.
 */
package pl.com.fenvovex.fox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Used both to set the active network's capabilities and to inspect which network callbacks
     * are registered.
     */
    private ShadowConnectivityManager shadowConnectivity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowConnectivity = shadowOf(connectivityManager);
    }

    private ActivityController<MainActivity> launch() {
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, so a
        // broken manifest fails here with a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the activity's
        // resume-time report is already logged when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Replaces the active network's capabilities with exactly the given transport and
     * capabilities, so an omitted capability such as VALIDATED is really absent.
     */
    private void setActiveNetwork(int transport, int... capabilities) {
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(networkCapabilities).addTransportType(transport);
        for (int capability : capabilities)
            shadowOf(networkCapabilities).addCapability(capability);
        shadowConnectivity.setNetworkCapabilities(connectivityManager.getActiveNetwork(), networkCapabilities);
    }

    /** What reached the native stand-in since the last call. */
    private List<String> nativeReports() {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FoxNative"))
            reports.add(item.msg);
        // ShadowLog.clear() wipes every tag, not just FoxNative, so each call starts the next read
        // from an empty log.
        ShadowLog.clear();
        return reports;
    }

    /** What reaches the native stand-in when the activity is paused and resumed. */
    private List<String> reportsOnNextResume(ActivityController<MainActivity> controller) {
        controller.pause();
        // Throws away anything logged up to and including the pause, so the returned list holds
        // only what resume sends.
        nativeReports();
        controller.resume();
        return nativeReports();
    }

    @Test
    public void launchesFromLauncherIntentAndReportsToNativeSide() {
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ShadowBuild.setModel("Test Model");
        ShadowBuild.setManufacturer("Test Maker");

        MainActivity activity = launch().get();

        // Exactly one entry shows that launching reports the network once, not once for creation
        // and again for resuming.
        assertEquals(List.of("WiFi true"), nativeReports());
        assertEquals("Test Model", activity.getDeviceModel());
        assertEquals("Test Maker", activity.getDeviceManufacturer());
    }

    @Test
    public void forcesPortraitOnSmallScreensOnly() {
        // Robolectric's default qualifiers describe a phone-sized screen, so portrait is forced.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().get().getRequestedOrientation());

        // Qualifiers apply only to activities built afterwards, which is why the activity is
        // launched again; an 800x1280dp screen is left unlocked.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().get().getRequestedOrientation());
    }

    @Test
    public void reportsActiveNetworkOnResume() {
        ActivityController<MainActivity> controller = launch();

        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(List.of("WiFi true"), reportsOnNextResume(controller));
        setActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(List.of("GSM true"), reportsOnNextResume(controller));
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // INTERNET without VALIDATED counts as no network on resume, even though the transport is
        // Wi-Fi.
        assertEquals(List.of("NONE false"), reportsOnNextResume(controller));
        shadowConnectivity.setDefaultNetworkActive(false);
        // With the default network inactive, resume sends nothing at all, not even a NONE report.
        assertEquals(List.of(), reportsOnNextResume(controller));
    }

    @Test
    public void monitorsNetworkChangesWhileRequested() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Network network = connectivityManager.getActiveNetwork();

        activity.startNetworkChangeNotifing();
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());
        // The callback is invoked by hand below to simulate the system announcing network changes.
        ConnectivityManager.NetworkCallback callback = shadowConnectivity.getNetworkCallbacks().iterator().next();

        // No INTERNET or VALIDATED here, yet onAvailable still reports WiFi true, so the callback
        // path does not apply the validation check used on resume.
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        nativeReports();
        callback.onAvailable(network);
        assertEquals(List.of("WiFi true"), nativeReports());
        setActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        callback.onAvailable(network);
        assertEquals(List.of("GSM true"), nativeReports());
        // onLost reports NONE false whatever capabilities the network still has.
        callback.onLost(network);
        assertEquals(List.of("NONE false"), nativeReports());

        // While notifications are requested, pausing unregisters the callback and resuming
        // registers a fresh one.
        controller.pause();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());

        activity.stopNetworkChangeNotifing();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
        controller.pause();
        // A start request made while paused is not remembered, so the following resume registers
        // nothing.
        activity.startNetworkChangeNotifing();
        controller.resume();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void answersWifiAndCellularQueries() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setNetworkId(7);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // The active transport is cellular, yet the Wi-Fi queries below still answer true, so they
        // depend on WifiManager's connection info, not on the active transport.
        setActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);

        assertTrue(activity.isConnectedToWifi());
        // The SSID comes back with the surrounding quotes that WifiInfo adds.
        assertEquals("\"HomeNet\"", activity.getSsid());
        assertEquals("02:11:22:33:44:55", activity.getBSsid());
        assertTrue(activity.isCellularNetworkConnected());

        controller.pause();
        // While paused, every query answers false or an empty string regardless of the real
        // network state.
        assertFalse(activity.isConnectedToWifi());
        assertEquals("", activity.getSsid());
        assertEquals("", activity.getBSsid());
        assertFalse(activity.isCellularNetworkConnected());
        controller.resume();

        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        assertFalse(activity.isCellularNetworkConnected());

        // A network id of -1 means no Wi-Fi association, so the queries answer false and empty
        // strings even though an SSID is still set.
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(info);
        assertFalse(activity.isConnectedToWifi());
        assertEquals("", activity.getSsid());
        assertEquals("", activity.getBSsid());

        wifi.setWifiEnabled(false);
        assertFalse(activity.isConnectedToWifi());
        assertEquals("", activity.getSsid());
    }

    @Test
    public void takesOldApiBranchesBelowNougat() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowConnectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        // SDK_INT is a static field shared by every test in the run, so it is saved here and
        // restored in finally even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        // API level 22 falls below Nougat (24), so the activity takes its older code paths.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(List.of("WiFi true"), reportsOnNextResume(controller));
            assertTrue(activity.isConnectedToWifi());
            activity.startNetworkChangeNotifing();
            // Below Nougat, startNetworkChangeNotifing registers no network callback.
            assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
            assertTrue(activity.isCellularNetworkConnected());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
