/*
 * Runs a managed home screen that shows the apps and web links allowed by a policy. It reads the
 * server URL, group key and device id from the managed configuration, downloads a JSON policy from
 * that server and caches it in shared preferences. applyPolicy is where a policy takes effect: it
 * clears the old shortcuts, lets loadApplications rebuild the static appEntries list in policy
 * order, then setupGrid binds that list to the GridView. If the policy sets change_image, three
 * tasks run in a chain: fetch a bitmap, set it as the wallpaper, then report completion to the
 * server. The policy is fetched on resume and then once a minute while the activity is started,
 * and the cached policy is used when a fetch fails or the device is offline at creation.
 */
package jp.co.quarorex.bcdmhome;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import base.BaseActivity;

import home.AppEntry;
import home.AppListAdapter;
import home.ItemClickListener;
import home.OrderComparator;

import shortcut.ShortcutEntry;
import shortcut.ShortcutHelper;
import shortcut.ShortcutRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jp.co.quarorex.sfhome.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端末のMDM Home画面の表示及びページを表示する
 */
public class MainActivity extends BaseActivity {
    /**
     * Static, and onCreate assigns it, so it holds the most recently created instance until the
     * next onCreate.
     */
    public static MainActivity currentActivity;
    /**
     * Static list that loadApplications rebuilds and setupGrid hands to the adapter. A null
     * element is a placeholder for a policy position that could not be filled, so the adapter
     * receives nulls. applyPolicy sets the list to null before rebuilding it.
     */
    public static ArrayList<AppEntry> appEntries;
    /**
     * Assigned at the start of loadApplications. buildBrowserIntent and addWebShortcut read it, so
     * they only work after loadApplications has run. createWebShortcut is called from inside that
     * method, after the assignment.
     */
    public PackageManager packageManager;
    /**
     * Collects every web shortcut built for the current policy. The whole list is passed to
     * ShortcutHelper each time one is added, and applyPolicy replaces it with an empty list.
     */
    public ArrayList<ShortcutEntry> shortcutEntries = new ArrayList<>();
    public GridView appGrid;
    /**
     * Static copy of the last policy JSON that parsed successfully. loadApplications reads its
     * applications array and applyPolicy reads its change_image flag.
     */
    public static JSONObject policy;

    /**
     * readRestrictions fills these three fields. They default to empty strings so that fetchPolicy
     * can tell when no configuration has been supplied.
     */
    public String serverUrl = "";
    public String groupKey = "";
    public String deviceId = "";
    /**
     * Created on the thread that builds the activity, so refreshTask and its reposts run on the
     * main thread.
     */
    public final Handler handler = new Handler();
    /**
     * The gap between periodic policy fetches: 60000 ms, which is one minute.
     */
    public final int refreshIntervalMs = 60000;
    public Runnable refreshTask;
    /**
     * Icon scale factor kept as the policy's string. "1.0" is the default, and applyPolicy
     * restores it before each policy is read.
     */
    public String iconSize = "1.0";

    // GridViewにアプリを表示する関数。
    public final void setupGrid() {

        appGrid = findViewById(R.id.grd_allApps);
        // A null, empty or "1.0" size uses the fixed 75 dp column, which equals 15 + 60 × 1.0 from
        // the formula below.
        if (iconSize == null || iconSize.isEmpty() || iconSize.equals("1.0")){
            appGrid.setColumnWidth((int) (75 * Resources.getSystem().getDisplayMetrics().density));
        }else{
            // The column is 15 dp of padding plus 60 dp scaled by iconSize, converted to pixels
            // with the screen density. For "1.5" at density 2.0: (15 + 90) × 2.0 = 210 px.
            appGrid.setColumnWidth((int) ((15 + ( 60 * Float.parseFloat(iconSize))) * Resources.getSystem().getDisplayMetrics().density));
        }
        // A new adapter is built on every call, so it always reflects the current static list and
        // icon size.
        AppListAdapter adapter = new AppListAdapter(this, appEntries, iconSize);
        adapter.notifyDataSetChanged();
        appGrid.invalidateViews();
        appGrid.setAdapter(adapter);
    }

