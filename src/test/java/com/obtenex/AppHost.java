package com.obtenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part of Android for the app under Robolectric, and no more: launches the manifest's
 * launcher activity, answers permission requests as a user who grants them, creates and starts the
 * services the app starts (and hands their binders to bindService), follows each activity the app starts,
 * finishes, or returns a result from, and runs the main looper until the app settles.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new IdentityHashMap<>();
    private final Map<Activity, Caller> callers = new IdentityHashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    private int startId;
    private static final List<Object[]> binds = new ArrayList<>();
    private static final List<AppHost> hosts = new ArrayList<>();

    /** The activity that started another for a result, and its request code. */
    private static final class Caller {
        final Activity activity;
        final int requestCode;

        Caller(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }
    }

    public AppHost() {
        hosts.add(this);
        forgetSingletons();
        // a phone's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Ends the test's process (AppTestRunner, after each test): the services it runs are destroyed, which
     * stops their core and clears the service the core's events go to, and the libraries' singletons go,
     * so that nothing of this test receives the next one's events.
     */
    public static void end() {
        for (AppHost host : hosts) {
            for (ServiceController<? extends Service> c : host.services.values()) {
                c.destroy();
            }
            host.services.clear();
        }
        hosts.clear();
        forgetSingletons();
    }

    /** Each test is a new process: the libraries' singletons of an earlier one are gone. */
    private static void forgetSingletons() {
        binds.clear();
        for (Object[] single : new Object[][]{{EventBus.class, "defaultInstance"},
                {LocalBroadcastManager.class, "mInstance"}, {Picasso.class, "singleton"}}) {
            try {
                Field field = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Records a bindService call (HostContextShadow); settle() connects it. */
    static boolean bind(Intent intent, ServiceConnection connection) {
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (!RuntimeEnvironment.getApplication().getPackageName().equals(target)) {
            return false; // another app's service: none is installed here
        }
        binds.add(new Object[]{intent, connection});
        return true;
    }

    /** Launches the launcher activity of the manifest and lets the app settle. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /** Starts an activity as another app or the system would (e.g. a share intent), then settles. */
    public Activity start(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(new ComponentName(app, cls));
        return c == null ? null : (T) c.get();
    }

    /** Runs the main looper and the host's duties until nothing has happened for a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // services first: a bindService that was just called is answered from the main looper
            boolean busy = startServices();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= answerPermissions();
            busy |= followActivities();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            any = true;
            ComponentName cn = intent.getComponent();
            serviceFor(intent).withIntent(intent).startCommand(0, ++startId);
        }
        while (!binds.isEmpty()) {
            any = true;
            Object[] bind = binds.remove(0);
            Intent bindIntent = (Intent) bind[0];
            ServiceController<? extends Service> c = serviceFor(bindIntent);
            ComponentName cn = bindIntent.getComponent();
            if (!binders.containsKey(cn)) {
                binders.put(cn, c.get().onBind(bindIntent));
            }
            ((ServiceConnection) bind[1]).onServiceConnected(cn, binders.get(cn));
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent());
            binders.remove(intent.getComponent());
            if (c != null) {
                any = true;
                c.destroy();
            }
        }
        return any;
    }

    /** The running service for the intent's component, created first if it is not running. */
    private ServiceController<? extends Service> serviceFor(Intent intent) {
        ComponentName cn = intent.getComponent();
        ServiceController<? extends Service> c = services.get(cn);
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(cn, c);
            c.create();
        }
        return c;
    }

    private boolean answerPermissions() {
        Activity top = current();
        if (top == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || answered.get(top) == request) {
            return false;
        }
        answered.put(top, request);
        shadowApp.grantPermissions(request.requestedPermissions);
        // as Android does: the answer comes back as the permission screen's result, through the
        // activity's own dispatch, which also ends its request in progress
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
        ReflectionHelpers.callInstanceMethod(Activity.class, top, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getStaticField(Activity.class, "REQUEST_PERMISSIONS_WHO_PREFIX")),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        return true;
    }

    private boolean followActivities() {
        boolean any = false;
        while (true) {
            // Robolectric records every start (from an activity, a service or the application) twice:
            // with its request code, and plainly
            ShadowActivity.IntentForResult next = nextStartForResult();
            Intent intent = next != null ? next.intent : null;
            if (next != null) {
                shadowApp.getNextStartedActivity();
            }
            if (intent == null) {
                break;
            }
            any = true;
            int requestCode = next.requestCode;
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && (info == null
                    || !app.getPackageName().equals(info.activityInfo.packageName))) {
                continue; // another app's activity (a chooser, a viewer): nothing to follow here
            }
            String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : info.activityInfo.name;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.pop().pause().stop().destroy();
                }
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && !top.get().isFinishing()) {
                top.pause();
            }
            ActivityController<? extends Activity> c;
            try {
                c = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            stack.push(c);
            c.setup();
            if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
            if (requestCode >= 0 && top != null) {
                callers.put(c.get(), new Caller(top.get(), requestCode));
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = c == stack.peek();
            stack.remove(c);
            c.pause().stop().destroy();
            Caller caller = callers.remove(c.get());
            if (caller != null && !caller.activity.isDestroyed()) {
                shadowOf(caller.activity).callOnActivityResult(caller.requestCode,
                        shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        return any;
    }

    private static ShadowActivity.IntentForResult nextStartForResult() {
        try {
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            return (ShadowActivity.IntentForResult) next.invoke(
                    Shadow.extract(InstrumentationRegistry.getInstrumentation()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews (buttons and fields included) of the current screen. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        Activity top = current();
        if (top != null) {
            collect(top.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.add(s.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
