/*
 * Drives the app under Robolectric from a script of text steps and acts as the system around it.
 * run reads the steps and launches the app at the first step that is not a serve. play hands each
 * step to step, then settle turns the main looper and calls systemPart, which moves started
 * activities and services, finished activities and their results, Bluetooth discovery and page
 * loads onto the host's own back stack, until the app is quiet. print then writes the visible
 * views, the dialog and any new toasts. The stack, the pending results and the one outstanding
 * request to another app are the state every step reads and changes.
 */
package com.beltavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.ixdavan.bauinf.comm.PositionReceiver;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.BasePositioningActivity;
import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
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
import java.util.Locale;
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
@Config(shadows = AppHost.HostGeocoder.class)
public class AppHost {

    /** The platform's geocoder, an online service: it answers the address of the last "location" step. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * location replaces this list for every new location, so the geocoder always answers with
         * the last location's address, whatever coordinates it is asked about and whatever
         * maxResults is; the list is empty when that location came without an address.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** An activity on the host's back stack, and whom it answers when started for a result. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        /**
         * The entry that started this one for a result, or null when it was started directly;
         * finish stores a result only while this caller is still on the stack.
         */
        final Entry caller;
        /**
         * Negative when no result is wanted (launch and start pass -1); finish checks requestCode
         * >= 0 before keeping a result.
         */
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

    /**
     * The head is the top: push adds there, peek reads there, and iteration runs from top to
     * bottom, which caller and location rely on.
     */
    final Deque<Entry> stack = new ArrayDeque<Entry>();
    /** Results of finished activities, held until their caller is on top again. */
    final Map<Entry, Object[]> pendingResults = new IdentityHashMap<Entry, Object[]>();
    /** An intent for another app started for a result: its caller and request code, for "answer". */
    Entry foreignCaller;
    /**
     * The intent that was started for a result, passed back to receiveResult together with the
     * answer; it only means something while foreignCaller is non-null.
     */
    Intent foreignIntent;
    /**
     * The last URL for which onPageFinished was sent, per WebView by identity, so each new load is
     * reported exactly once.
     */
    final Map<WebView, String> loadedPages = new IdentityHashMap<WebView, String>();
    /**
     * The shadow keeps returning the last permission request even after it has been answered, so
     * the answered one is remembered here to refuse answering it a second time.
     */
    Object handledPermissionRequest;
    /**
     * Set on the first startActivity, so the camera and gallery intents already resolve before the
     * app first asks for them.
     */
    boolean otherAppsInstalled;
    /**
     * How many of the shadow application's shown toasts print has already written; that list only
     * grows, so every toast after this index is new.
     */
    int toastsSeen = 0;
    /** The devices the shadowed Bluetooth adapter finds when the app scans. */
    final List<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();
    /**
     * Flips on each settle round while discovery runs: the first round only sets it, the next one
     * sends the devices and ends discovery, so the app gets one round between starting a scan and
     * seeing its results.
     */
    boolean discoverySeen;

    /** Where the screens are printed. */
    PrintStream out = System.out;

