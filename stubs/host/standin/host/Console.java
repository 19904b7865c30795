/*
 * Stands in for the phone: runs the app under Robolectric from its launcher activity, reads one command a line
 * from standard input (taps, typing, lists, dialogs, back, broadcasts, waiting) and after each prints the screen.
 * It only drives the app's activities; it never calls the app's own APIs. Started by stubs/run through JUnitCore; its
 * name matches no test pattern, so `mvn test` does not run it. -Dhost.activity=CLASS starts CLASS instead.
 * The phone it stands for has granted the app's permissions, has storage mounted and is on Wi-Fi "HomeWiFi"; its Wi-Fi
 * networks and joining them are PhoneWifi's.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final long STEP = 10;

    /** A command the console turns down (unknown id, hidden view...): one line, then the next command. */
    static class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    /** One activity of the back stack and the request code it was started with (-1: no result wanted). */
    static class Entry {
        final ActivityController<? extends Activity> ctl;
        final int requestCode;
        Entry(ActivityController<? extends Activity> ctl, int requestCode) { this.ctl = ctl; this.requestCode = requestCode; }
        Activity act() { return ctl.get(); }
    }

    private final List<Entry> stack = new ArrayList<>();
    private PrintStream out = System.out;
    private Application app;
    private PhoneWifi wifi;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String name = System.getProperty("host.activity", "");
        if (!open(name.isEmpty() ? null : name)) return;
        out.println();
        screen();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) out.println("> " + line);
            if (line.equals("quit") || !step(line)) break;
        }
        out.flush();
    }

    /** Starts the app from its launcher, or the activity CLASS; false when no screen is left. */
    private boolean open(String activityClass) {
        app = RuntimeEnvironment.getApplication();
        phoneState();
        wifi = new PhoneWifi(app);
        Intent launch = activityClass == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_MAIN).setClassName(app, activityClass);
        if (launch == null) {
            out.println("no launcher activity in the manifest");
            return false;
        }
        try {
            start(launch, -1);
            settle(100);
        } catch (Throwable e) {
            error(e);
        }
        return !stack.isEmpty();
    }

    /** The phone as its owner set it up: the app's permissions granted, storage mounted, on Wi-Fi "HomeWiFi". */
    private void phoneState() {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) shadowOf(app).grantPermissions(pi.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"HomeWiFi\"");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** Runs one command and prints the screen after it; false when no screen is left. */
    private boolean step(String line) {
        try {
            command(line);
            settle(100);
        } catch (Throwable e) {
            error(e);
        }
        if (stack.isEmpty()) {
            out.println("the app has no screen left");
            return false;
        }
        screen();
        return true;
    }

    /** For tests: starts the app as the phone does (launcher, or CLASS when given) and returns its first screen. */
    public String start(String activityClass) {
        return capture(() -> { if (open(activityClass)) screen(); });
    }

    /** For tests: starts a screen on top with the Intent its caller builds (e.g. with the screen's BuildIntent). */
    public String startIntent(Intent it) {
        return capture(() -> {
            try {
                start(it, -1);
                settle(100);
            } catch (Throwable e) {
                error(e);
            }
            if (!stack.isEmpty()) screen();
        });
    }

    /** For tests: one command as a person types it; returns what the console prints after it. */
    public String exec(String line) {
        return capture(() -> step(line));
    }

    /** For tests: the activity on top. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).act();
    }

    private String capture(Runnable r) {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        PrintStream keep = out;
        out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        try {
            r.run();
        } finally {
            out.flush();
            out = keep;
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private void error(Throwable e) {
        if (e instanceof Refused) {
            out.println("error: " + e.getMessage());
            return;
        }
        while (e.getCause() != null && e.getCause() != e) e = e.getCause();
        StackTraceElement[] at = e.getStackTrace();
        out.println("error: the app threw " + e + (at.length > 0 ? " at " + at[0] : ""));
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "screen":
                return;
            case "click":
                tap(w.length > 2 ? find(w[1], number(w)) : find(arg(w)), false);
                return;
            case "longclick":
                tap(w.length > 2 ? find(w[1], number(w)) : find(arg(w)), true);
                return;
            case "type": {
                View v = find(arg(w));
                if (!(v instanceof EditText)) throw new Refused(w[1] + " is no text field");
                v.requestFocus();
                ((TextView) v).setText(w.length > 2 ? w[2] : "");
                return;
            }
            case "check": {
                View v = find(arg(w));
                if (!(v instanceof CompoundButton)) throw new Refused(w[1] + " is no check box or switch");
                tap(v, false);
                return;
            }
            case "seek":
                seek(find(arg(w)), number(w));
                return;
            case "touch":
                touch(find(arg(w)), w.length > 2 ? w[2].split("\\s+") : new String[0]);
                return;
            case "item":
                item(find(arg(w)), number(w), false);
                return;
            case "longitem":
                item(find(arg(w)), number(w), true);
                return;
            case "dialog":
                dialog(line.substring(6).trim());
                return;
            case "back":
                back();
                return;
            case "broadcast":
                broadcast(line.substring(9).trim().split("\\s+"));
                return;
            case "wait":
                if (!arg(w).matches("\\d+")) throw new Refused("wait needs milliseconds");
                settle(Long.parseLong(w[1]));
                return;
            default:
                throw new Refused("unknown command " + w[0] + " (screen, click, longclick, type, check, seek, touch,"
                        + " item, longitem, dialog, back, broadcast, wait, quit)");
        }
    }

    private static String arg(String[] w) {
        if (w.length < 2) throw new Refused(w[0] + " needs an argument");
        return w[1];
    }

    private static int number(String[] w) {
        try {
            return Integer.parseInt(w.length > 2 ? w[2] : "");
        } catch (NumberFormatException e) {
            throw new Refused(w[0] + " needs a number after the id");
        }
    }

    // ---- the back stack

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets background threads and the main looper run for about ms milliseconds; follows activity starts. */
    private void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP) {
            Thread.sleep(STEP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            wifi.step();
            if (!stack.isEmpty()) {
                for (View root : roots()) scroll(root);
            }
            follow();
        }
    }

    /** What drawing would do: lets scrollers and drawers (ViewDragHelper) move on. */
    private static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scroll(g.getChildAt(i));
        }
    }

    /** Builds the activities the app started and takes off the finished ones, delivering results. */
    private void follow() {
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            int code = -1;
            if (!stack.isEmpty()) {
                ShadowActivity s = shadowOf(top().act());
                ShadowActivity.IntentForResult r = s.peekNextStartedActivityForResult();
                if (r != null && r.intent == it) code = s.getNextStartedActivityForResult().requestCode;
            }
            start(it, code);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).act().isFinishing()) finish(i);
        }
    }

    private void start(Intent it, int code) {
        ComponentName c = it.getComponent();
        if (c == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(it, 0);
            if (ri != null) c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            // An Intent that no class of the app handles is only printed and dropped; on a phone
            // another app or a chooser would open.
            out.println("started outside the app: " + it.toUri(0));
            return;
        }
        it.setComponent(c);
        // The matching activity and everything above it are always destroyed and the target is
        // built anew, even with FLAG_ACTIVITY_SINGLE_TOP, where Android would instead hand the
        // Intent to the existing instance through onNewIntent.
        if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).act().getClass() != cls) continue;
                for (boolean resumed = true; stack.size() > i; resumed = false) {
                    Entry e = stack.remove(stack.size() - 1);
                    if (resumed) e.ctl.pause().stop();
                    e.ctl.destroy();
                }
                break;
            }
        }
        Entry prev = stack.isEmpty() ? null : top();
        if (prev != null) prev.ctl.pause();
        try {
            stack.add(new Entry(Robolectric.buildActivity(cls, it).setup(), code));
        } catch (RuntimeException e) {
            if (prev != null) prev.ctl.resume();
            throw e;
        }
        if (prev != null) prev.ctl.stop();
    }

    private void finish(int i) {
        Entry e = stack.remove(i);
        if (i < stack.size()) {
            e.ctl.destroy();
            return;
        }
        e.ctl.pause();
        if (!stack.isEmpty()) {
            Entry prev = top();
            prev.ctl.restart();
            if (e.requestCode >= 0) {
                ShadowActivity s = shadowOf(e.act());
                shadowOf(prev.act()).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            prev.ctl.resume();
        }
        e.ctl.stop().destroy();
    }

    /** A broadcast to the app as the system sends one: ACTION, then extras NAME=TEXT, NAME:bool=B, NAME:bytes=TEXT. */
    private void broadcast(String[] w) {
        if (w[0].isEmpty()) throw new Refused("broadcast needs an action");
        Intent it = new Intent(w[0]).setPackage(app.getPackageName());
        for (int i = 1; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if (kv.length < 2) throw new Refused("extra " + w[i] + " needs NAME=VALUE");
            if (kv[0].endsWith(":bool")) it.putExtra(kv[0].substring(0, kv[0].length() - 5), Boolean.parseBoolean(kv[1]));
            else if (kv[0].endsWith(":bytes")) it.putExtra(kv[0].substring(0, kv[0].length() - 6), kv[1].getBytes(StandardCharsets.UTF_8));
            else it.putExtra(kv[0], kv[1]);
        }
        app.sendBroadcast(it);
    }

    // ---- windows and views

    /** The current activity's window first, then its dialogs and pop-ups in the order they opened. */
    private List<View> roots() {
        Activity a = top().act();
        View decor = a.getWindow().getDecorView();
        IBinder appToken = a.getWindow().getAttributes().token;
        List<View> list = new ArrayList<>();
        list.add(decor);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v == decor || v.getVisibility() != View.VISIBLE
                    || !(v.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            IBinder t = ((WindowManager.LayoutParams) v.getLayoutParams()).token;
            if (t != null && (t == appToken || t == decor.getWindowToken())) list.add(v);
        }
        return list;
    }

    private static boolean shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.getParent() instanceof DrawerLayout && v.getLayoutParams() instanceof DrawerLayout.LayoutParams
                && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
            return ((DrawerLayout) v.getParent()).isDrawerVisible(v);
        }
        return true;
    }

    /** A view by its id name; NAME#K is the K-th shown view with that id (0 first), e.g. a switch in row K. */
    private View find(String name) {
        int k = name.matches(".*#\\d+") ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 0;
        if (name.matches(".*#\\d+")) name = name.substring(0, name.lastIndexOf('#'));
        String pkg = app.getPackageName(), entry = name;
        if (name.startsWith("android:id/")) {
            pkg = "android";
            entry = name.substring(11);
        }
        int id = app.getResources().getIdentifier(entry, "id", pkg);
        if (id == 0) throw new Refused("unknown id " + name);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(roots.get(i), id, found);
            if (found.size() > k) return found.get(k);
        }
        throw new Refused(name + (k > 0 ? "#" + k : "") + " is not on the screen");
    }

    /** The n-th shown view (from 0) with this id on the top screen that has one, e.g. a button in the n-th list row. */
    private View find(String name, int n) {
        View first = find(name);
        List<View> all = new ArrayList<>();
        collect(first.getRootView(), first.getId(), all);
        if (n >= all.size()) throw new Refused(name + " " + n + " is not on the screen");
        return all.get(n);
    }

    private static void collect(View v, int id, List<View> out) {
        if (!shown(v)) return;
        if (v.getId() == id) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private static void find(View v, int id, List<View> found) {
        if (!shown(v)) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), id, found);
        }
    }

    // ---- commands

    /** A finger on v: the touch goes to v or, when v takes none, to the nearest ancestor that does. */
    private static void tap(View v, boolean longPress) {
        View t = v;
        while (!(longPress ? t.isLongClickable() : t.isClickable()) && t.getParent() instanceof View) {
            t = (View) t.getParent();
        }
        if (!(longPress ? t.isLongClickable() : t.isClickable())) t = v;
        if (!t.isEnabled()) throw new Refused(idName(v) + " is disabled");
        t.setPressed(true); // as under a finger, while the click runs
        // performClick runs the click listener without any MotionEvent, so an OnTouchListener on
        // the view sees nothing, unlike a finger on a phone.
        if (longPress) t.performLongClick(); else t.performClick();
        t.setPressed(false);
    }

    /**
     * A finger dragging the seek bar's thumb to n: start, change (from the user), stop. On a number picker it turns the
     * wheel to value n, on a time picker it sets the time HHMM; on a two-thumb range bar (a view with getSelectedMinValue) it touches down at n percent of the
     * width, which takes the nearer thumb there, and lifts.
     */
    private static void seek(View v, int n) {
        if (v instanceof TimePicker) {
            ((TimePicker) v).setHour(n / 100);
            ((TimePicker) v).setMinute(n % 100);
            return;
        }
        if (v instanceof NumberPicker) {
            // Jumps straight to value n with a single change notification, where flinging the
            // wheel on a phone passes through the values in between.
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, v, "setValueInternal",
                    ClassParameter.from(int.class, n), ClassParameter.from(boolean.class, true));
            return;
        }
        if (!(v instanceof AbsSeekBar) && isRange(v)) {
            float x = v.getPaddingLeft() + n / 100f * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            long t = android.os.SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
                v.dispatchTouchEvent(e);
                e.recycle();
            }
            return;
        }
        if (!(v instanceof AbsSeekBar)) throw new Refused(idName(v) + " is no seek bar");
        ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, v, "onStartTrackingTouch");
        // The progress is set once, marked as from the user, between start and stop tracking, with
        // no touch events; a real drag reports many intermediate progress values.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, v, "setProgressInternal",
                ClassParameter.from(int.class, n), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(AbsSeekBar.class, v, "onStopTrackingTouch");
    }

    /** A finger put down on v at x, y percent of its width and height and lifted there (views set only by touch). */
    private static void touch(View v, String[] xy) {
        if (xy.length != 2 || !xy[0].matches("[\\d.]+") || !xy[1].matches("[\\d.]+")) {
            throw new Refused("touch needs x and y in percent after the id");
        }
        float x = v.getWidth() * Float.parseFloat(xy[0]) / 100f, y = v.getHeight() * Float.parseFloat(xy[1]) / 100f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void item(View v, int n, boolean longPress) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            if (rv.getAdapter() == null || n < 0 || n >= rv.getAdapter().getItemCount()) {
                throw new Refused(idName(v) + " has no row " + n);
            }
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
            if (h == null) {
                rv.scrollToPosition(n);
                rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
                rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
                h = rv.findViewHolderForAdapterPosition(n);
            }
            if (h == null) throw new Refused("row " + n + " of " + idName(v) + " is not laid out");
            tap(h.itemView, longPress);
        } else if (v instanceof Spinner && !longPress) {
            if (n < 0 || n >= ((Spinner) v).getCount()) throw new Refused(idName(v) + " has no item " + n);
            ((Spinner) v).setSelection(n);
        } else if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            Adapter ad = av.getAdapter();
            if (ad == null || n < 0 || n >= ad.getCount()) throw new Refused(idName(v) + " has no row " + n);
            View row = av.getChildAt(n - av.getFirstVisiblePosition());
            if (row == null) row = ad.getView(n, null, av);
            if (!longPress) {
                av.performItemClick(row, n, ad.getItemId(n));
            } else if (av.getOnItemLongClickListener() != null) {
                av.getOnItemLongClickListener().onItemLongClick(av, row, n, ad.getItemId(n));
            }
        } else {
            PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
            if (pm == null || !shadowOf(pm).isShowing()) throw new Refused(idName(v) + " has no rows");
            if (n < 0 || n >= pm.getMenu().size()) throw new Refused("the pop-up menu has no item " + n);
            MenuItem mi = pm.getMenu().getItem(n);
            if (shadowOf(pm).getOnMenuItemClickListener() != null) {
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(mi);
            }
            pm.dismiss();
        }
    }

    private Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<View> roots = roots();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && roots.contains(d.getWindow().getDecorView())) return d;
        }
        return null;
    }

    /** Presses the open dialog's button (or any text) by its text, or picks item N of its list. */
    private void dialog(String what) {
        Dialog d = openDialog();
        if (d == null) throw new Refused("no dialog is open");
        View root = d.getWindow().getDecorView();
        if (what.matches("\\d+")) {
            ListView lv = firstList(root);
            if (lv == null) throw new Refused("the dialog has no list");
            item(lv, Integer.parseInt(what), false);
            return;
        }
        TextView t = withText(root, what);
        if (t == null) throw new Refused("the dialog has nothing that reads " + what);
        if (t.getParent() instanceof View && ((View) t.getParent()).getParent() instanceof AdapterView || t.getParent() instanceof AdapterView) {
            View row = t.getParent() instanceof AdapterView ? t : (View) t.getParent();
            AdapterView<?> av = (AdapterView<?>) row.getParent();
            item(av, av.getPositionForView(row), false);
        } else {
            tap(t, false);
        }
    }

    private static ListView firstList(View v) {
        if (!shown(v)) return null;
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static TextView withText(View v, String text) {
        if (!shown(v)) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Back goes to the topmost window: a dialog or pop-up gets the key, else the activity (onKeyDown, onBackPressed). */
    private void back() {
        List<View> roots = roots();
        View topWindow = roots.get(roots.size() - 1);
        if (topWindow == roots.get(0)) {
            // As the phone's key: onKeyDown, then onBackPressed unless the activity took the key.
            top().act().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().act().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- the screen

    private void screen() {
        out.println("== " + top().act().getClass().getName());
        List<View> roots = roots();
        for (View root : roots) {
            if (root != roots.get(0)) out.println("-- " + windowName(root));
            print(root, 1);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            out.println("toast: " + (text != null ? quote(text) : t.getView() != null ? texts(t.getView()) : ""));
        }
        out.println();
        out.flush();
    }

    private static String windowName(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow().getDecorView() == root) return "dialog " + typeName(d.getClass());
        }
        return "pop-up";
    }

    private void print(View v, int depth) {
        if (!shown(v)) return;
        String state = state(v);
        boolean listed = state != null || v.isClickable() || v.isLongClickable()
                || (!(v instanceof ViewGroup) && idName(v).indexOf(':') < 0 && !idName(v).equals("-"));
        if (listed) {
            out.println("  ".repeat(depth) + idName(v) + " " + typeName(v.getClass()) + (state != null ? " " + state : ""));
            depth++;
        }
        if (v instanceof AdapterView || v instanceof RecyclerView) {
            rows(v, depth);
        } else if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth);
        }
    }

    /** The state a person sees: text, hint, checked, enabled, progress, image, rows, page address. */
    private static String state(View v) {
        List<String> s = new ArrayList<>();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s.add(quote(t.getText().toString()));
            if (t.getHint() != null && t.getHint().length() > 0) s.add("hint=" + quote(t.getHint().toString()));
        }
        if (v instanceof CompoundButton) s.add(((CompoundButton) v).isChecked() ? "checked" : "unchecked");
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            s.add(p.isIndeterminate() ? "busy" : "progress=" + p.getProgress() + "/" + p.getMax());
        }
        if (v instanceof ImageView) {
            String img = imageName(((ImageView) v).getDrawable());
            if (img != null) s.add("image=" + img);
        }
        if (v instanceof WebView) s.add("url=" + shadowOf((WebView) v).getLastLoadedUrl());
        if (v.isClickable() && imageName(v.getBackground()) != null && !imageName(v.getBackground()).startsWith("android:")) {
            s.add("bg=" + imageName(v.getBackground()));
        }
        if (isRange(v)) {
            s.add("range=" + ReflectionHelpers.callInstanceMethod(v, "getSelectedMinValue") + ".."
                    + ReflectionHelpers.callInstanceMethod(v, "getSelectedMaxValue"));
        }
        if (v instanceof LineChart) s.add(chart((LineChart) v));
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            s.add("rows=" + ((AdapterView<?>) v).getAdapter().getCount());
            if (v instanceof Spinner) s.add("selected=" + ((Spinner) v).getSelectedItemPosition());
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            s.add("rows=" + ((RecyclerView) v).getAdapter().getItemCount());
        }
        if (s.isEmpty() && !(v instanceof ViewGroup) && !(v instanceof ImageView) && v.getContentDescription() != null) {
            s.add("desc=" + quote(v.getContentDescription().toString()));   // what a custom-drawn view shows
        }
        if (s.isEmpty()) return null;
        if (!v.isEnabled()) s.add("disabled");
        return String.join(" ", s);
    }

    /** A two-thumb range bar: a view with getSelectedMinValue and getSelectedMaxValue. */
    private static boolean isRange(View v) {
        try {
            v.getClass().getMethod("getSelectedMinValue");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** What the chart draws: each line's points as (x label by the axis formatter, y), or that it has none. */
    private static String chart(LineChart c) {
        LineData d = c.getData();
        if (d == null || d.getEntryCount() == 0) return "no data";
        IAxisValueFormatter f = c.getXAxis().getValueFormatter();
        StringBuilder b = new StringBuilder("axis=" + c.getAxisLeft().getAxisMinValue() + ".." + c.getAxisLeft().getAxisMaxValue());
        for (int s = 0; s < d.getDataSetCount(); s++) {
            ILineDataSet set = d.getDataSetByIndex(s);
            b.append(" line=").append(quote(set.getLabel())).append(" points=").append(set.getEntryCount());
            for (int i = 0, n = set.getEntryCount(); i < n; i++) {
                if (n > 8 && i == 4) b.append(",...");
                if (n > 8 && i >= 4 && i < n - 4) continue;
                com.github.mikephil.charting.data.Entry e = set.getEntryForIndex(i);
                b.append(i == 0 ? " " : ",").append(f != null ? f.getFormattedValue(e.getX(), c.getXAxis()) : String.valueOf(e.getX()))
                        .append("/").append(e.getY());
            }
        }
        return b.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rows(View v, int depth) {
        String pad = "  ".repeat(depth);
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.Adapter ad = rv.getAdapter();
            for (int i = 0; ad != null && i < ad.getItemCount(); i++) {
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
                if (h == null) {
                    h = ad.createViewHolder(rv, ad.getItemViewType(i));
                    ad.bindViewHolder(h, i);
                }
                out.println(pad + "[" + i + "] " + texts(h.itemView));
            }
            return;
        }
        AdapterView<?> av = (AdapterView<?>) v;
        Adapter ad = av.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View row = av.getChildAt(i - av.getFirstVisiblePosition());
            if (row == null) row = ad.getView(i, null, av);
            out.println(pad + "[" + i + "] " + texts(row));
        }
    }

    /** The texts, checks and images of a list row, in order. */
    private static String texts(View v) {
        if (!shown(v)) return "";
        String own = null;
        if (v instanceof CompoundButton) own = quote(((TextView) v).getText().toString()) + (((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) own = quote(((TextView) v).getText().toString());
        else if (v instanceof ImageView && imageName(((ImageView) v).getDrawable()) != null) own = "image=" + imageName(((ImageView) v).getDrawable());
        StringBuilder b = new StringBuilder(own != null ? own : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? " " : "").append(t);
            }
        }
        return b.toString();
    }

    private static String imageName(Drawable d) {
        if (d == null || !(Shadow.extract(d) instanceof ShadowDrawable)) return null;
        int id = ((ShadowDrawable) Shadow.extract(d)).getCreatedFromResId();
        return id > 0 ? resourceName(id) : null;
    }

    private static String idName(View v) {
        String n = v.getId() == View.NO_ID ? null : resourceName(v.getId());
        return n != null ? n : "-";
    }

    private static String resourceName(int id) {
        if ((id >>> 24) == 0) return null;
        try {
            Resources r = RuntimeEnvironment.getApplication().getResources();
            String pkg = r.getResourcePackageName(id);
            String name = r.getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + r.getResourceTypeName(id) + "/" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String typeName(Class<?> c) {
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
