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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private ConnectivityManager connectivityManager;
    private ShadowConnectivityManager shadowConnectivity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowConnectivity = shadowOf(connectivityManager);
    }

    private ActivityController<MainActivity> launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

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
        ShadowLog.clear();
        return reports;
    }

    @Test
    public void launchesFromLauncherIntentAndReportsToNativeSide() {
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ShadowBuild.setModel("Test Model");
        ShadowBuild.setManufacturer("Test Maker");

        MainActivity activity = launch().get();

        assertEquals(List.of("WiFi true"), nativeReports());
        assertEquals("Test Model", activity.getDeviceModel());
        assertEquals("Test Maker", activity.getDeviceManufacturer());
    }

    @Test
    public void forcesPortraitOnSmallScreensOnly() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().get().getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().get().getRequestedOrientation());
    }

    @Test
    public void reportsActiveNetworkOnResume() {
        ActivityController<MainActivity> controller = launch();

        controller.pause();
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        nativeReports();
        controller.resume();
        assertEquals(List.of("WiFi true"), nativeReports());

        controller.pause();
        setActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        nativeReports();
        controller.resume();
        assertEquals(List.of("GSM true"), nativeReports());

        controller.pause();
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        nativeReports();
        controller.resume();
        assertEquals(List.of("NONE false"), nativeReports());

        controller.pause();
        shadowConnectivity.setDefaultNetworkActive(false);
        nativeReports();
        controller.resume();
        assertEquals(List.of(), nativeReports());
    }

    @Test
    public void monitorsNetworkChangesWhileRequested() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Network network = connectivityManager.getActiveNetwork();

        activity.startNetworkChangeNotifing();
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowConnectivity.getNetworkCallbacks().iterator().next();

        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        nativeReports();
        callback.onAvailable(network);
        assertEquals(List.of("WiFi true"), nativeReports());
        setActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        callback.onAvailable(network);
        assertEquals(List.of("GSM true"), nativeReports());
        callback.onLost(network);
        assertEquals(List.of("NONE false"), nativeReports());

        controller.pause();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());

        activity.stopNetworkChangeNotifing();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
        controller.pause();
        activity.startNetworkChangeNotifing();
        controller.resume();
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
    }
}
