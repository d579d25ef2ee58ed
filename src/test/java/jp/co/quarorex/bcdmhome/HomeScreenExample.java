/*
 * Runs the home screen end to end in one JUnit method. A local MdmServer serves a policy folder,
 * the Robolectric package manager is filled from that policy, the managed configuration points at
 * the server, and the activity starts with AsyncTasks run in line. Packages and configuration must
 * be in place before the activity is built, since its startup fetches and applies the policy. It
 * then prints each grid slot and the wallpaper state and renders the window over the wallpaper
 * into a PNG.
 */
package jp.co.quarorex.bcdmhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import home.AppEntry;
import mdmserver.MdmServer;

/**
 * The start: opens the home screen under Robolectric against the stand-in server, doing only the
 * host's part, prints what it holds and saves it as target/home-screen.png. Not one of the tests:
 *   mvn -B -q test -Dtest=HomeScreenExample -Dsurefire.failIfNoSpecifiedTests=false
 * -Dmdm.folder=DIR serves another folder than stubs/sample (device "device-1", group key "group-1").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenExample {
    @Test
    public void openHomeScreen() throws Exception {
        // Relative to the working directory, normally the module root under Maven; the folder must
        // hold device-1.json, the file read just below.
        Path folder = Paths.get(System.getProperty("mdm.folder", "stubs/sample"));
        // Port 0 lets the system pick a free port; the key must equal the group key passed to
        // configure below, or every request gets 403.
        MdmServer server = new MdmServer(folder, 0, "group-1");
        Application device = RuntimeEnvironment.getApplication();

        // The device: every app the policy names but the last is installed, and a browser.
        JSONArray applications = new JSONObject(new String(Files.readAllBytes(folder.resolve("device-1.json"))))
                .getJSONArray("applications");
        // Only entries of type "app" are collected as packages; other types are left out of the
        // installs.
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < applications.length(); i++) {
            if (applications.getJSONObject(i).getString("type").equals("app")) {
                packages.add(applications.getJSONObject(i).getString("value"));
            }
        }
        // The last app stays uninstalled so its slot shows empty; with 3 packages only the first 2
        // are installed, and Math.max keeps the bound at 0 when there are none.
        for (String packageName : packages.subList(0, Math.max(0, packages.size() - 1))) {
            // Text after the last dot, e.g. "com.example.mail" gives "mail"; a name without a dot
            // is used whole, since lastIndexOf gives -1.
            String label = packageName.substring(packageName.lastIndexOf('.') + 1);
            MainActivityTest.install(packageName, label, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        }
        // An activity for ACTION_VIEW on https URLs, so web slots have something to open.
        MainActivityTest.install("com.example.browser", "Browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);

        // The managed configuration, as a device-management console sets it.
        MainActivityTest.configure(server.url(), "group-1");

        // AsyncTask work runs on the calling thread; its results are still posted to the main
        // looper, which the idle below drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() drives create, start and resume, so the activity's startup work, including the
        // policy request, happens here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // appEntries is static on MainActivity, one item per slot, null for an empty one.
        for (int position = 0; position < MainActivity.appEntries.size(); position++) {
            AppEntry entry = MainActivity.appEntries.get(position);
            System.out.println("slot " + position + ": "
                    + (entry == null ? "(empty)" : entry.label + " -> " + entry.launchTarget));
        }
        // The shadow gives null when no wallpaper was set, printed as unchanged.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(device)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        System.out.println("wallpaper: " + (wallpaper == null ? "unchanged"
                : wallpaper.getWidth() + "x" + wallpaper.getHeight() + " image from the server"));

        // The system draws the wallpaper behind the home screen's window.
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup() has already laid out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        if (wallpaper != null) {
            // Stretched over the whole bitmap, ignoring aspect ratio, because the system draws the
            // wallpaper outside the window.
            canvas.drawBitmap(wallpaper, null, new Rect(0, 0, shot.getWidth(), shot.getHeight()), null);
        }
        // Drawn after the wallpaper so the window's content lies on top of it.
        screen.draw(canvas);
        // The target folder must already exist, as Maven's build creates it; FileOutputStream
        // creates no folders.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/home-screen.png");
        server.stop();
    }
}