    // 作成したWebショートカットを指定IDで探し、アプリ一覧に追加する。
    public final void addWebShortcut(String id) {

        try {
            // Only the dynamic shortcuts already registered through ShortcutHelper are searched,
            // so createWebShortcut must register the shortcut before calling this.
            List<ShortcutEntry> entryList = ShortcutHelper.getDynamicShortcuts(this.getApplicationContext());
            for (final ShortcutEntry entry : entryList) {

                // The search stops at the first shortcut whose id matches, for example "id3" for
                // policy order 3.
                if (entry.id.equals(id)) {
                    final AppEntry appEntry = new AppEntry();
                    appEntry.label = entry.longLabel;
                    appEntry.id = entry.id;
                    // The icon comes from the activity that resolves the shortcut's last intent.
                    // getActivityIcon throws NameNotFoundException when no activity matches that
                    // intent, and the catch below handles it.
                    appEntry.icon = packageManager.getActivityIcon(entry.intents[entry.intents.length - 1]);
                    // This marker sets web entries apart from app entries, whose launchTarget
                    // holds a package name.
                    appEntry.launchTarget = "web-shortcut";
                    // The entry is appended at the end of the list, so its grid position depends
                    // on how far the order loop in loadApplications has got.
                    MainActivity.appEntries.add(appEntry);
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, no entry and no null placeholder are added, so every later
            // item moves up one grid position.
            Log.e("MainActivity","Failed to load the web shortcuts.");
            this.showToast("Failed to load the web shortcuts.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        currentActivity = this;
        // Starts as false, so if the connectivity check throws, the device is treated as offline.
        boolean isInternetConnected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Objects.requireNonNull(connectivityManager);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A connection that is still being set up counts as connected.
            isInternetConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        } catch (Exception e) {
            Log.e("MainActivity","error checkInternetStatus");
        }

        if(isInternetConnected){
            // When online, only the configuration is read here. The policy itself is fetched by
            // onResume, which runs after onCreate.
            readRestrictions();
        } else {
            // The toast is posted through the main looper, the same pattern showToast uses.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Could not connect to internet. Please try after some times.", Toast.LENGTH_LONG).show();
                }
            });

            // When offline, the last cached policy is applied, if there is one.
            loadCachedPolicy();
        }
        
        // BackPressCallback is created enabled and its handler does nothing, so back presses are
        // consumed and never leave the home screen.
        OnBackPressHelper.register(this, new BackPressCallback());
    }

