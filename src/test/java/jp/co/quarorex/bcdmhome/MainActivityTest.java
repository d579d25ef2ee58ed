/*
 * Robolectric tests of the home screen against a local MdmServer serving a temporary folder:
 * policy download and caching, the toasts for missing configuration, failed fetch and no network,
 * grid placement, web shortcuts, taps, the wallpaper and the download timer. Each test sets
 * packages, served files and the managed configuration before start(), because the activity
 * fetches and applies the policy while starting. applied() bypasses the server and hands a policy
 * string straight to applyPolicy. The static install and configure helpers are shared with
 * HomeScreenExample.
 */
package jp.co.quarorex.bcdmhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import home.AppEntry;
import jp.co.quarorex.sfhome.R;
import mdmserver.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Orders 4, 3, 1 arrive out of sequence, not.installed has no activity, and icon_size 1.5
     * scales the grid. Applied, it gives 4 slots: App One, empty, App Three, empty; the highest
     * order sets the count and the missing app leaves its slot blank.
     */
    private static final String POLICY = "{\"change_image\": false, \"applications\": ["
            + "{\"order\": 4, \"type\": \"app\", \"value\": \"not.installed\"},"
            + "{\"order\": 3, \"type\": \"app\", \"value\": \"app3\"},"
            + "{\"order\": 1, \"type\": \"app\", \"value\": \"app1\"}], \"icon_size\": \"1.5\"}";
    private static final String WEB_POLICY = "{\"change_image\": false, \"applications\": ["
            + "{\"order\": 1, \"type\": \"web\", \"value\": \"www.example.com\", \"title\": \"Example\"},"
            + "{\"order\": 2, \"type\": \"web\", \"value\": \"https://example.org\", \"title\": \"\"}]}";

    /**
     * The served folder, new and empty for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private MdmServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; requests must carry group-1 in their key header or get 403.
        server = new MdmServer(folder.getRoot().toPath(), 0, "group-1");
        // AsyncTasks run in line; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // app1 and app3 match POLICY; not.installed is never installed, so its slot stays empty.
        install("app1", "App One", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("app3", "App Three", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // Answers https VIEW intents, so web entries resolve to an activity.
        install("com.example.browser", "Browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers activity <package>.Main with the label the grid shows and one intent filter;
     * static and package-private, shared with HomeScreenExample.
     */
    static void install(String packageName, String label, String action, String category) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Only VIEW filters get the https scheme; a VIEW filter without a scheme would not match
        // an intent that carries a URL.
        if (action.equals(Intent.ACTION_VIEW)) {
            filter.addDataScheme("https");
        }
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    private void configure(String groupKey) {
        configure(server.url(), groupKey);
    }

    /**
     * Sets the application restrictions the activity reads; device_id is always device-1, so the
     * served policy file must be device-1.json.
     */
    static void configure(String serverUrl, String groupKey) {
        Bundle restrictions = new Bundle();
        restrictions.putString("server_url", serverUrl);
        restrictions.putString("group_key", groupKey);
        restrictions.putString("device_id", "device-1");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);
    }

    /**
     * Writes into the served folder; the server reads files per request, so a change takes effect
     * on the next download.
     */
    private void serve(String name, byte[] content) throws Exception {
        Files.write(folder.getRoot().toPath().resolve(name), content);
    }

    /**
     * setup() runs create through resume; idling then delivers the AsyncTask results posted to the
     * main looper.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Applies a policy string directly, with no download, then drains the main looper so posted
     * work finishes.
     */
    private MainActivity applied(String policy) {
        MainActivity activity = start();
        activity.applyPolicy(policy);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Null means nothing was ever cached; tests compare it with a downloaded body and with an
     * empty string.
     */
    private static String cachedPolicy() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MDM_HOME_POLICY", Context.MODE_PRIVATE)
                .getString("MDM_HOME_POLICY_KEY", null);
    }

    /**
     * Null for an empty slot, otherwise the label as a String for assertEquals.
     */
    private static String label(int position) {
        AppEntry entry = MainActivity.appEntries.get(position);
        return entry == null ? null : entry.label.toString();
    }

    /**
     * Counts policy requests by path, including ones refused with 403, because the server records
     * each request before checking the key.
     */
    private long policyDownloads() {
        return server.requests.stream().filter(r -> r.startsWith("/MdmHomePolicy")).count();
    }

    /**
     * Resolving a HOME intent to MainActivity checks that the manifest registers it as a home
     * activity.
     */
    @Test
    public void homeScreenOpensAsTheDevicesHomeActivity() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.grd_allApps));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void backIsConsumedAndIgnored() {
        MainActivity activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * The first request carries the configured device id and the app version; the valid key then
     * lets App One reach slot 0.
     */
    @Test
    public void managedConfigurationIsUsedInTheRequest() throws Exception {
        serve("device-1.json", POLICY.getBytes());
        configure("group-1");
        start();
        assertEquals("/MdmHomePolicy?device_id=device-1&version=1.0.3", server.requests.get(0));
        assertEquals("App One", label(0));
    }

    /**
     * With no restrictions set, the toast appears and no request reaches the server.
     */
    @Test
    public void missingManagedConfigurationShowsItsToast() {
        start();
        assertEquals("Managed configuration is not set on this device. Please contact your administrator.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }

    /**
     * The cached text is the body plus one trailing newline; after the file is deleted the server
     * answers 204, and the download on resume sets the cache to "".
     */
    @Test
    public void downloadedPolicyIsCachedAndA204EmptiesTheCache() throws Exception {
        serve("device-1.json", POLICY.getBytes());
        configure("group-1");
        start();
        assertEquals(POLICY + "\n", cachedPolicy());
        assertEquals("App One", label(0));
        Files.delete(folder.getRoot().toPath().resolve("device-1.json"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", cachedPolicy());
    }

    /**
     * The served policy differs, but the wrong key gets 403, so slot 0 shows App One from the
     * cached POLICY, not Example from the served one.
     */
    @Test
    public void failedDownloadShowsItsToastAndAppliesTheCachedPolicy() throws Exception {
        context.getSharedPreferences("MDM_HOME_POLICY", Context.MODE_PRIVATE).edit()
                .putString("MDM_HOME_POLICY_KEY", POLICY).commit();
        serve("device-1.json", WEB_POLICY.getBytes());
        configure("wrong-key");
        start();
        assertEquals("Failed to fetch the MdmHomePolicy API from server. Please contact your administrator.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("App One", label(0));
    }

    /**
     * With no active network the offline toast shows and the cached POLICY is applied without any
     * request.
     */
    @Test
    public void offlineStartShowsItsToastAndAppliesTheCachedPolicy() {
        context.getSharedPreferences("MDM_HOME_POLICY", Context.MODE_PRIVATE).edit()
                .putString("MDM_HOME_POLICY_KEY", POLICY).commit();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertTrue(ShadowToast.showedToast("Could not connect to internet. Please try after some times."));
        assertEquals("App One", label(0));
    }

    /**
     * Worked example: sorted orders 1, 3, 4 put App One in slot 0 and App Three in slot 2; slot 1
     * has no order 2 and slot 3 belongs to not.installed, so both are null.
     */
    @Test
    public void approvedAppsArePlacedByOrderWithEmptySlots() {
        MainActivity activity = applied(POLICY);
        assertEquals(4, MainActivity.appEntries.size());
        assertNull(MainActivity.appEntries.get(1));
        assertEquals("App Three", label(2));
        assertNull(MainActivity.appEntries.get(3));
        GridView grid = activity.findViewById(R.id.grd_allApps);
        // Binds slot 0 straight through the adapter, with no view to reuse.
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("App One", ((TextView) item.findViewById(R.id.txt_label)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.img_icon)).getDrawable());
        // 105 dp is 70 dp times the policy's scale of 1.5.
        assertEquals((int) (105 * Resources.getSystem().getDisplayMetrics().density), grid.getRequestedColumnWidth());
    }

    /**
     * An empty list still gives one slot, a null, rather than an empty grid.
     */
    @Test
    public void emptyApplicationsGiveOneEmptySlot() {
        applied("{\"applications\": []}");
        assertEquals(1, MainActivity.appEntries.size());
        assertNull(MainActivity.appEntries.get(0));
    }

    /**
     * Both web entries become dynamic shortcuts; a label is the title, or the URL when the title
     * is empty, and the launch target is web-shortcut.
     */
    @Test
    public void webEntriesBecomeDynamicShortcutsAndGridItems() {
        applied(WEB_POLICY);
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        assertEquals("Example", label(0));
        assertEquals("https://example.org", label(1));
        assertEquals("web-shortcut", MainActivity.appEntries.get(0).launchTarget);
    }

    @Test
    public void webShortcutRules() {
        // 11 web entries with orders 1 to 11; only 10 become shortcuts, and slot 10, for order 11,
        // stays empty.
        StringBuilder many = new StringBuilder("{\"applications\": [");
        for (int order = 1; order <= 11; order++) {
            many.append(order == 1 ? "" : ",").append("{\"order\": ").append(order).append(", \"type\": \"web\", \"value\": \"site")
                    .append(order).append(".example\", \"title\": \"Site ").append(order).append("\"}");
        }
        // WEB_POLICY goes first, so the 11-entry policy must replace its 2 shortcuts rather than
        // add to them.
        MainActivity activity = applied(WEB_POLICY);
        activity.applyPolicy(many.append("]}").toString());
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        assertEquals(10, shortcutManager.getDynamicShortcuts().size());
        assertEquals("Site 10", label(9));
        assertNull(MainActivity.appEntries.get(10));

        // Back to 2 shortcuts: none of the previous 10 are kept.
        activity.applyPolicy(WEB_POLICY);
        assertEquals(2, shortcutManager.getDynamicShortcuts().size());
        // With only com.example.browser installed the intent names no component; once a
        // com.android.chrome activity exists, that package is named explicitly.
        assertNull(activity.buildBrowserIntent("https://example.com").getComponent());
        install("com.android.chrome", "Chrome", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        assertEquals("com.android.chrome", activity.buildBrowserIntent("https://example.com").getComponent().getPackageName());
    }

    @Test
    public void tappingAnAppStartsItAndAnEmptySlotDoesNothing() {
        MainActivity activity = applied(POLICY);
        // Position 1 is an empty slot in POLICY, so the click starts nothing.
        activity.appGrid.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.appGrid.performItemClick(null, 0, 0);
        assertEquals("app1", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void tappingAWebItemOpensItsUrl() {
        // The scheme-less URL of slot 0 opens as an ACTION_VIEW intent with https added.
        MainActivity activity = applied(WEB_POLICY);
        activity.appGrid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com", started.getDataString());
    }

    @Test
    public void servedImageBecomesTheWallpaperAndIsReported() throws Exception {
        // change_image true with a PNG served; the PNG is read from the sample folder relative to
        // the working directory.
        serve("device-1.json", "{\"change_image\": true, \"applications\": []}".getBytes());
        serve("device-1.png", Files.readAllBytes(new java.io.File("stubs/sample/device-1.png").toPath()));
        configure("group-1");
        start();
        // The wallpaper is set and the device reports it through /MdmHomeImageEnd.
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(server.requests.contains("/MdmHomeImageEnd?device_id=device-1"));
    }

    @Test
    public void noImageLeavesTheWallpaperAlone() throws Exception {
        // No PNG is served, so the image request gets 204; the wallpaper stays unset and nothing
        // is reported.
        serve("device-1.json", "{\"change_image\": true, \"applications\": []}".getBytes());
        configure("group-1");
        start();
        assertNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("/MdmHomeImageEnd")));
    }

    @Test
    public void policyIsDownloadedEveryMinuteWhileStarted() throws Exception {
        // One download at start and another after one minute of main-looper time; after pause and
        // stop, three more minutes bring none.
        serve("device-1.json", POLICY.getBytes());
        configure("group-1");
        start();
        assertEquals(1, policyDownloads());
        // idleFor moves the looper's clock forward and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, policyDownloads());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(2, policyDownloads());
    }
}
