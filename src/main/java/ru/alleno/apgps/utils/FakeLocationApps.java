/*
 * Detects installed apps other than this one that request the mock-location permission and are not
 * on an exclusion list of package names. The exclusion list starts as a built-in set plus names
 * cached in a private file. A background thread then replaces it with the server's list and
 * rewrites that cache. IsFakeAppsInstalled rescans installed packages at most once per
 * fifteen-minute window and returns the stored result in between. Each package name it finds is
 * reported to the server at most once, and reported names are remembered in shared preferences.
 */
package ru.alleno.apgps.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apgps.networking.IGPSNetworking;
import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;

@TargetApi(9)
public class FakeLocationApps {
    /**
     * Result of the last scan; false until the first scan runs.
     */
    private boolean _isFakeAppsInstalled;
    /**
     * Shared preferences file whose keys are the package names already reported to the server.
     */
    private final String APP_PREFS = "FakeApps";
    /**
     * Joined to the app's files directory by File(parent, child), so the leading slash still
     * yields a path inside that directory.
     */
    private final String FAKE_APPS_LIST_FILE_NAME = "/.fakeapps";

    /**
     * Package names that never count as fake, even when they request the permission. It is wrapped
     * in an ArrayList because the fixed-size list from Arrays.asList would throw on the addAll and
     * clear calls made later.
     */
    private final List<String> exceptionalFakeLocationAppsList = new ArrayList<>(Arrays.asList(
            "com.lenovo.lsf.device",
            "com.android.calendar",
            "com.android.mms",
            "com.android.contacts",
            "com.android.fmradio",
            "com.samsung.android.messaging",
            "com.sec.android.app.deskhomescreen",
            "com.sec.enterprise.knox.cloudmdm.smdms",
            "com.asus.gallery",
            "com.lenovo.safecenter",
            "com.pyrsoftware.pokerstars.net",
            "com.gau.go.launcherex",
            "com.lbe.parallel.intl",
            "com.sec.android.app.clockpackage",
            "com.cooee.launcherS4",
            "com.sonymobile.mirrorlink.server11",
            "com.samsung.android.app.mirrorlink",
            "com.zte.handservice",
            "com.sonyericsson.android.camera3d",
            "com.lge.systemservice",
            "com.letv.android.remotecontrol",
            "com.samsung.android.app.storyalbumwidget",
            "com.android.mmi",
            "com.mediatek.factorymode",
            "com.htc.task",
            "com.uplus.ipagent",
            "com.xcheng.midtest",
            "com.location.provider",
            "com.samsung.android.service.travel",
            "com.stac.aok",
            "com.lge.gnsspostest",
            "com.android.settings",
            "com.lct.factorytest",
            "com.DeviceTest",
            "com.android.factory_mmi2",
            "com.pyrsoftware.pokerstars.ruso",
            "com.sec.android.app.shealth",
            "com.sonyericsson.android.camera",
            "com.jiubang.goscreenlock",
            "com.htc.autobot.cargps.provider",
            "com.sec.android.app.tmserver",
            "com.samsung.android.tripwidget",
            "com.lenovo.safecenter.hd",
            "com.lguplus.common.lgugpson",
            "com.smartcomroot",
            "com.lguplus.mobile.cs",
            "com.google.android.apps.uploader",
            "com.baidu.location.fused",
            "com.sec.android.app.minidiary",
            "com.htc.mirrorlinkserver",
            "com.kms.free",
            "mobisocial.omlet",
            "com.android.factory",
            "com.lenovo.safecenter.ww",
            "com.wind.emode",
            "ru.Umixcom.St",
            "com.android.LGSetupWizard",
            "com.lenovo.fm",
            "com.sonymobile.carhome",
            "com.kingroot.kinguser",
            "com.android.mmifm",
            "com.huawei.android.FMRadio",
            "com.asus.ephoto",
            "net.ecolines.loyalty",
            "com.excelliance.multiaccounts",
            "com.acer.android.widget.mylocation",
            "com.evenwell.fqc",
            "com.fihspec.servicemenu",
            "ru.rostel",
            "com.acer.android.widget.weather",
            "com.loyaltyplant.partner.burgerkingrussia",
            "com.loyaltyplant.partner.kfc"
    ));

    /**
     * 15 × 60 × 1000 = 900000 milliseconds.
     */
    private final long _checkoutPeriod = 900000; // 15 minutes
    /**
     * Starting at zero makes the first IsFakeAppsInstalled call always scan, because the current
     * time minus zero exceeds the period.
     */
    private long _lastCheckoutTime = 0;

    private final Context _context;
    private final IGPSNetworking _client;

    public FakeLocationApps(Context context) {
        _context = context;
        // Client for the fake-app endpoints: HTTP client from NetworkHTTPClient, base URL
        // APDISK_URL, Gson conversion of response bodies.
        _client = new Retrofit.Builder()
                .client(new NetworkHTTPClient().get(_context))
                .baseUrl(Url.APDISK_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IGPSNetworking.class);

        // Cached names are appended to the built-in ones. On first run the file is missing and
        // nothing is added.
        exceptionalFakeLocationAppsList.addAll(getFakeAppListFromStorage());
        // Returns at once, so scans made before the server answers use only the built-in and
        // cached names.
        loadFakeAppListFromServer();
    }

    /**
     * Exact, case-sensitive match by linear search.
     */
    private boolean hasApp(String appName){
        return exceptionalFakeLocationAppsList.contains(appName);
    }