    /**
     * Parses the policy text and rebuilds the home screen from it. If the text is not valid JSON,
     * the constructor throws before the assignment, so the previous policy and grid stay as they
     * were.
     */
    public final void applyPolicy(String responseJson) {
        try {
            policy = new JSONObject(responseJson);
            final Context context = getApplicationContext();
            /**
             * I am removing dynamic shortcuts
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // Dynamic shortcuts exist from API 25 (N_MR1), so only devices at that level or
                // higher clear them here.
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeAllDynamicShortcuts();
            }
            /**
             * Removes the stored shortcuts and walks the registered shortcut listeners
             */
            ShortcutHelper.getShortcutStore(context).removeAllShortcuts();
            for (ShortcutRecord record : ShortcutHelper.getChangeListeners(context)) {
                // Each listener record is only null-checked. requireNonNull throws
                // NullPointerException for a null record, and that exception is not caught in this
                // method.
                Objects.requireNonNull(record);
            }

            // These resets make sure a policy without icon_size goes back to the default size and
            // that shortcuts from the previous policy are not sent again.
            appEntries = null;
            iconSize = "1.0";
            shortcutEntries = new ArrayList<>();

            // isNull is true both when the key is missing and when its value is JSON null, so
            // either case keeps "1.0".
            if(policy != null && !policy.isNull("icon_size")){
                iconSize = policy.getString("icon_size");
            }

            // The order matters: loadApplications fills appEntries, which setupGrid gives to the
            // adapter, and setupGrid assigns appGrid, which the next statement uses.
            loadApplications();
            setupGrid();

            appGrid.setOnItemClickListener(new ItemClickListener(this));
            try {
                // A missing change_image key throws JSONException, which the inner catch logs. The
                // grid has already been set up by then, so only the wallpaper step is skipped.
                if ((Boolean) policy.get("change_image")) {
                    // The image task runs in the background, so applyPolicy returns before the
                    // wallpaper is changed.
                    new ImageFetchTask().execute();
                } else {
                    Log.i(this.getClass().getSimpleName(), "Mdm Home Policy applied successfully.");
                }
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), "Failed to get the image validation properties.");
            }
        } catch (JSONException exception) {
            Log.e(this.getClass().getSimpleName(), "Fail to load the approved application.");
        }
    }

    // キャッシュされたポリシーを読み出し、適用する。
    public final void loadCachedPolicy() {
        // Checking cached response
        SharedPreferences settings = getApplicationContext().getSharedPreferences("MDM_HOME_POLICY", MODE_PRIVATE);
        // An empty default means there is no cache. A 204 reply from the server also stores an
        // empty string, so in that case nothing is applied.
        final String responseJson = settings.getString("MDM_HOME_POLICY_KEY", "");

        if (!TextUtils.isEmpty(responseJson)) {
            applyPolicy(responseJson);
        }
    }

    // ShortcutHelperでホーム画面に作成したWebショートカットのリストアップする。
    public final void createWebShortcut(final int order, String value, String title) {
        try {
            // if title is empty then it set as url in title
            if (title == null || title.isEmpty()) title = value;

            // if url starts without http, https:// is added
            if (!value.startsWith("http")) value = "https://" + value;

            // Built while loadApplications is running, after packageManager has been assigned.
            Intent shortcutIntent = buildBrowserIntent(value);

            final Context context = getApplicationContext();
            final ShortcutEntry shortcut = new ShortcutEntry();
            shortcut.context = context;
            // The id comes from the policy order, for example "id4" for order 4. addWebShortcut
            // finds the shortcut again by this same id.
            shortcut.id = "id" + order;
            shortcut.shortLabel = "web-shortcut";
            // longLabel holds the title, and addWebShortcut uses it as the grid label.
            shortcut.longLabel = title;
            shortcut.icon = IconCompat.createWithResource(context.getResources(), context.getPackageName(), R.drawable.ic_launcher_foreground);
            shortcut.intents = new Intent[] {shortcutIntent};
            if (TextUtils.isEmpty(shortcut.shortLabel)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (shortcut.intents == null || shortcut.intents.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }
            // The shortcut is added to shortcutEntries before the registration call, so it stays
            // in the list even if addDynamicShortcuts throws.
            this.shortcutEntries.add(shortcut);
            ShortcutHelper.addDynamicShortcuts(this.getApplicationContext(), this.shortcutEntries);
            // The grid entry is created only after the shortcut has been registered.
            this.addWebShortcut("id" + order);
        } catch (IllegalArgumentException exception) {
            // Any IllegalArgumentException ends up here, including the label and intent checks
            // above. No grid entry and no null placeholder are added for this position.
            Log.e(this.getClass().getSimpleName(), "Maximum number of dynamic shortcuts exceeded.");
        }
    }

    // ブラウザを開くためのActivityを作成する処理。
    public final Intent buildBrowserIntent(String value) {
        // Android 13 (33) and later
        Intent browserIntent;
        // On API 33 and later, every activity that can view the URL is listed with MATCH_ALL, and
        // the first one whose label equals the browser name (ignoring case) is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(value));
            List<ResolveInfo> browserList = this.packageManager.queryIntentActivities(browserIntent,PackageManager.MATCH_ALL);
            ResolveInfo chromeBrowser = null;
            for (ResolveInfo browser : browserList) {
                if (browser.loadLabel(this.packageManager).toString().equalsIgnoreCase("Chrome")) {
                    chromeBrowser = browser;
                    break;
                }
            }

            // open the URL directly in Chrome when it is found
            if (chromeBrowser != null) {
                // When such an activity is found, the intent is pinned to that component and
                // started in a new task. When none is found, the intent stays an implicit VIEW
                // intent with no flags.
                ComponentName cn = new ComponentName(chromeBrowser.activityInfo.applicationInfo.packageName,chromeBrowser.activityInfo.name);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                browserIntent.setComponent(cn);
            }
        } else {
            try {
                // Below API 33, getApplicationInfo throws NameNotFoundException when the browser
                // package is not installed, and the catch falls back to an implicit VIEW intent.
                this.packageManager.getApplicationInfo("com.android.chrome", 0);
                browserIntent = this.packageManager.getLaunchIntentForPackage("com.android.chrome");
            } catch (PackageManager.NameNotFoundException e) {
                browserIntent = new Intent(Intent.ACTION_VIEW);
            }
            // The URL is set on whichever intent was chosen in this branch.
            browserIntent.setData(Uri.parse(value));
        }
        return browserIntent;
    }

    /**
     * Rebuilds appEntries from the policy. For each order value from 1 to the largest order, it
     * adds the matching launcher app, a web shortcut entry, or a null placeholder. Example: orders
     * 1 and 3 are installed apps and order 4 is a web link, so the list becomes app1, null, app3,
     * web4.
     */
    public final void loadApplications() {
        try {
            Log.i(this.getClass().getSimpleName(), "Load Application method Starts");
            packageManager = getPackageManager();
            appEntries = new ArrayList<>();
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities in the launcher category are candidates, so a package with no
            // launcher activity cannot be matched.
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(launcherIntent, 0);
            final ArrayList<JSONObject> projectApplications = new ArrayList<>();
            // If the policy has no applications key, this throws JSONException. The outer catch
            // then logs and shows a toast, and appEntries stays the empty list created above.
            final JSONArray approvedApplication = (JSONArray) policy.get("applications");
            // An empty applications array produces a single null entry.
            if (approvedApplication.length() > 0) {
                for (int appIndex = 0; appIndex < approvedApplication.length(); appIndex++) {
                    projectApplications.add(approvedApplication.getJSONObject(appIndex));
                }
                // After sorting with OrderComparator, the last element's order is taken as the
                // upper bound of the loop.
                Collections.sort(projectApplications, new OrderComparator());
                int webShortcutCount = 0;
                JSONObject lastElem = projectApplications.get(projectApplications.size() - 1);
                // If that last element is an empty object, the loop is skipped and appEntries
                // stays empty.
                if (lastElem.length() > 0) {
                    int maxOrder = (int) lastElem.get("order");
                    // Positions start at 1. Any order value that no entry has becomes a null
                    // placeholder in the else branch below.
                    for (int order = 1; order <= maxOrder; order++) {
                        JSONObject app = null;
                        try {
                            for (JSONObject localApp : projectApplications) {
                                // The first entry with this order wins, so a duplicate order value
                                // is ignored.
                                if (order == (int)localApp.get("order")) {
                                    app = localApp;
                                    break;
                                }
                            }
                        } catch (JSONException exception) {
                            Log.e(this.getClass().getSimpleName(), "Failed to find the application.");
                            // An entry without an order key throws partway through the search. app
                            // is reset to null, so this position gets a placeholder.
                            app = null;
                        }
                        if (app != null && order == (int)app.get("order")) {
                            // Only the types "app" and "web" are handled. An entry with any other
                            // type adds nothing, so later entries move up one position.
                            if (app.get("type").equals("app")) {
                                ResolveInfo projectApp = null;
                                try {
                                    String value = (String) app.get("value");
                                    for (int activityIndex = 0; activityIndex < availableActivities.size(); activityIndex++) {
                                        // Matches the configured package name against the launcher
                                        // activities and takes the first activity of that package.
                                        if (value.equals(availableActivities.get(activityIndex).activityInfo.packageName)) {
                                            projectApp = availableActivities.get(activityIndex);
                                            break;
                                        }
                                    }
                                } catch (JSONException exception) {
                                    Log.e(this.getClass().getSimpleName(), "Failed to get the package information.");
                                }
                                if (projectApp != null) {
                                    AppEntry appEntry = new AppEntry();
                                    appEntry.label = projectApp.loadLabel(packageManager);
                                    // For apps, both id and launchTarget are the package name.
                                    appEntry.id = projectApp.activityInfo.packageName;
                                    appEntry.icon = projectApp.activityInfo.loadIcon(packageManager);
                                    appEntry.launchTarget = projectApp.activityInfo.packageName;
                                    appEntries.add(appEntry);
                                } else{
                                    // A policy app that is not installed, or has no launcher
                                    // activity, keeps its position as a null placeholder.
                                    appEntries.add(null);
                                }
                            } else if (app.get("type").equals("web")) {
                                // 25 is the android 7.1.1 that supports shortcuts so we take
                                // condition for the above Android 7.1.1 Version
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                    // below Android 10 up to 5 shortcuts, from Android 10 up to 10 shortcuts
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && webShortcutCount < 5) {
                                        this.createWebShortcut((int)app.get("order"), (String)app.get("value"), (String) app.get("title"));
                                        webShortcutCount++;
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && webShortcutCount < 10) {
                                        this.createWebShortcut((int)app.get("order"), (String)app.get("value"), (String) app.get("title"));
                                        webShortcutCount++;
                                    }else{
                                        appEntries.add(null);
                                    }
                                }else{
                                    // Below API 25 there are no dynamic shortcuts, so every web
                                    // link becomes a placeholder.
                                    appEntries.add(null);
                                }

                            }
                        }
                        else{
                            appEntries.add(null);
                        }
                    }
                }
            }else{
                appEntries.add(null);
            }
        } catch (JSONException exception) {
            Log.e(this.getClass().getSimpleName(), "Failed to create the application.");
            this.showToast("Failed to create the application.");
        }
    }


    @Override
    public final void onDestroy() {
        // Removes any pending refresh so it cannot run after the activity is destroyed.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The configuration is read again on every resume, so a change made while the app was in
        // the background is used by the fetch that follows.
        readRestrictions();
        fetchPolicy();
    }

    @Override
    public final void onStart() {
        // The task reposts itself after each run, which gives a fetch every refreshIntervalMs. The
        // first run is delayed as well, because onResume has already fetched.
        refreshTask = new Runnable() {
            public void run() {
                readRestrictions();
                fetchPolicy();
                handler.postDelayed(refreshTask, refreshIntervalMs);
            }
        };

        // Scheduled in onStart and removed in onStop, so periodic fetching only happens while the
        // activity is started.
        handler.postDelayed(refreshTask, refreshIntervalMs);
        super.onStart();
    }

    @Override
    public final void onStop() {
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }

    public final void fetchPolicy() {
        // The fetch is skipped only when all three values are empty. If any one is set, the
        // request goes ahead with the others empty.
        if (serverUrl.isEmpty() && groupKey.isEmpty() && deviceId.isEmpty()) {
            this.showToast("Managed configuration is not set on this device.");
        } else {
            // A new task is created for each call, because an AsyncTask instance can only be
            // executed once.
            new PolicyFetchTask().execute();
        }
    }

    public final void showToast(final String message) {
        // Posting to the main looper lets this method be called from worker threads, as
        // setWallpaper does from ImageFetchTask.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run() {
                Context context = getApplicationContext();
                final String displayMessage = message + " Please contact your administrator.";
                Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show();

            }
        });
    }

    public final void readRestrictions() {
        RestrictionsManager restrictionsManager;
        Bundle restrictionsBundle;
        try {
            restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
            Objects.requireNonNull(restrictionsManager);
            restrictionsBundle = restrictionsManager.getApplicationRestrictions();
            // An empty restrictions bundle leaves all three fields unchanged.
            int size = restrictionsBundle.keySet().size();

            if (size > 0) {
                // Keys are copied only when present, so a key that is removed later keeps its
                // previous value in this instance.
                if (restrictionsBundle.containsKey("server_url")) {
                    this.serverUrl = restrictionsBundle.getString("server_url");
                }
                if (restrictionsBundle.containsKey("group_key")) {
                    this.groupKey = restrictionsBundle.getString("group_key");
                }
                if (restrictionsBundle.containsKey("device_id")) {
                    this.deviceId = restrictionsBundle.getString("device_id");
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the fields keep their earlier values.
            Log.e("MainActivity","error getManagedConfiguration");
        }
    }

    // DMSサーバからに設定したピリシーをダウンロードし、処理するタスク。
    public final class PolicyFetchTask extends AsyncTask<Void, Void, String> {
        // 送信するREST APIを定義
        public final String url = serverUrl.concat("MdmHomePolicy").concat("?device_id=")
                .concat(deviceId).concat("&version=").concat("1.0.3");

        /**
         * Sends a GET request with the group key as a header. A 200 reply is read, cached and
         * returned. A 204 reply clears the cache and returns the NO CONTENT sentinel. Any other
         * status or an IOException returns null.
         */
        @Override
        public final String doInBackground(Void... voids) {
            String response = null;
            HttpURLConnection httpConn = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            // 指定したURLへのGETリクエストを実施する。
            try {
                httpConn = (HttpURLConnection) new URL(this.url).openConnection();
                httpConn.setRequestProperty("X-SPPMKEY", groupKey);

                int responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConn.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line keeps a trailing newline. JSON parsing treats that as
                        // whitespace.
                        result.append(line).append("\n");
                    }

                    SharedPreferences settings = getApplicationContext().getSharedPreferences("MDM_HOME_POLICY", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("MDM_HOME_POLICY_KEY", result.toString());
                    // commit writes synchronously. That is acceptable here because doInBackground
                    // runs off the main thread.
                    editor.commit();

                    response = result.toString();
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("MDM_HOME_POLICY", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("MDM_HOME_POLICY_KEY", "");
                    editor.commit();

                    // This sentinel lets onPostExecute tell an empty policy apart from a failed
                    // request, which returns null.
                    response = "NO CONTENT";
                } else {
                    Log.e("MainActivity", responseCode + " : Failed to fetch the MdmHomePolicy API from server.");
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Failed to fetch the MdmHomePolicy API from server.");
            } finally {
                // The reader and stream are closed and the connection released in every case.
                // Fields that were never assigned are skipped by the null checks.
                try {
                    if (Objects.nonNull(bufferedReader)) {
                        bufferedReader.close();
                    }
                    if (Objects.nonNull(inputStream)) {
                        inputStream.close();
                    }
                    if (Objects.nonNull(httpConn)) {
                        httpConn.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("MainActivity", "Data is not set on the InputStream or BufferReader.");
                }
            }
            return response;
        }

        @Override
        public final void onPostExecute(String response) {
            // Runs on the main thread. After a failure or an empty policy, control falls through
            // to loadCachedPolicy. A successful reply is applied and returns early.
            if (response == null) {
                showToast("Failed to fetch the MdmHomePolicy API from server.");
            } else if (response.equals("NO CONTENT")) {
                Log.i("MainActivity", "MDM Home policy is not set on this device.");
            } else {
                applyPolicy(response);
                return;
            }

            // After a failure this reapplies the last successful policy. After a 204 the cache was
            // just emptied, so nothing is applied.
            loadCachedPolicy();
        }
    }

    public final class ImageFetchTask extends AsyncTask<Void, Void, String> {
        /**
         * The URL is built from serverUrl and deviceId when the task is constructed, so serverUrl
         * must already end with the path separator.
         */
        public final String url = serverUrl.concat("MdmHomeImage").concat("?device_id=").concat(deviceId);

        @Override
        public final String doInBackground(Void... voids) {
            String response = null;
            HttpURLConnection httpConn = null;
            InputStream inputStream = null;

            try {
                httpConn = (HttpURLConnection) new URL(this.url).openConnection();
                httpConn.setRequestProperty("X-SPPMKEY", groupKey);

                int responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConn.getInputStream();
                    // decodeStream returns null for data it cannot decode. response then stays
                    // null and onPostExecute shows the failure toast.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (Objects.nonNull(bitmap)) {
                        // Sets the wallpaper on the worker thread. The result is "SUCCESS", or
                        // null if setting failed.
                        response = setWallpaper(MainActivity.this, bitmap);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    response = "NO CONTENT";
                } else {
                    Log.e("MainActivity", responseCode + "Failed to fetch the MdmHomeImage API from server.");
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Failed to fetch the MdmHomeImage API from server.");
            } finally {
                try {
                    if (Objects.nonNull(inputStream)) {
                        inputStream.close();
                    }
                    if (Objects.nonNull(httpConn)) {
                        httpConn.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("MainActivity", "Data is not set on the InputStream or BufferReader.");
                }
            }
            return response;
        }

        @Override
        public final void onPostExecute(String response) {
            if (response == null) {
                MainActivity.this.showToast("Failed to fetch the MdmHomeImage API from server.");
            } else if (response.equals("NO CONTENT")) {
                Log.i("MainActivity", "MDM Home Wallpaper is not set on this device.");
            } else {
                // The status report is sent only after the wallpaper has been set successfully.
                new WallpaperStatusTask().execute();
            }
        }
    }

    /**
     * Returns "SUCCESS" or null. The failure toast can be shown from a worker thread because
     * showToast posts to the main looper.
     */
    public static String setWallpaper(MainActivity mainActivity, Bitmap bitmap) {
        String response = null;
        try {
            WallpaperManager.getInstance(mainActivity.getBaseContext()).setBitmap(bitmap);
            response = "SUCCESS";
        } catch (IOException | IllegalArgumentException ex) {
            Log.e(MainActivity.class.getSimpleName(), ex.getMessage(), ex);
            mainActivity.showToast("Failed to set the wallpaper to this device.");
        }
        return response;
    }

    public final class WallpaperStatusTask extends AsyncTask<Void, Void, String> {
        /**
         * Reports to the server that the wallpaper has been applied. Only a 200 reply gives a
         * non-null response, so a 204 is treated as a failure here.
         */
        public final String url = serverUrl.concat("MdmHomeImageEnd").concat("?device_id=").concat(deviceId);

        @Override
        public final String doInBackground(Void... voids) {
            String response = null;
            HttpURLConnection httpConn = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            try {
                httpConn = (HttpURLConnection) new URL(this.url).openConnection();
                httpConn.setRequestProperty("X-SPPMKEY", groupKey);

                int responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConn.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line).append("\n");
                    }

                    // The body is kept only so onPostExecute can check for null. Its content is
                    // not read.
                    response = result.toString();
                } else {
                    Log.e("MainActivity", responseCode + " : Failed to send the wallpaper applied status to the server.");
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Failed to send the wallpaper applied status to the server.");
            } finally {
                try {
                    if (Objects.nonNull(bufferedReader)) {
                        bufferedReader.close();
                    }
                    if (Objects.nonNull(inputStream)) {
                        inputStream.close();
                    }
                    if (Objects.nonNull(httpConn)) {
                        httpConn.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("MainActivity", "Data is not set on the InputStream or BufferReader.");
                }
            }
            return response;
        }

        @Override
        public final void onPostExecute(String response) {
            // Only the outcome is reported: a toast on failure, a log line on success.
            if (response == null) {
                MainActivity.this.showToast("Failed to send the wallpaper applied status to the server.");
            } else {
                Log.i("MainActivity", "Mdm Home Wallpaper applied successfully.");
            }
        }
    }
}
