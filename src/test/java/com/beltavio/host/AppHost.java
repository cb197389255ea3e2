package com.beltavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.utils.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import standin.FtpFolderServer;
import standin.HttpFolderServer;

/**
 * The app's host on this machine: starts the app as a phone's launcher would, under Robolectric,
 * and plays the part of the system for it: it starts the activities and services the app starts,
 * delivers results, shows dialogs, answers permission requests and stands in for other apps.
 * Steps are read one a line from the file named by the system property host.steps, or from
 * standard input ("-" or no property); see the README. After each step the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** An activity on the host's back stack, and whom it answers when started for a result. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    final Deque<Entry> stack = new ArrayDeque<Entry>();
    /** Results of finished activities, held until their caller is on top again. */
    final Map<Entry, Object[]> pendingResults = new IdentityHashMap<Entry, Object[]>();
    /** An intent for another app started for a result: its caller and request code, for "answer". */
    Entry foreignCaller;
    Intent foreignIntent;
    final Map<WebView, String> loadedPages = new IdentityHashMap<WebView, String>();
    Object handledPermissionRequest;
    int toastsSeen = 0;

    /** Where the screens are printed. */
    PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("host.steps", "-");
        BufferedReader in = new BufferedReader("-".equals(steps)
                ? new InputStreamReader(System.in) : new FileReader(steps));
        // the native graphics fill their cache of JNI classes once: here, before two of the app's
        // threads can do it at the same time
        File png = File.createTempFile("host", ".png");
        OutputStream written = new FileOutputStream(png);
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, written);
        written.close();
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
        // serve steps before any other come before the start, as the app reads its launcher
        // configuration from the server at start
        boolean launched = false;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                if (!launched && !line.startsWith("serve ")) {
                    launch();
                    launched = true;
                }
                if (launched) {
                    play(line);
                } else {
                    step(line);
                }
            }
        }
        if (!launched) {
            launch();
        }
    }

    /** Starts the app as the phone's launcher does. */
    void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "com.beltavio.android.lbs.activities.LaunchSplashscreen");
        startActivity(launch, null, -1);
        settle(2000);
        print();
    }

    /** One step of the user's, then the screen. */
    void play(String line) throws Exception {
        out.println("> " + line);
        try {
            step(line);
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        settle(2000);
        print();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String cmd = words[0];
        String arg = words.length > 1 ? words[1] : "";
        if (cmd.equals("tap") || cmd.equals("longtap")) {
            tap(arg, cmd.equals("longtap"));
        } else if (cmd.equals("type")) {
            // a view without id is named by its hint in quotes
            String[] parts = arg.startsWith("\"") ? arg.substring(1).split("\"\\s*", 2) : arg.split("\\s+", 2);
            ((EditText) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
        } else if (cmd.equals("choose")) {
            tap(arg, false);
        } else if (cmd.equals("grant") || cmd.equals("deny")) {
            answerPermission(cmd.equals("grant"));
        } else if (cmd.equals("back")) {
            Dialog dialog = topDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else if (top() != null) {
                top().onBackPressed();
            }
        } else if (cmd.equals("answer")) {
            String[] parts = arg.split("\\s+", 2);
            Intent data = new Intent();
            putExtras(data, parts.length > 1 ? parts[1] : "");
            if (foreignCaller == null) {
                throw new IllegalStateException("no other app waits for an answer");
            }
            int code = parts[0].equals("RESULT_OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            shadowOf(foreignCaller.activity()).receiveResult(foreignIntent, code, data);
            foreignCaller = null;
        } else if (cmd.equals("start")) {
            String[] parts = arg.split("\\s+", 2);
            Intent intent = new Intent().setClassName(app(), parts[0]);
            putExtras(intent, parts.length > 1 ? parts[1] : "");
            startActivity(intent, null, -1);
        } else if (cmd.equals("wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < end) {
                settle(end - System.currentTimeMillis());
            }
        } else if (cmd.equals("shot")) {
            shot(arg);
        } else if (cmd.equals("serve")) {
            serve(new File(arg));
        } else if (cmd.equals("setting")) {
            String[] parts = arg.split("\\s+", 2);
            SettingsManager.getSettings("General").putString(parts[0], parts.length > 1 ? parts[1] : "");
        } else {
            throw new IllegalArgumentException("unknown step " + cmd);
        }
    }

    static void putExtras(Intent intent, String extras) {
        for (String pair : extras.trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    // the publisher's servers

    /** The HTTP stand-in's port, which the sample database and the launcher configuration name. */
    static final int HTTP_PORT = 8731;
    static final int FTP_PORT = 8721;
    static final String FTP_USER = "visitor";
    static final String FTP_PASSWORD = "secret";
    /** The database "City" of the served launcher configuration. */
    static final String CITY_ID = "5c1f6a2e-7d43-4b8e-9a61-0c2d8e4f7b10";

    /**
     * The HTTP and FTP stand-ins serve the folder's files from now on, and city.h2.db, a copy of
     * the sample database as the database City, new at each call. They start on the first call
     * and serve until the JVM ends.
     */
    void serve(File folder) throws Exception {
        String served = System.getProperty("host.served");
        if (served == null) {
            File dir = new File("target/served");
            dir.mkdirs();
            HttpFolderServer.start(dir, HTTP_PORT);
            FtpFolderServer.start(dir, FTP_USER, FTP_PASSWORD, FTP_PORT);
            System.setProperty("host.served", served = dir.getPath());
        }
        final Path root = Paths.get(served);
        try (Stream<Path> old = Files.walk(root)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, root.resolve(folder.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.copy(Paths.get("src/main/assets/db/beltavio.h2.db"), root.resolve("city.h2.db"));
        Properties user = new Properties();
        user.put("user", "sa");
        try (Connection db = new org.h2.Driver().connect("jdbc:h2:" + root.resolve("city") + ";IFEXISTS=TRUE", user);
             PreparedStatement set = db.prepareStatement("UPDATE app_text SET value = ? WHERE function_id = ?")) {
            set.setString(1, CITY_ID);
            set.setInt(2, AppTextFunction.TYPE.DATABASE_ID.getId());
            set.executeUpdate();
            set.setString(1, "City");
            set.setInt(2, AppTextFunction.TYPE.APP_NAME.getId());
            set.executeUpdate();
        }
        out.println("serving " + folder + " and city.h2.db at http://127.0.0.1:" + HTTP_PORT + "/ and ftp://"
                + FTP_USER + "@127.0.0.1:" + FTP_PORT + "/ (password " + FTP_PASSWORD + ")");
    }

    // the system's part

    void startActivity(Intent intent, Entry caller, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            out.println("permission request: " + java.util.Arrays.toString(
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (grant or deny)");
            return;
        }
        Class<? extends Activity> cls = ownActivity(intent);
        if (cls == null) {
            out.println("intent for another app: " + describe(intent)
                    + (requestCode >= 0 ? " (waits for an answer)" : ""));
            if (requestCode >= 0) {
                foreignCaller = caller;
                foreignIntent = intent;
            }
            return;
        }
        if (!stack.isEmpty()) {
            // covered by the new one, as on a phone
            stack.peek().controller.pause().stop();
        }
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.push(entry);
        entry.controller.setup();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> ownActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return null;
        }
        try {
            app().getPackageManager().getActivityInfo(component, 0);
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Runs the app's posted work and plays the system's part until nothing changes for a while. */
    void settle(long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = systemPart();
            if (changed) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                break;
            }
            Thread.sleep(50);
        }
    }

    boolean systemPart() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            startActivity(started.intent, caller(), started.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            changed |= startService(service);
        }
        for (Entry entry : new ArrayList<Entry>(stack)) {
            if (entry.activity().isFinishing()) {
                finish(entry);
                changed = true;
            }
        }
        if (stack.peek() != null && deliverResult(stack.peek())) {
            changed = true;
        }
        List<WebView> webViews = new ArrayList<WebView>();
        collect(root(), WebView.class, webViews, false);
        for (WebView web : webViews) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(loadedPages.get(web))) {
                loadedPages.put(web, url);
                // the page has loaded: the web engine's part
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                changed = true;
            }
        }
        return changed;
    }

    /** Who started an activity for a result: the top one, unless it is finishing and so gets none. */
    Entry caller() {
        for (Entry entry : stack) {
            if (!entry.activity().isFinishing()) {
                return entry;
            }
        }
        return stack.peek();
    }

    boolean startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    void finish(Entry entry) {
        boolean wasTop = entry == stack.peek();
        stack.remove(entry);
        if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
            ShadowActivity shadow = shadowOf(entry.activity());
            pendingResults.put(entry.caller, new Object[]{entry.activity().getIntent(),
                    shadow.getResultCode(), shadow.getResultIntent()});
        }
        entry.controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty() && !stack.peek().activity().isFinishing()) {
            // as on a phone, the result comes after onStart and before onResume
            stack.peek().controller.restart();
            deliverResult(stack.peek());
            stack.peek().controller.resume();
        }
    }

    boolean deliverResult(Entry entry) {
        Object[] result = pendingResults.remove(entry);
        if (result != null) {
            shadowOf(entry.activity()).receiveResult((Intent) result[0], (Integer) result[1], (Intent) result[2]);
        }
        return result != null;
    }

    void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == handledPermissionRequest) {
            throw new IllegalStateException("no permission request is pending");
        }
        handledPermissionRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // the user's part

    Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // a dialog left open by an activity that has gone is not seen any more
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top())) {
                return dialog;
            }
        }
        return null;
    }

    /** The root views the user sees: the open dialog, else the top activity's window. */
    View root() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top() != null ? top().getWindow().getDecorView() : null;
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root(), type, found, true);
        return found;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> found, boolean visibleOnly) {
        if (view == null || (visibleOnly && view.getVisibility() != View.VISIBLE)) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found, visibleOnly);
            }
        }
    }

    static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    View find(String what) {
        for (View view : views(View.class)) {
            boolean textMatches = view instanceof TextView && (what.equals(((TextView) view).getText().toString())
                    || what.equals(String.valueOf(((TextView) view).getHint())));
            if (what.equals(idName(view)) || textMatches) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing visible is called " + what);
    }

    void tap(String what, boolean longTap) {
        View view = find(what);
        // an item of a list or grid: the click goes to the list
        View item = view;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            if (longTap) {
                list.getOnItemLongClickListener().onItemLongClick(list, item, position, list.getItemIdAtPosition(position));
            } else {
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (longTap) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    // what the user sees

    void print() {
        Activity top = top();
        out.println("== " + (top != null ? top.getClass().getSimpleName() : "(no activity: the app has ended)"));
        if (top != null) {
            printViews(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.println("== dialog");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (title != null && title.length() > 0) {
                    out.println("  title: " + title);
                }
                if (message != null && message.length() > 0) {
                    out.println("  message: " + message);
                }
                ListView list = ((AlertDialog) dialog).getListView();
                if (list != null && list.getAdapter() != null) {
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        out.println("  item: " + list.getAdapter().getItem(i));
                    }
                }
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                        out.println("  button: " + button.getText());
                    }
                }
            } else {
                printViews(dialog.getWindow().getDecorView(), "  ");
            }
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.println("== toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
    }

    void printViews(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (view instanceof WebView) {
            text = "page " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (id != null || !text.isEmpty()) {
            out.println(indent + view.getClass().getSimpleName()
                    + (id != null ? " [" + id + "]" : "") + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\""));
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    void shot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream png = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        out.println("saved " + file);
    }
}