    private void saveFakeAppListToStorage(List<String> apps){
        try {
            File appListFile = new File(_context.getFilesDir(), FAKE_APPS_LIST_FILE_NAME);
            // A failure to create the file is only logged. The FileWriter below still tries to
            // open the path, and its IOException is caught.
            if(!appListFile.exists() && !appListFile.createNewFile()){
                Logger.getInstance().error("FakeLocationApps", "Can't create fake app list file");
            }
            // FileWriter without append truncates the file, so it ends up holding exactly the
            // given list, one name per line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(appListFile));
            for (String app : apps) {
                writer.write(app);
                writer.newLine();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private List<String> getFakeAppListFromStorage(){
        List<String> apps = new ArrayList<>();
        try {
            File appListFile = new File(_context.getFilesDir(), FAKE_APPS_LIST_FILE_NAME);
            // A missing file throws FileNotFoundException, an IOException, which is caught below,
            // so the method returns an empty list.
            BufferedReader reader = new BufferedReader(new FileReader(appListFile));
            String line = reader.readLine();
            while (line != null) {
                apps.add(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Holds any lines read before an error stopped the loop.
        return apps;
    }


    private void loadFakeAppListFromServer(){
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or empty URL turns loading off, and the list keeps its constructor
                // contents.
                if (Url.MOCK_LOCATION_GET_APPS == null || Url.MOCK_LOCATION_GET_APPS.equals(""))
                    return;
                try {
                    // execute() blocks until the response arrives, which is why this runs on its
                    // own thread.
                    Response<String[]> fakeAppsServerResponse = _client.getFakeAppList(Url.MOCK_LOCATION_GET_APPS).execute();
                    if (fakeAppsServerResponse.isSuccessful() &&
                            fakeAppsServerResponse.body() != null) {
                        List<String> fakeAppsList =
                                Arrays.asList(fakeAppsServerResponse.body());

                        // The server list replaces the built-in and cached names rather than
                        // merging with them.
                        exceptionalFakeLocationAppsList.clear();
                        exceptionalFakeLocationAppsList.addAll(fakeAppsList);
                        // The next construction starts with these names added to the built-in set.
                        saveFakeAppListToStorage(fakeAppsList);
                    }
                } catch (HttpException | ConnectException | UnknownHostException e) {
                    Logger.getInstance().error("FakeLocationApps",
                            String.format(Locale.US, "An [%s] HTTP error occured while getting fake location apps list from server",
                                    e.getMessage()));
                } catch (Exception e) {
                    Logger.getInstance().error("FakeLocationApps",
                            String.format(Locale.US, "An [%s] error occured while getting fake location apps list from server",
                                    e.getMessage()));
                }
            }
        });
        loadingThread.start();

    }

    private void sendFakeAppToServer(final String appName){
        // The check runs on the caller's thread before any thread is started, so a name already
        // marked as reported costs no network call.
        if (isSented(appName))
            return;

        Thread sendingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Url.MOCK_LOCATION_SEND_APP == null || Url.MOCK_LOCATION_SEND_APP.equals(""))
                    return;
                // enqueue runs the request asynchronously, so this thread only starts the call and
                // ends.
                _client.sendFakeApp(Url.MOCK_LOCATION_SEND_APP, appName, "no data").enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // Retrofit calls onResponse for any HTTP response, error statuses
                        // included, so the name is marked as reported whatever the server answers.
                        saveFakeAppAsSented(appName);
                        Logger.getInstance().info("FakeLocationApps", "New fake app has been sent to server");
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // The name is not marked, so the next detection of the same package tries
                        // again.
                        Logger.getInstance().error("FakeLocationApps",
                                String.format(Locale.US, "An [%s] HTTP error occured while sending fake location app to server",
                                        t.getMessage()));
                    }
                });
            }
        });
        sendingThread.start();
    }

    private void saveFakeAppAsSented(String appName){
        SharedPreferences.Editor editor = _context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit();
        // The stored value is never read; isSented only tests whether the key exists.
        editor.putBoolean(appName, true);
        // apply() commits in memory at once and writes to disk asynchronously.
        editor.apply();
    }

    private boolean isSented(String appName){
        SharedPreferences prefs = _context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getAll().containsKey(appName);
    }


    /**
     * Example: a scan at time T stores its result. A call at T + 10 minutes returns it unchanged,
     * and so does a call at exactly T + 15 minutes, because the test is a strict >. A call at T +
     * 15 minutes + 1 ms rescans.
     */
    public boolean IsFakeAppsInstalled(){
        long currentTime = System.currentTimeMillis();
        if (currentTime - _lastCheckoutTime > _checkoutPeriod){
            _lastCheckoutTime = currentTime;
            _isFakeAppsInstalled = checkFakeAppsInstalled();
        }

        return _isFakeAppsInstalled;
    }

    /**
     * Stops at the first qualifying package and returns true without looking at the rest.
     */
    private boolean checkFakeAppsInstalled() {
        PackageManager packageManager = _context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // A second lookup per package, needed because the installed-app list does not
                // carry requested permissions. A package that cannot be found is logged and
                // skipped.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;
                // Null when the app requests no permissions.
                if (requestedPermissions != null) {
                    for (String currentPermission : requestedPermissions) {
                        // This app itself and every excluded package name are ignored even when
                        // they request the permission.
                        if (currentPermission.equals("android.permission.ACCESS_MOCK_LOCATION") &&
                                !applicationInfo.packageName.equals(_context.getPackageName()) &&
                                !hasApp(packageInfo.packageName)) {
                            // Starts the one-time report, then returns true, which
                            // IsFakeAppsInstalled keeps for the whole period.
                            sendFakeAppToServer(packageInfo.packageName);
                            Logger.getInstance().warn("FakeLocationApps", String.format(Locale.US, "Fake location app [%s] founded", packageInfo.packageName));
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // No package passed all three checks.
        return false;
    }
}
