/*
 * Connects a launcher to a remote service that supplies searchable app, deep-link and contact
 * shortcuts, keeping the binder, the connection and a package listener in static fields that every
 * method shares. connectIntegration has to run first: it binds the service and registers a
 * LauncherApps callback, and the connection's onServiceConnected then fills the service field.
 * Until that happens, each query returns an empty list, null or false. The enabled flag is stored
 * in Prefs, mirrored in State.integrationEnabled, and checked together with the connection by most
 * calls. Icon uploads run on a single-thread executor and search suggestions on a daemon pool.
 * Lost bindings and reinstalls of the companion package trigger delayed reconnects.
 */
package app.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import ninja.sesame.lib.bridge.v1.Contract;
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete;
import ninja.sesame.lib.bridge.v1.Logger;
import ninja.sesame.lib.bridge.v1.Prefs;
import ninja.sesame.lib.bridge.v1.SearchResults;
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete;
import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;
import ninja.sesame.lib.bridge.v1.ShortcutIcons;
import ninja.sesame.lib.bridge.v1.State;
import ninja.sesame.lib.bridge.v1.SuggestOnComplete;
import ninja.sesame.lib.bridge.v1.access.IntegrationActivity;
import ninja.sesame.lib.bridge.v1.access.RelayActivity;
import ninja.sesame.lib.bridge.v1_1.SesameService;
import ninja.sesame.lib.bridge.v1_1.ShortcutUsage;