    /**
     * The whole script runs inside a single JUnit test, so Robolectric has already set up the
     * application before the first step is read.
     */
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
        // Blank lines and lines that start with # are skipped without printing a screen or
        // settling.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                // Serve steps that come before the launch go straight to step, with no echo and no
                // screen, because no activity exists yet.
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
        // A script that is empty or holds only serve steps still launches the app and prints its
        // first screen.
        if (!launched) {
            launch();
        }
    }

    /** For tests: drops what a new process of the app would not have, and prints into screen. */
    void freshProcess(java.io.ByteArrayOutputStream screen) {
        // These are static state of the app's own classes; each is shut down or cleared here so
        // that a following launch builds it anew instead of reusing the previous run's.
        com.beltavio.android.backend.BackgroundService.shutdown();
        at.ixdavan.bauinf.db.CadmsDB.releaseInstance();
        com.beltavio.android.backend.backendAccess.BackendAccess.shutdownDbServices();
        com.beltavio.android.backend.backendAccess.BackendAccess.invalidateDatabases();
        CommRegistry.setActiveModel(null);
        CommRegistry.setCommChannel(null);
        SettingsManager.getSettings("General").putString("db_install_dir", "");
        // Cleared by reflection so that the next launch loads the configurations again instead of
        // keeping the ones already loaded.
        ReflectionHelpers.setStaticField(com.beltavio.android.backend.backendAccess.BackendAccess.class,
                "configurationsLoaded", false);
        // From here on every screen goes into the caller's buffer instead of standard output.
        out = new PrintStream(screen);
    }

    /** Starts the app as the phone's launcher does. */
    void launch() throws Exception {
        // phone must run before the first activity so that the sensors, the SMS service and the
        // app icon already exist when the splash screen asks for them.
        phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "com.beltavio.android.lbs.activities.LaunchSplashscreen");
        // No caller and request code -1: nothing receives a result when the splash screen
        // finishes.
        startActivity(launch, null, -1);
        // Gives the splash screen up to two seconds to start its next activity, which settle then
        // moves onto the stack.
        settle(2000);
        print();
    }

    /** One step of the user's, then the screen. */
    void play(String line) throws Exception {
        out.println("> " + line);
        try {
            // A step that fails with a runtime exception is printed with a leading ! and the run
            // continues with the next step; checked exceptions are not caught here and end the
            // run.
            step(line);
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        settle(2000);
        print();
    }

    /** Plays a step that is to end the process: how it ended ("exit 0"), or null if it did not. */
    String stepEndingTheProcess(String line) throws Exception {
        // The temporary manager throws on exit, turning System.exit into an exception that carries
        // the status, so the JVM and the host keep running; its empty checkPermission allows
        // everything else.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            step(line);
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // The previous manager is restored in every case, whether the step returned normally
            // or exit was caught.
            System.setSecurityManager(before);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * null once every activity has finished; steps that need an activity then fail and play prints
     * the error.
     */
    Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    /**
     * The first word is the command and the rest, or an empty string, is its argument; an unknown
     * command throws, and play prints that.
     */
    void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String cmd = words[0];
        String arg = words.length > 1 ? words[1] : "";
        if (cmd.equals("tap") || cmd.equals("longtap")) {
            tap(arg, cmd.equals("longtap"));
        } else if (cmd.equals("type")) {
            // a view without id is named by its hint in quotes
            String[] parts = arg.startsWith("\"") ? arg.substring(1).split("\"\\s*", 2) : arg.split("\\s+", 2);
            List<EditText> fields = views(EditText.class);
            // With a single field, the whole argument is typed unless it starts with a quote or
            // its first word is that field's id name; so type hello world fills the only field
            // with hello world.
            if (fields.size() == 1 && !arg.startsWith("\"") && !parts[0].equals(idName(fields.get(0)))) {
                // the only text field, which may have no name
                fields.get(0).setText(arg);
            } else {
                ((EditText) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
            }
        } else if (cmd.equals("choose")) {
            // When no item in the open dialog's list has this text, the step falls back to a tap,
            // so choose reaches any visible view that find can name.
            if (!chooseItem(arg)) {
                tap(arg, false);
            }
        } else if (cmd.equals("grant") || cmd.equals("deny")) {
            answerPermission(cmd.equals("grant"));
        } else if (cmd.equals("back")) {
            // An open dialog covers its activity, so back goes to the dialog first.
            Dialog dialog = topDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else if (top() != null) {
                top().onBackPressed();
            }
        } else if (cmd.equals("answer")) {
            // The first word is the result code; any word other than RESULT_OK answers
            // RESULT_CANCELED.
            String[] parts = arg.split("\\s+", 2);
            Intent data = new Intent();
            putExtras(data, parts.length > 1 ? parts[1] : "");
            // key=value words become extras, and every other word is taken as a file path and set
            // as the data; when there are several, the last one wins.
            for (String word : (parts.length > 1 ? parts[1] : "").split("\\s+")) {
                if (!word.isEmpty() && !word.contains("=")) {
                    // a file the other app hands back, such as a picture from the gallery
                    data.setData(Uri.fromFile(new File(word)));
                }
            }
            if (foreignCaller == null) {
                throw new IllegalStateException("no other app waits for an answer");
            }
            int code = parts[0].equals("RESULT_OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            // The result goes straight to the caller instead of through pendingResults, because
            // the other app has no entry on the stack.
            shadowOf(foreignCaller.activity()).receiveResult(foreignIntent, code, data);
            // Cleared so that a second answer fails; only one request to another app can wait at a
            // time, and startActivity replaces it with a newer one.
            foreignCaller = null;
        } else if (cmd.equals("start")) {
            String[] parts = arg.split("\\s+", 2);
            // The class is looked up in the app's own package; a name the package manager does not
            // know goes out as an intent for another app instead.
            Intent intent = new Intent().setClassName(app(), parts[0]);
            putExtras(intent, parts.length > 1 ? parts[1] : "");
            startActivity(intent, null, -1);
        } else if (cmd.equals("receiver")) {
            // Every line the receiver prints gets a prefix, and autoflush writes it at once from
            // the receiver's own thread.
            PositionReceiver receiver = new PositionReceiver(0, new PrintStream(out, true) {
                @Override
                public void println(String line) {
                    super.println("receiver got: " + line);
                }
            });
            Thread listening = new Thread(receiver);
            // A daemon thread, so a receiver that is still listening does not keep the JVM alive
            // after the last step.
            listening.setDaemon(true);
            listening.start();
            // The port the receiver reports is stored in the General settings under
            // position_receiver_port.
            SettingsManager.getSettings("General").putString("position_receiver_port", String.valueOf(receiver.getPort()));
            out.println("position receiver on 127.0.0.1:" + receiver.getPort());
        } else if (cmd.equals("bluetooth")) {
            String[] parts = arg.split("\\s+", 2);
            // getRemoteDevice takes a hardware address; the rest of the argument is the name, or
            // null when it is missing. The device is only reported once the app starts a
            // discovery, in systemPart.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(parts[0]);
            shadowOf(device).setName(parts.length > 1 ? parts[1] : null);
            bluetoothDevices.add(device);
        } else if (cmd.equals("wait")) {
            // Repeats settle until this many milliseconds of wall-clock time have passed, because
            // a single settle can return early once the app is quiet.
            long end = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < end) {
                settle(end - System.currentTimeMillis());
            }
        } else if (cmd.equals("shot")) {
            shot(arg);
        } else if (cmd.equals("position")) {
            // the positioning's part: a fix at local metres of the location shown
            String[] xyz = arg.split("\\s+");
            ((BasePositioningActivity) top()).updatePosition(CommRegistry.getMapping().toGlobal(new Vector3D(
                    Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]))), false);
        } else if (cmd.equals("location")) {
            location(arg);
        } else if (cmd.equals("sensor")) {
            // sensor NAME v1 v2 …: NAME selects the Sensor.TYPE_ constant by reflection, so sensor
            // accelerometer 0 0 9.8 sends those three values from the default accelerometer. A
            // misspelled name throws NoSuchFieldException, a checked exception that play does not
            // catch, so it ends the run.
            String[] parts = arg.split("\\s+");
            SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
            float[] values = new float[parts.length - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(parts[i + 1]);
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(values)
                    .setSensor(sensors.getDefaultSensor(Sensor.class.getField("TYPE_" + parts[0].toUpperCase()).getInt(null)))
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        } else if (cmd.equals("sim")) {
            // sim ready selects TelephonyManager.SIM_STATE_READY by reflection in the same way; an
            // unknown state name ends the run just like an unknown sensor.
            shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                    .setSimState(TelephonyManager.class.getField("SIM_STATE_" + arg.toUpperCase()).getInt(null));
        } else if (cmd.equals("qualifiers")) {
            // Sets Robolectric's device qualifiers, such as land, for everything that follows.
            RuntimeEnvironment.setQualifiers(arg);
        } else if (cmd.equals("menu")) {
            menu(arg);
        } else if (cmd.equals("drag") || cmd.equals("pinch") || cmd.equals("doubletap") || cmd.equals("press")) {
            gesture(cmd, arg.split("\\s+"));
        } else if (cmd.equals("serve")) {
            serve(new File(arg));
        } else if (cmd.equals("setting")) {
            String[] parts = arg.split("\\s+", 2);
            // setting key value stores the value in the General settings; when the value is
            // missing, an empty string is stored.
            SettingsManager.getSettings("General").putString(parts[0], parts.length > 1 ? parts[1] : "");
        } else {
            throw new IllegalArgumentException("unknown step " + cmd);
        }
    }

    /**
     * Only words with an = after at least one character become string extras, and only the first =
     * splits: a=1 b=x=y gives a=1 and b=x=y, while b, =x and file paths are skipped.
     */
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
        // The system property records that the servers are already running, so later calls only
        // refill the folder; the servers always serve target/served, never the given folder
        // itself.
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
            // Reverse order deletes children before their directories, and the root itself is kept
            // so the running servers keep their folder.
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // skip(1) drops the folder itself; the walk lists a directory before its contents, so
            // each subdirectory is copied as an empty directory before its files.
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, root.resolve(folder.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // No replace option is given here, so if the given folder itself holds a file named
        // city.h2.db, this copy throws.
        Files.copy(Paths.get("src/main/assets/db/beltavio.h2.db"), root.resolve("city.h2.db"));
        Properties user = new Properties();
        user.put("user", "sa");
        // IFEXISTS=TRUE stops H2 from creating a new empty database, so the connection only opens
        // the copy just made; the path without the .h2.db suffix names that copy.
        try (Connection db = new org.h2.Driver().connect("jdbc:h2:" + root.resolve("city") + ";IFEXISTS=TRUE", user);
             PreparedStatement set = db.prepareStatement("UPDATE app_text SET value = ? WHERE function_id = ?")) {
            // The same statement runs twice with new parameters: the app text of function
            // DATABASE_ID becomes CITY_ID, and that of APP_NAME becomes City.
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

    /** The phone's parts the app uses: compass sensors, the SMS service, services bound as started. */
    static void phone() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            // Only sensors that are not already reported are added, so calling phone a second time
            // creates no duplicates.
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        // getPreferredSmsSubscription is the only call overridden; every other ISms call keeps
        // ISms.Default's behaviour.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                // asked for when a text is divided into parts
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        System.setProperty("robolectric.bindRealServices", "true");
        // the app's icon, as an installed app has one
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(),
                app().getDrawable(app().getApplicationInfo().icon));
    }

    /** A fix of the phone's GPS: "lat lon [accuracy] [address line|line...]", the address for the geocoder. */
    void location(String arg) {
        // The limit of 4 keeps the whole address, spaces and all, in one part, so 48.2 16.37 5
        // Main St 1|Vienna gives accuracy 5 and the lines Main St 1 and Vienna; an address
        // therefore needs the accuracy in front of it, and without one the accuracy is 10.
        String[] parts = arg.split("\\s+", 4);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(parts[0]));
        fix.setLongitude(Double.parseDouble(parts[1]));
        fix.setAccuracy(parts.length > 2 ? Float.parseFloat(parts[2]) : 10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A new list for every location, so a location without an address makes the geocoder
        // answer with none.
        HostGeocoder.addresses = new ArrayList<Address>();
        if (parts.length > 3) {
            Address address = new Address(Locale.getDefault());
            String[] lines = parts[3].split("\\|");
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i].trim());
            }
            HostGeocoder.addresses.add(address);
        }
        // The location is sent through the location manager of every activity on the stack, from
        // the top down, not only the visible one.
        for (Entry entry : stack) {
            shadowOf((LocationManager) entry.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
    }

    /**
     * Permission requests are only announced, and grant or deny answers them later; intents with
     * no activity in the app are announced and, when a result is wanted, kept for answer; every
     * other intent is built and set up on top of the stack, covering the old top.
     */
    void startActivity(Intent intent, Entry caller, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            out.println("permission request: " + java.util.Arrays.toString(
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (grant or deny)");
            return;
        }
        if (!otherAppsInstalled) {
            installOtherApps();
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
        // Only the two flags together clear the stack; NEW_TASK alone just pushes the new activity
        // on top.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & newTask) == newTask) {
            // the activities of the old task go
            for (Entry old : stack) {
                old.controller.pause().stop().destroy();
            }
            stack.clear();
            // Results kept for callers that have just been destroyed could never be delivered, so
            // they are dropped as well.
            pendingResults.clear();
        }
        if (!stack.isEmpty()) {
            // covered by the new one, as on a phone
            stack.peek().controller.pause().stop();
        }
        // setup runs create, start, postCreate, resume and visible, so the new activity is already
        // resumed when startActivity returns.
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.push(entry);
        entry.controller.setup();
    }

    /** The phone's camera and gallery, other apps that answer through "answer". */
    void installOtherApps() {
        // Each intent gets one resolvable activity whose name is its action string, so package
        // manager queries for these intents find a handler.
        otherAppsInstalled = true;
        Intent[] intents = {new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)};
        for (Intent intent : intents) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.pictures";
            info.activityInfo.name = intent.getAction();
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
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
            // Each round moves the main looper's clock on by 50 ms, plays the system's part, and
            // then really sleeps 50 ms so the app's background threads can work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = systemPart();
            long nextTask = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // A round counts as busy if something changed or a posted task is due within a second
            // of looper time; a next-task time of zero counts as nothing scheduled. A task due in
            // 800 ms keeps the loop going, and one due in 1200 ms lets it finish after 400 ms of
            // quiet. Both limits use the wall clock, while the looper only moves 50 ms per round.
            if (changed || (nextTask > 0 && nextTask - SystemClock.uptimeMillis() < 1000)) {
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
        // Plain starts arrive here as well, with request code -1. Each started activity becomes
        // the new top, so the loop then reads what that one started; caller() skips finishing
        // activities, so a result goes to the next live activity below.
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            startActivity(started.intent, caller(), started.requestCode);
            changed = true;
        }
        Intent service;
        // Every service the app has started gets created and one start command; startService
        // returns false for other packages' services, which are dropped.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            changed |= startService(service);
        }
        // Iterates over a copy, because finish removes entries from the stack while this loop
        // runs.
        for (Entry entry : new ArrayList<Entry>(stack)) {
            if (entry.activity().isFinishing()) {
                finish(entry);
                changed = true;
            }
        }
        // Delivers a result that finish kept but could not hand over, because the new top was
        // itself finishing or the finished entry was not the top.
        if (stack.peek() != null && deliverResult(stack.peek())) {
            changed = true;
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            // the radio's part, once the app has had a moment to wait for it: the devices in range
            if (discoverySeen) {
                for (BluetoothDevice device : bluetoothDevices) {
                    Parcel parcel = Parcel.obtain();
                    // The BluetoothClass extra is read back from a Parcel that holds only the MISC
                    // major class; setDataPosition rewinds the parcel before reading.
                    parcel.writeInt(BluetoothClass.Device.Major.MISC);
                    parcel.setDataPosition(0);
                    app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.CREATOR.createFromParcel(parcel)));
                }
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            discoverySeen = !discoverySeen;
            changed = true;
        }
        List<WebView> webViews = new ArrayList<WebView>();
        // Collects every WebView, visible or not, so a page that loads in a hidden view is still
        // reported as finished.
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
        // When every activity is finishing, the top is still returned so the new activity has a
        // caller, but finish only keeps its result while that caller is on the stack.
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
            // Each start builds a new service instance with start id 1, so starting the same
            // service twice creates two instances.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    void finish(Entry entry) {
        // Removes a finished activity, keeps its result for its caller, destroys it and, if it was
        // the top, brings back the activity below it.
        boolean wasTop = entry == stack.peek();
        stack.remove(entry);
        if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
            ShadowActivity shadow = shadowOf(entry.activity());
            // The result is stored rather than delivered, because the caller may still be covered;
            // the finished activity's own intent is the one its caller started, and receiveResult
            // takes that intent to find the request.
            pendingResults.put(entry.caller, new Object[]{entry.activity().getIntent(),
                    shadow.getResultCode(), shadow.getResultIntent()});
        }
        entry.controller.pause().stop().destroy();
        // Skipped when the new top is finishing too; systemPart finishes that one next and
        // delivers any kept result on a later round.
        if (wasTop && !stack.isEmpty() && !stack.peek().activity().isFinishing()) {
            // as on a phone, the result comes after onStart and before onResume
            stack.peek().controller.restart();
            deliverResult(stack.peek());
            stack.peek().controller.resume().windowFocusChanged(true);
        }
    }

    boolean deliverResult(Entry entry) {
        // Removes and delivers at most one kept result, with the entry matched by identity;
        // returns whether there was one.
        Object[] result = pendingResults.remove(entry);
        if (result != null) {
            shadowOf(entry.activity()).receiveResult((Intent) result[0], (Integer) result[1], (Intent) result[2]);
        }
        return result != null;
    }

    void answerPermission(boolean grant) {
        // The request is read from the current top and answered to it, for all of its permissions
        // at once.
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
            // Only a grant is recorded in the shadow application, so later permission checks
            // succeed; a denial leaves the granted set unchanged.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // the user's part

    Dialog topDialog() {
        // Searches from the most recently shown dialog backwards for one that is showing, whose
        // context's activity is not covered, and whose owner, if it has one, is the top.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // a dialog left open by an activity that has gone, or of an activity that another
            // covers, is not seen
            Activity of = activityOf(dialog);
            // An activity that is not on the stack at all does not count as covered; for such
            // dialogs the owner check that follows decides.
            boolean covered = of != top() && stack.stream().anyMatch(entry -> entry.activity() == of);
            if (dialog.isShowing() && !covered
                    && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top())) {
                return dialog;
            }
        }
        return null;
    }

    /** The activity of a dialog's context, or null. */
    static Activity activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps context wrappers, such as a themed one, until it reaches an Activity or a
        // context that wraps nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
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
        // Only views that are visible along with all of their ancestors count, because collect
        // stops at the first hidden view.
        List<T> found = new ArrayList<T>();
        collect(root(), type, found, true);
        return found;
    }

    /**
     * Depth-first, each parent before its children and the children in order; with visibleOnly
     * set, a hidden view hides its whole subtree.
     */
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
            // an id the app's code gives a view by number names no resource
            return view.getId() >= 0x01000000 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    View find(String what) {
        // The first match in depth-first order wins, so a label that comes before a button with
        // the same text is the one chosen.
        for (View view : views(View.class)) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : null;
            // text != null also guards the hint, so only TextViews can match by hint, and an
            // EditText's hint still matches while the field holds text.
            boolean textMatches = text != null && (what.equals(text) || what.equals(String.valueOf(((TextView) view).getHint())));
            if (what.equals(idName(view)) || textMatches) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing visible is called " + what);
    }

    /** Chooses an item of the open dialog's list by its text, also one scrolled out of sight. */
    boolean chooseItem(String text) {
        Dialog dialog = topDialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        // Works on the adapter instead of the rows shown on screen, so items scrolled out of sight
        // are found too; getView builds a row to pass along with the click.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Items are compared by their toString with line breaks turned into spaces, the same
            // way print shows them.
            if (String.valueOf(list.getAdapter().getItem(i)).replace('\n', ' ').equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return true;
            }
        }
        return false;
    }

    void tap(String what, boolean longTap) {
        // Inside a list or grid the list gets an item click for the row; otherwise the nearest
        // clickable ancestor gets a click, a long click, or a touch down and up when it has a
        // touch listener.
        View view = find(what);
        // an item of a list or grid: the click goes to the list
        View item = view;
        // Climbs up to the list's direct child, the row, because getPositionForView expects that.
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            if (longTap) {
                // A long tap on a row calls the list's item long-click listener directly instead
                // of performLongClick.
                list.getOnItemLongClickListener().onItemLongClick(list, item, position, list.getItemIdAtPosition(position));
            } else {
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            return;
        }
        // If no ancestor is clickable, the climb stops at the root and the click goes there.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (!longTap && shadowOf(view).getOnTouchListener() != null) {
            // a view that follows the finger itself: the finger goes down and up on it
            long now = SystemClock.uptimeMillis();
            // The touch goes down and up at (1, 1) in the view's own coordinates, 100 ms apart by
            // event time.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        } else if (longTap) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    /** Opens the options menu and taps its item with the title. */
    void menu(String title) {
        // A new menu is built every time and the activity's own create and prepare callbacks fill
        // it, so the items reflect its current state.
        RoboMenu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        top().onPrepareOptionsMenu(menu);
        MenuItem item = menu.findMenuItem(title);
        if (item == null) {
            throw new IllegalArgumentException("the options menu has no item " + title);
        }
        // onMenuItemSelected with FEATURE_OPTIONS_PANEL passes the item on to
        // onOptionsItemSelected, just as the options panel would.
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** A finger gesture at the centre of the view, as touch events on its window. */
    void gesture(String cmd, String[] args) {
        View view = find(args[0]);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, because the events are dispatched to the
        // root view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        if (cmd.equals("drag")) {
            // drag name dx dy moves the finger in ten equal steps, so drag map 100 0 sends moves
            // at +10, +20 … +100 pixels and then lifts at the end point.
            float dx = Float.parseFloat(args[1]), dy = Float.parseFloat(args[2]);
            touch(window, down, MotionEvent.ACTION_DOWN, x, y);
            for (int i = 1; i <= 10; i++) {
                touch(window, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            }
            touch(window, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        } else if (cmd.equals("pinch")) {
            // two fingers on a diagonal through the centre, their distance times the factor
            double f = Math.sqrt(Double.parseDouble(args[1]));
            touch(window, down, MotionEvent.ACTION_DOWN, x, y, 100 / f);
            touch(window, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100 / f);
            for (int i = 1; i <= 10; i++) {
                touch(window, down, MotionEvent.ACTION_MOVE, x, y, 100 / f * Math.pow(f * f, i / 10.0));
            }
            touch(window, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100 * f);
            touch(window, down, MotionEvent.ACTION_UP, x, y, 100 * f);
        } else if (cmd.equals("doubletap")) {
            touch(window, down, MotionEvent.ACTION_DOWN, x, y);
            touch(window, down, MotionEvent.ACTION_UP, x, y);
            // A new down time for the second tap; since touch idles 50 ms before each event, the
            // second down comes 50 ms after the first up.
            long second = SystemClock.uptimeMillis();
            touch(window, second, MotionEvent.ACTION_DOWN, x, y);
            touch(window, second, MotionEvent.ACTION_UP, x, y);
        } else {
            touch(window, down, MotionEvent.ACTION_DOWN, x, y);
            // Runs the looper past the long-press timeout between down and up, so the long-press
            // check posted on the down fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
            touch(window, down, MotionEvent.ACTION_UP, x, y);
        }
    }

    /** One touch event of one finger at (x, y), or of two fingers r pixels from it, 50 ms after the last. */
    static void touch(View window, long downTime, int action, float x, float y, double... r) {
        // Idling first moves the looper on 50 ms, so the events of a gesture are 50 ms apart and
        // any timeouts posted between them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int n = r.length == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            // The fingers sit at -r and +r along the diagonal; dividing by √2 on each axis puts
            // each one exactly r pixels from (x, y).
            double d = n == 1 ? 0 : (i == 0 ? -r[0] : r[0]) / Math.sqrt(2);
            points[i].x = (float) (x + d);
            points[i].y = (float) (y + d);
        }
        // The event time is the current uptime, so each event comes after the one before; the
        // trailing arguments are meta and button state, x and y precision, device, edge flags,
        // source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, ids, points,
                0, 0, 1, 1, 0, 0, 0, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    // what the user sees

    void print() {
        // Prints the top activity's views, then the visible dialog, then only the toasts shown
        // since the last print.
        Activity top = top();
        out.println("== " + (top != null ? top.getClass().getSimpleName() : "(no activity: the app has ended)"));
        if (top != null) {
            // The activity's views are printed even when a dialog covers them, so the screen shows
            // both.
            printViews(top.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.println("== dialog");
            // An AlertDialog prints its title, message, list items and visible buttons in
            // positive, neutral, negative order; any other dialog prints its view tree.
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
                        out.println("  item: " + String.valueOf(list.getAdapter().getItem(i)).replace('\n', ' '));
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
        // Hidden views and their subtrees are skipped; a view prints only if it has an id name or
        // text, and all views share the same indent.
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
        // A WebView shows its last loaded URL in place of its own children.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    static String describe(Intent intent) {
        // The action comes first (null when unset), then the data, the component in short form and
        // each extra; array extras print their elements, and other values print their toString.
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
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }

    void shot(String file) throws Exception {
        // Draws what is visible, the dialog or else the activity, into a bitmap of its size and
        // writes that as a PNG to the given path.
        View root = root();
        // Math.max keeps createBitmap from rejecting a size of zero when a view has not been laid
        // out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream png = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        out.println("saved " + file);
    }
}