public class SesameIntegration {
    /**
     * A null value means disconnected, and isServiceConnected checks only this reference.
     * onServiceConnected sets it; disconnectIntegration and the connection-loss callbacks clear
     * it.
     */
    private static SesameService service = null;
    @SuppressLint("StaticFieldLeak")
    private static SesameServiceConnection serviceConnection = null;
    @SuppressLint("StaticFieldLeak")
    private static PackageChangeListener launcherCallback = null;
    /**
     * Icon uploads queued here run one at a time, in the order refreshIcons was called.
     */
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs up to six suggestion fetches at once. The threads are daemon threads, so a pending
     * fetch never keeps the process alive.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(6, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Each search takes the next number and stores it on its SearchResults. When a late suggestion
     * callback arrives, that number shows which query it belongs to.
     */
    private static AtomicInteger searchCounter = new AtomicInteger(0);
    /**
     * Returns an empty mutable list when the service is not connected, the integration is
     * disabled, or the remote call throws. With useCache false the types are deepLink and contact;
     * with useCache true, tempDeepLink is added as well.
     */
    public static List<SesameShortcut> queryShortcuts(String str, boolean useCache, int maxCount) {
        List<SesameShortcut> lst = new ArrayList<>();
        if(isServiceConnected() && State.integrationEnabled) {
            try {
                String[] types;
                if(useCache) types = new String[] { "deepLink", "tempDeepLink", "contact" };
                else types = new String[]{ "deepLink", "contact" };
                lst = service.queryShortcuts(str, maxCount, types);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        return lst;
    }
    /**
     * Persists the flag and updates State before starting the activity, so the local state
     * reflects the choice even if the launch fails. The callback is kept in
     * State.integrationCallback for later retrieval.
     */
    public static void enableIntegration(Context context, boolean enable, IntegrationOnComplete callback) {
        try {
            Prefs.putBoolean(context, "isIntegrationEnabled", enable);
            State.integrationEnabled = enable;
            State.integrationCallback = callback;
            Intent intent = new Intent(context, IntegrationActivity.class);
            intent.setAction("ninja.sesame.app.action.ENABLE_INTEGRATION");
            intent.putExtra("package", context.getPackageName());
            intent.putExtra("isIntegrationEnabled", enable);
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag is added only in that case.
            if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch(Throwable thr) { Logger.logError(thr); }
    }
    public static void disconnectIntegration(Context context) {
        try {
            // Unbinding must use the same context the binding was made with, and
            // connectIntegration binds through the application context.
            context = context.getApplicationContext();
            // This has its own try block so that a failed unbind still lets the fields be cleared
            // and the package listener removed.
            try { context.unbindService(serviceConnection); }
            catch(Throwable thr2) { Logger.logError(thr2); }
            service = null;
            // The init callback is notified before the connection field is cleared, because
            // afterwards there is no way to reach it.
            if(serviceConnection != null && serviceConnection.getInitCallback() != null) serviceConnection.getInitCallback().onDisconnect();
            serviceConnection = null;
            LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if(la != null && launcherCallback != null) {
                try { la.unregisterCallback(launcherCallback); }
                catch(Throwable ignored) {}
            }
        } catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Can be called again at any time, including from the reconnect handlers. Each call re-reads
     * the stored flag, starts an activity in the companion package, binds a fresh connection and
     * swaps the package listener. Each of the three steps has its own try block, so one failure
     * does not skip the others.
     */
    public static void connectIntegration(Context context, SesameInitOnComplete callback) {
        try {
            context = context.getApplicationContext();
            // The icon provider authority is this app's package name plus a fixed suffix, so it
            // differs for each host app.
            Contract.authority = context.getPackageName() + ".sesame-lib.icons";
            // The flag is read before binding so State is already correct while the bind is in
            // progress. onServiceConnected reads it again.
            State.integrationEnabled = readIntegrationEnabled(context);
            try {
                Intent intent = new Intent("com.teslacoilsw.BLANK_ACTIVITY");
                intent.setPackage("ninja.sesame.app.edge");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch(ActivityNotFoundException e) { Logger.warn(null, "unable to resolve Intent for %s", "ninja.sesame.app.edge"); }
            catch(Throwable thr2) { Logger.logError(thr2); }
            try {
                serviceConnection = new SesameServiceConnection(context, callback);
                ComponentName cn = new ComponentName("ninja.sesame.app.edge", "ninja.sesame.lib.bridge.v1_1.SesameConnect");
                Intent intent = (new Intent()).setComponent(cn);
                // BIND_AUTO_CREATE starts the service if it is not running. A false result means
                // no connection callbacks will follow, so the caller is told onDisconnect right
                // away.
                boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if(!result && callback != null) callback.onDisconnect();
            } catch(Throwable thr2) { Logger.logError(thr2); }
            try {
                LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                if(la != null) {
                    // Removes the listener from any earlier connect, so repeated connects leave
                    // exactly one registered.
                    if(launcherCallback != null) try { la.unregisterCallback(launcherCallback); } catch(Throwable ignored) {}
                    launcherCallback = new PackageChangeListener(context);
                    la.registerCallback(launcherCallback);
                }
            } catch(Throwable thr2) { Logger.logError(thr2); }
        } catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Passes a null query with only the appComponent type, which lists app entries without a
     * search term.
     */
    public static List<SesameShortcut> queryAppShortcuts(int maxCount) {
        List<SesameShortcut> lst = new ArrayList<>();
        if(isServiceConnected() && State.integrationEnabled) {
            try { lst = service.queryShortcuts(null, maxCount, new String[] { "appComponent" }); }
            catch(Throwable thr) { Logger.logError(thr); }
        }
        return lst;
    }
    /**
     * Returns null, not an empty list, when the service is disconnected, the integration is
     * disabled, or anything fails, so callers must handle null. The bundle carries three parallel
     * arrays that are zipped by index: shortcut i gets openCounts[i] and lastOpens[i]. If either
     * count array is shorter than the shortcut array, the index error is caught and the result is
     * null.
     */
    public static List<ShortcutUsage> getShortcutUsage(long startDate, long endDate, int maxResults, String[] excludeTypes) {
        if(isServiceConnected() && State.integrationEnabled) {
            try {
                Bundle bundle = service.getShortcutUsage(startDate, endDate, maxResults, excludeTypes);
                // Without this class loader the Bundle cannot unparcel the library's shortcut
                // type, which is not on the framework loader.
                bundle.setClassLoader(SesameShortcut.class.getClassLoader());
                Parcelable[] parcelables = bundle.getParcelableArray("shortcuts");
                // Converts Parcelable[] to SesameShortcut[]. An element of another type throws
                // ArrayStoreException, which is caught and gives null.
                SesameShortcut[] shortcuts = Arrays.copyOf(parcelables, parcelables.length, SesameShortcut[].class);
                int[] openCounts = bundle.getIntArray("openCounts");
                long[] lastOpens = bundle.getLongArray("lastOpens");
                List<ShortcutUsage> lst = new ArrayList<>(shortcuts.length);
                for (int i = 0; i < shortcuts.length; i++) {
                    ShortcutUsage usage = new ShortcutUsage();
                    usage.shortcut = shortcuts[i];
                    usage.openCount = openCounts[i];
                    usage.lastOpened = lastOpens[i];
                    lst.add(usage);
                }
                return lst;
            } catch(Throwable thr) {
                Logger.logError(thr);
                return null;
            }
        }
        return null;
    }
    /**
     * Stores the four values as one comma-joined string; for example, 10, 20, 30, 40 becomes
     * "10,20,30,40".
     */
    public static void setCustomDialogParams(Context context, int l, int t, int r, int b) {
        try { Prefs.putString(context, "customIntegrationDialogParams", l + "," + t + "," + r + "," + b); }
        catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Asynchronous, and serialized through singleExecutor. A null or empty callingPackage leaves
     * the LauncherApps query unscoped, so shortcuts for every package are uploaded.
     */
    public static void refreshIcons(Context context, String callingPackage) {
        if(isServiceConnected() && State.integrationEnabled) new IconLoadTask(context, callingPackage).executeOnExecutor(singleExecutor);
    }
    /**
     * The service turns the action into an Intent. If that Intent targets this app's RelayActivity
     * with the relay action and relay_type "shortcutInfo", it is handled in-process by
     * ShortcutIcons.handleRelay; otherwise it is started as a new task. reportLaunched is sent
     * only when something actually happened. A null Intent or a thrown startActivity returns false
     * and skips the report.
     */
    public static boolean launchAction(Context context, ShortcutAction action) {
        boolean didSomething = false;
        if(isServiceConnected() && State.integrationEnabled) {
            try {
                Intent intent = service.getLaunchIntent(action);
                if(intent != null) {
                    final ComponentName intentComponent = intent.getComponent();
                    final ComponentName myComponent = new ComponentName(context, RelayActivity.class);
                    final String intentAction = intent.getAction();
                    final String relayType = intent.getStringExtra("relay_type");
                    // Objects.equals tolerates an Intent that has no component, which then falls
                    // through to the else branch.
                    if (Objects.equals(intentComponent, myComponent)
                            && TextUtils.equals(intentAction, "ninja.sesame.lib.bridge.v1.action.RELAY")
                            && TextUtils.equals(relayType, "shortcutInfo")) {
                        didSomething = ShortcutIcons.handleRelay(context, intent);
                    } else {
                        // FLAG_ACTIVITY_TASK_ON_HOME makes Back from the launched task return to
                        // the home screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        context.startActivity(intent);
                        didSomething = true;
                    }
                    if (didSomething) service.reportLaunched(action);
                }
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        return didSomething;
    }
    /**
     * Checks only the reference and does not probe the binder. A dead service still counts as
     * connected until a connection callback clears the field.
     */
    public static boolean isServiceConnected() {
        try { return service != null; }
        catch(Throwable thr) { Logger.logError(thr); }
        return false;
    }
    /**
     * May return null, so callers check the result, as refreshPackageCache and IconLoadTask do.
     */
    public static SesameService getService() {
        return service;
    }

    private static boolean readIntegrationEnabled(Context c){
        // Defaults to true when nothing has been stored yet.
        return Prefs.getBoolean(c, "isIntegrationEnabled", true);
    }

    /**
     * Uses the same type choice as queryShortcuts, scoped to one activity. It returns an empty
     * list in the same cases.
     */
    public static List<SesameShortcut> queryActivityShortcuts(ComponentName activity, boolean useCache, int maxCount) {
        List<SesameShortcut> lst = new ArrayList<>();
        if(isServiceConnected() && State.integrationEnabled) {
            try {
                String[] types;
                if(useCache) types = new String[] { "deepLink", "tempDeepLink", "contact" };
                else types = new String[]{ "deepLink", "contact" };
                lst = service.queryActivityShortcuts(activity, maxCount, types);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        return lst;
    }
    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK, so it works from any context type.
     */
    public static void confirmIntegration(Context context) {
        try { context.startActivity(new Intent(context, IntegrationActivity.class).setAction("ninja.sesame.lib.bridge.v1.action.CONFIRM_INTEGRATION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Reads only the first row of the provider's answer. It returns true only when that row names
     * this package and its enabled column parses as true. A row for another package logs a warning
     * and gives false, as do no row, a null cursor and any exception.
     */
    private static boolean queryProviderEnabled(Context context) {
        Cursor cursor = null;
        try {
            String packageName = context.getPackageName();
            Uri uri = Contract.contentUri.buildUpon().appendQueryParameter("package", packageName).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToNext()) {
                String resultPackage = cursor.getString(cursor.getColumnIndex("package"));
                if(TextUtils.equals(packageName, resultPackage)) {
                    // Boolean.parseBoolean is case-insensitive: "TRUE" gives true, while "1" or
                    // null give false.
                    return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("enabled")));
                }
                Logger.warn(null, "Sesame returned unexpected integration package: ctxPkg=%s, resultPkg=%s", packageName, resultPackage);
            }
        } catch(Throwable thr) { Logger.logError(thr); }
        finally {
            // Runs on every path, including the early return above, so the cursor is closed even
            // when a value is returned.
            if(cursor != null && !cursor.isClosed()) try { cursor.close(); } catch(Throwable ignored) {}
        }
        return false;
    }
    /**
     * Asks the service to resynchronize; the call is skipped while disconnected or disabled.
     */
    public static void syncShortcuts() {
        try {
            if(isServiceConnected() && State.integrationEnabled) service.syncShortcuts();
        } catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Does not check the connection. Starting this Intent throws ActivityNotFoundException when
     * nothing in the companion package handles the action.
     */
    public static Intent createConfigIntent() {
        return new Intent("ninja.sesame.app.action.CONFIG_INTEGRATION")
                .setPackage("ninja.sesame.app.edge")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    /**
     * Replaces the contents of State.knownPackages with the service's list of integrated packages.
     */
    @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
    public static void refreshPackageCache() {
        try {
            if(!isServiceConnected() || !State.integrationEnabled) return;
            SesameService sesameService = getService();
            // The local copy is checked again because a connection callback can clear the static
            // field between the first check and getService.
            if(sesameService == null) return;

            // DEBUG INFO
            System.nanoTime();
            List<String> pkgList = sesameService.getIntegratedPackages();
            System.nanoTime();

            Set<String> knownPackages = State.knownPackages;
            // The clear happens only after the remote call has returned, so a throwing call leaves
            // the previous set intact.
            knownPackages.clear();
            knownPackages.addAll(pkgList);
        } catch(Throwable thr) { Logger.logError(thr); }
    }
    /**
     * Returns null unless the package is in the cached set of integrated packages. The set is
     * filled lazily on first use.
     */
    public static Intent createSettingsIntent(String packageName) {
        Intent intent = null;
        if(isServiceConnected() && State.integrationEnabled) {
            try {
                // DEBUG INFO
                System.nanoTime();

                boolean hasPkg = false;
                Set<String> knownPackages = State.knownPackages;
                // knownPackages refers to the same set that refreshPackageCache refills, so the
                // contains check below sees the refreshed contents. If the service reports no
                // packages, the refresh repeats on every call.
                if(knownPackages.isEmpty()) refreshPackageCache();
                hasPkg = knownPackages.contains(packageName);

                // DEBUG INFO
                System.nanoTime();

                if (hasPkg) {
                    intent = new Intent("ninja.sesame.app.action.OPEN_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setPackage("ninja.sesame.app.edge")
                            .putExtra("package", packageName);
                }
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        return intent;
    }
    /**
     * A PendingIntent carries the identity of the app that created it, so attaching one lets the
     * receiver check which package sent the Intent. The same Intent object is returned, and it is
     * left unchanged if creating the PendingIntent throws.
     */
    public static Intent withPendingAuth(Context context, Intent intent) {
        try { intent.putExtra("packageAuth", PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0)); }
        catch(Throwable thr) { Logger.logError(thr); }
        return intent;
    }

    /**
     * LauncherApps shortcut queries need API 25. The service describes the shortcut in a bundle,
     * and only the DEEP_LINK_SHORTCUT_INFO type is resolved. Its flattened activity component and
     * shortcut id are matched against dynamic, pinned and manifest shortcuts, and the first match
     * is returned. Without shortcut host access, getShortcuts throws SecurityException, which is
     * caught and gives null.
     */
    public static ShortcutInfo resolveShortcutInfo(Context context, SesameShortcut shortcut) {
        if (Build.VERSION.SDK_INT < 25) return null;

        try {
            ShortcutInfo result = null;

            if(!(isServiceConnected() && State.integrationEnabled)) {
                return result;
            }

            Bundle b = service.getShortcutInfo(shortcut);

            String bundleType = b.getString("type");
            if (!TextUtils.equals(bundleType, "DEEP_LINK_SHORTCUT_INFO")) {
                return result;
            }

            String activityComponentStr = b.getString("activityComponent");
            String shortcutId = b.getString("shortcutId");

            if (TextUtils.isEmpty(activityComponentStr) || TextUtils.isEmpty(shortcutId)) {
                return result;
            }

            // unflattenFromString returns null for text without a "/", and the
            // NullPointerException on the next line is caught, giving null.
            ComponentName cn = ComponentName.unflattenFromString(activityComponentStr);
            String packageName = cn.getPackageName();

            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC |
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED |
                    LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            query.setPackage(packageName);
            query.setActivity(cn);
            query.setShortcutIds(Collections.singletonList(shortcutId));
            // Despite its name, this list holds matches from all three flags, not only pinned
            // shortcuts.
            List<ShortcutInfo> pinnedShortcuts = launcherApps.getShortcuts(query, android.os.Process.myUserHandle());
            if (pinnedShortcuts != null && !pinnedShortcuts.isEmpty()) {
                result = pinnedShortcuts.get(0);
            }

            return result;
        }
        catch(Throwable thr) {
            Logger.logError(thr);
        }

        return null;
    }

    /**
     * Apps, shortcuts and quick-search results are filled synchronously. Suggestions are added
     * later to the same returned object, and then complete is invoked on the main thread. A
     * negative limit means unlimited (-1 becomes Integer.MAX_VALUE) and 0 skips that part. The
     * query is trimmed, so "  map " is searched as "map".
     */
    public static SearchResults search(String query, int maxApps, int maxShortcuts, boolean includeQuickSearchResults, SuggestOnComplete complete, int maxSuggestions) {
        SearchResults searchResults = new SearchResults();
        // The number is taken before any early return, so every call uses one, even a call that
        // does nothing.
        searchResults.iter = searchCounter.getAndIncrement();
        query = searchResults.queryTerm = query.trim();

        maxApps = maxApps < 0 ? Integer.MAX_VALUE : maxApps;
        maxShortcuts = maxShortcuts < 0 ? Integer.MAX_VALUE : maxShortcuts;
        maxSuggestions = maxSuggestions < 0 ? Integer.MAX_VALUE : maxSuggestions;

        if (!isServiceConnected() || !State.integrationEnabled) return searchResults;
        if (TextUtils.isEmpty(query)) return searchResults;
        // With maxApps 0, maxShortcuts 0, no quick search and either no callback or maxSuggestions
        // 0, no part is requested. Suggestions count only when a callback exists to receive them.
        if (maxApps == 0 && maxShortcuts == 0 && !includeQuickSearchResults && !(complete != null && maxSuggestions != 0)) {
            return searchResults;
        }

        // A throw partway through keeps what was already added. For example, apps are kept when
        // the shortcut search fails afterwards.
        try {
            if (maxApps > 0) {
                String[] appTypes = new String[]{ "appComponent" };
                List<SesameShortcut> apps = service.search(query, maxApps, appTypes);
                searchResults.appResults.addAll(apps);
            }
            if (maxShortcuts > 0) {
                String[] shortcutTypes = new String[]{ "deepLink", "tempDeepLink", "contact" };
                List<SesameShortcut> shortcuts = service.search(query, maxShortcuts, shortcutTypes);
                searchResults.shortcutResults.addAll(shortcuts);
            }
            if (includeQuickSearchResults)
            {
                List<SesameShortcut> quickSearchResults = service.quickSearch(query);
                searchResults.quickSearchResults.addAll(quickSearchResults);
            }
            if (complete != null && maxSuggestions > 0) {
                // The task appends to the SearchResults already returned to the caller, and
                // complete signals that the suggestions are in.
                new SuggestTask(searchResults, complete, maxSuggestions).executeOnExecutor(threadPool);
            }
        } catch (Throwable thr) {
            Logger.logError(thr);
        }

        return searchResults;
    }

    /**
     * Combines the stored flag (isPrimed) with the provider's answer (isAuthed); the provider is
     * asked only when the flag is set. Cases: stored false gives false with no query; stored true
     * and authorized gives true; stored true but not authorized writes false to Prefs and State,
     * so later reads start disabled.
     */
    public static boolean refreshEnabled(Context context) {
        try {
            boolean isEnabled = false;
            boolean isPrimed = readIntegrationEnabled(context);
            boolean isAuthed = isPrimed ? queryProviderEnabled(context) : false;
            State.integrationEnabled = isPrimed;
            if(isPrimed && !isAuthed) {
                Prefs.putBoolean(context, "isIntegrationEnabled", false);
                State.integrationEnabled = false;
            }
            isEnabled = isPrimed && isAuthed;
            return isEnabled;
        } catch(Throwable thr) { Logger.logError(thr); }
        return false;
    }

    /**
     * doInBackground runs on a pool thread and fetches suggestions. onPostExecute runs on the main
     * thread and hands the shared results to the callback, which is invoked after every run even
     * when no suggestions were added.
     */
    private static class SuggestTask extends AsyncTask<Void, Void, Void> {

        private final SearchResults results;
        private final SuggestOnComplete complete;
        private final int maxSuggestions;

        public SuggestTask(SearchResults results, SuggestOnComplete complete, int maxSuggestions) {
            this.results = results;
            this.complete = complete;
            // A negative limit becomes unlimited, the same rule search applies.
            this.maxSuggestions = maxSuggestions < 0 ? Integer.MAX_VALUE : maxSuggestions;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return addSuggestions(voids);
        }

        @Override
        protected void onPostExecute(Void ignored) {
            deliverResults(ignored);
        }

        protected void deliverResults(Void ignored) {
            try {
                complete.onComplete(results);
            } catch (Throwable thr) {
                Logger.logError(thr);
            }
        }

        protected Void addSuggestions(Void... ignored) {
            try {
                if (maxSuggestions == 0) return null;
                if (!isServiceConnected() || !State.integrationEnabled) return null;
                // Uses the trimmed query stored by search, not the caller's raw text.
                List<SesameShortcut> suggestions = service.suggest(results.queryTerm, maxSuggestions);
                results.suggestions.addAll(suggestions);
            } catch (Throwable thr) {
                Logger.logError(thr);
            }
            return null;
        }
    }

    /**
     * Runs on singleExecutor. It reads this device's current shortcuts from LauncherApps and
     * uploads them with their icon and intent URIs to the service. This happens only when the app
     * has shortcut host access, which LauncherApps grants to the default launcher.
     */
    private static class IconLoadTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final String packageName;
        public IconLoadTask(Context c, String s) { context = c; packageName = s; }
        @Override
        protected Void doInBackground(Void... voids) {
            return loadIcons(voids);
        }
        protected Void loadIcons(Void... ignored) {
            if(Build.VERSION.SDK_INT < 25) return null;
            try {
                LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                SesameService service = getService();
                // The service is read into a local before the checks, so updateShortcutIcons uses
                // the same reference that was checked.
                if(!isServiceConnected() || !State.integrationEnabled || service == null) return null;
                if(la.hasShortcutHostPermission()) {
                    LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
                    query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
                    // An empty or null package leaves the query unscoped, which returns shortcuts
                    // for every package.
                    if(!TextUtils.isEmpty(packageName)) query.setPackage(packageName);
                    List<ShortcutInfo> list = la.getShortcuts(query, android.os.Process.myUserHandle());
                    if(list == null) return null;
                    ShortcutInfo[] shortcuts = list.toArray(new ShortcutInfo[0]);
                    final String[] iconUris = ShortcutIcons.buildIconUris(context, shortcuts, packageName);
                    final String[] intentUris = ShortcutIcons.buildIntentUris(context, shortcuts);
                    // If either URI builder returns null, the upload is abandoned.
                    if(iconUris == null || intentUris == null) return null;
                    Bundle b = new Bundle();
                    b.putParcelableArray("shortcuts", shortcuts);
                    b.putStringArray("icons", iconUris);
                    b.putStringArray("intents", intentUris);
                    // packageName may be null here, which the service receives as an unscoped
                    // refresh.
                    service.updateShortcutIcons(packageName, b);
                }
            } catch(Throwable thr) { Logger.logError(thr); }
            return null;
        }
    }
    /**
     * Forwards install, update, removal and availability events to the service. It also reconnects
     * when the companion package appears or changes while disconnected.
     */
    private static class PackageChangeListener extends LauncherApps.Callback {
        private final Context context;
        /**
         * Holds the application context because the listener lives in a static field.
         */
        public PackageChangeListener(Context context) { this.context = context.getApplicationContext(); }
        @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            try {
                // Reconnects with a null init callback. onServiceConnected skips the icon and
                // package-cache refresh in that case, because those steps run only when a callback
                // exists.
                if(TextUtils.equals(packageName, "ninja.sesame.app.edge") && !isServiceConnected()) connectIntegration(context, null);
                if(isServiceConnected() && State.integrationEnabled && getService() != null) getService().onPackageChanged(packageName);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
        @Override
        public void onPackageChanged(final String packageName, final UserHandle user) {
            try {
                // After an update, it waits 16 seconds and then checks the connection again, so a
                // reconnect made by another path in the meantime is not doubled.
                if(TextUtils.equals(packageName, "ninja.sesame.app.edge") && !isServiceConnected()) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isServiceConnected()) connectIntegration(context,  null);
                    }
                }, 16000L);
                // The event is forwarded immediately, independent of the delayed reconnect above.
                if(isServiceConnected() && State.integrationEnabled && getService() != null) getService().onPackageChanged(packageName);
            }
            catch(Throwable thr) { Logger.logError(thr); }
        }
        @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            try {
                // A removal is only forwarded; no reconnect is attempted.
                if(isServiceConnected() && State.integrationEnabled && getService() != null) getService().onPackageChanged(packageName);
            }
            catch(Throwable thr) { Logger.logError(thr); }
        }
        @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user, boolean replacing) {
            try {
                // Availability events (for example, after storage is mounted) may include the
                // companion package, which triggers a connect.
                if(Arrays.asList(packages).contains("ninja.sesame.app.edge") && !isServiceConnected()) connectIntegration(context, null);
                SesameService service = getService();
                if(!isServiceConnected() || !State.integrationEnabled || service == null) return;
                // Each package is reported separately through the same onPackageChanged call used
                // for single events.
                for(String s : packages) service.onPackageChanged(s);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        @SuppressWarnings({ "AccessStaticViaInstance", "ResultOfMethodCallIgnored" })
        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user, boolean replacing) {
            try {
                SesameService service = getService();
                if(!isServiceConnected() || !State.integrationEnabled || service == null) return;
                for(String s : packages) service.onPackageChanged(s);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        @Override
        public void onShortcutsChanged(final String packageName, List<ShortcutInfo> shortcuts, UserHandle user) {
            // No check is needed here because refreshIcons checks the connection and flag itself.
            // The upload is queued and scoped to this package.
            SesameIntegration.refreshIcons(context, packageName);
        }
    }
    /**
     * Every loss path clears the static service field. A dead binding or a disconnect schedules a
     * reconnect with the same init callback, after 8 and 4 seconds respectively; a null binding
     * does not.
     */
    private static class SesameServiceConnection implements ServiceConnection {
        private final Context appContext;
        private final SesameInitOnComplete initCallback;
        public SesameServiceConnection(Context context, SesameInitOnComplete callback) {
            appContext = context.getApplicationContext();
            initCallback = callback;
        }
        /**
         * Read by disconnectIntegration to send onDisconnect before dropping the connection.
         */
        public SesameInitOnComplete getInitCallback() { return initCallback; }
        @Override
        public void onBindingDied(ComponentName componentName) {
            // The dead binding is released first; connectIntegration later binds a new connection
            // object.
            try { appContext.unbindService(this); }
            catch(Throwable ignored) {}
            try {
                service = null;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checks again after the delay, so a reconnect made by another path in the
                        // meantime is not doubled.
                        if (!isServiceConnected()) connectIntegration(appContext, initCallback);
                    }
                }, 8000L);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
        @Override
        public void onNullBinding(ComponentName componentName) {
            // Unlike the other two loss paths, no reconnect is scheduled here.
            try { appContext.unbindService(this); }
            catch (Throwable ignored) {}
            try { service = null; }
            catch(Throwable thr) { Logger.logError(thr); }
        }
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            try {
                // AIDL asInterface returns null for a null binder, which leads to the onDisconnect
                // branch below.
                service = SesameService.Stub.asInterface(binder);
                if(initCallback != null) {
                    if(service != null) {
                        // The stored flag is read again because enableIntegration or
                        // refreshEnabled may have changed it since connectIntegration read it.
                        State.integrationEnabled = readIntegrationEnabled(appContext);
                        initCallback.onConnect();
                        // The icon upload and package-cache refresh run only when an init callback
                        // was given. Reconnects started by PackageChangeListener pass null, so
                        // they skip both steps.
                        SesameIntegration.refreshIcons(appContext, null);
                        SesameIntegration.refreshPackageCache();
                    }
                    else { initCallback.onDisconnect(); }
                }
            }
            catch(Throwable thr) { Logger.logError(thr); }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Normally the system keeps a binding alive and reconnects when the service restarts.
            // Here the binding is released instead, and a fresh connect is scheduled after 4
            // seconds.
            try { appContext.unbindService(this); }
            catch (Throwable ignored) {}
            try {
                service = null;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isServiceConnected()) connectIntegration(appContext, initCallback);
                    }
                }, 4000L);
            } catch(Throwable thr) { Logger.logError(thr); }
        }
    }
}
