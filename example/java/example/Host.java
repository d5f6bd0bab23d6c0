// The example host: does the uni-app host's part for this plug-in and plays Android's part under
// Robolectric. It reads the plug-in registration, calls the hook's onCreate, opens the host
// activity, creates the registered modules and components on a WXSDKInstance of it, calls their JS
// methods, builds the services and activities that the code starts, answers permission requests,
// idles the loopers, and prints what a user would see.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.service.MQTTService;
import com.solvano.uni.mqtt.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.PandoraEntry;
import io.dcloud.weex.AppHookProxy;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import videochat.api.VideoChatApiServer;

/**
 * Plays Android's side for one run. The constructor wires the shadows, reads the registration and
 * creates the modules. After that, every action ends in step(), which idles the loopers, builds
 * the services and screens that were started, answers permission requests and prints what newly
 * shows. The collections below carry state from one turn to the next.
 */
public class Host {
    /**
     * Port for the API server, which startApiServer brings up once per process.
     */
    public static final int API_PORT = 9006;
    /**
     * Shared by every Host in the process; null until the first constructor call starts it.
     */
    private static VideoChatApiServer apiServer;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PrintStream out;
    public final WXSDKInstance instance;
    public final ActivityController<PandoraEntry> entry;
    /**
     * Keyed by registered name in registration order, so resume and destroy reach the modules in
     * that order.
     */
    public final Map<String, WXModule> modules = new LinkedHashMap<>();
    /**
     * Keyed by ref in creation order; camera() reads only the first entry.
     */
    public final Map<String, WXComponent<?>> components = new LinkedHashMap<>();
    /** Everything that JS callbacks and events received, in order. */
    public final List<Object> received = new ArrayList<>();
    /** The types of the events that components fired, in order, and the last one's data. */
    public final List<String> events = new ArrayList<>();
    /**
     * Replaced on each event, so it holds only the latest event's data, which can be null.
     */
    public Map<String, Object> lastEventData;
    /** The sources of the sounds played, in order. */
    public final List<String> sounds = new ArrayList<>();
    /** Permissions that the user denies when asked; all others are granted. */
    public final Set<String> denied = new HashSet<>();
    /**
     * Only the first entry of nativePlugins; modules and components are both looked up in its
     * plugins array.
     */
    private final JSONObject registration;
    /**
     * One controller per service class name, so a second start of a running service reuses it
     * rather than building another.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Screens in the order they opened; the last entry is the top one until it finishes.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * The request already answered for each activity, compared by identity so the same request is
     * never answered twice.
     */
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    /**
     * Dialogs and notifications already printed; printWhatShows prints each only the first time it
     * appears.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * Video count last printed per screen, so a line appears only when the grid's child count
     * changes.
     */
    private final Map<Activity, Integer> videos = new HashMap<>();
    /**
     * Index into the shown-toast list; toasts before it have been printed.
     */
    private int toastsSeen;

    public Host(PrintStream out) throws Exception {
        this.out = out;
        if (System.getProperty("host.log") != null) {
            ShadowLog.stream = out;
        }
        // Each time a sound is prepared, its source is compared with the resource URI of every raw
        // resource. Matches are recorded in sounds. Every source gets 500 ms of duration and no
        // preparation delay, so playback ends as the fake clock runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Field raw : R.raw.class.getFields()) {
                if (DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                        + ReflectionHelpers.getStaticField(raw)).equals(source)) {
                    sounds.add(raw.getName());
                    print("sound " + raw.getName());
                }
            }
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // paho's MqttAndroidClient binds its MqttService: hand out the real binder
        Intent bind = new Intent(app, MqttService.class);
        // A real MqttService is created, and its onBind binder is registered for bindService. When
        // the plug-in's client binds, it talks to working service code rather than a stub.
        IBinder binder = Robolectric.buildService(MqttService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
        // Must be up before the hook and modules run, since calls made during setup may reach it.
        startApiServer();
        // the device's cameras: a back one and a front one
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }

        // The registration file comes from the classpath; only its first native plug-in is used
        // from here on.
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0);
        }
        ((AppHookProxy) Class.forName(registration.getString("hooksClass")).getDeclaredConstructor().newInstance())
                .onCreate(app);
        // setup() takes the host activity through create, start and resume before any module or
        // component exists.
        entry = Robolectric.buildActivity(PandoraEntry.class).setup();
        instance = new WXSDKInstance(entry.get());
        // Every component event lands here. It records the type and data, then prints a shortened
        // JSON form. If the detail carries imageDataBase64, it also prints the decoded image size.
        instance.setOnEventListener((ref, type, data) -> {
            events.add(type);
            lastEventData = data;
            print("event " + ref + "." + type + " " + summary(data));
            Object detail = data == null ? null : data.get("detail");
            if (detail instanceof Map && ((Map<?, ?>) detail).get("imageDataBase64") != null) {
                print("its image is a JPEG of " + jpegSize((String) ((Map<?, ?>) detail).get("imageDataBase64")));
            }
        });
        // Only entries of type module are instantiated here; components wait for createComponent.
        // Each module needs mWXSDKInstance set before any of its JS methods is called.
        for (Object each : registration.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) each;
            if (plugin.getString("type").equals("module")) {
                WXModule module = (WXModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                module.mWXSDKInstance = instance;
                modules.put(plugin.getString("name"), module);
            }
        }
        // Runs one turn so work queued by the hook's onCreate and the activity setup takes effect
        // before the first step.
        step();
    }

    /** The API server replacement, once for this process, on this machine. */
    private static synchronized void startApiServer() throws Exception {
        // Synchronized with a null check so concurrent or later Hosts share one server rather than
        // binding the port twice.
        if (apiServer == null) {
            apiServer = new VideoChatApiServer(AppInfo.MQTT_BROKER).start(AppInfo.MQTT_IP, API_PORT);
        }
    }

    public static VideoChatApiServer apiServer() {
        return apiServer;
    }

    /** Another app's message through the broker. */
    public static void publish(String topic, String payload) throws Exception {
        // A fresh client per message, with a nanoTime-based id, so publishes never clash with each
        // other or with the plug-in's connection.
        MqttClient client = new MqttClient(AppInfo.MQTT_BROKER, "host-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        // QoS 2 and not retained, so only subscribers already connected get it, exactly once.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
        client.disconnect();
        client.close();
    }

    /** Another app calls through the API server; its answer. */
    public static JSONObject apiCall(String json) {
        // Posts the JSON body and parses the response body, which play() reads for data.channel.
        return JSON.parseObject(HttpRequest.post(AppInfo.API_CALL).contentType("application/json").send(json).body());
    }

    /** Another app's request to the API server (join, leave, hangup). */
    public static void api(String action, String userId, String channel) {
        // code() makes the request complete before returning; the response body is not read.
        HttpRequest.post(AppInfo.API_SERVER + action + "?userId=" + userId + "&channel=" + channel).code();
    }

    /** The running service of this class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        // Null when the service was never started or has since been stopped, because startServices
        // removes stopped ones.
        ServiceController<?> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Whether the plug-in's MQTT service is connected to the broker. */
    public boolean mqttConnected() {
        MQTTService service = service(MQTTService.class);
        // Reads the service's private client field by reflection; a missing service or client
        // counts as not connected.
        MqttAndroidClient client = service == null ? null : ReflectionHelpers.getField(service, "client");
        return client != null && client.isConnected();
    }

    /** Creates a registered component on the host page, as a page that uses it does. */
    public WXComponent<?> createComponent(String name, String ref) throws Exception {
        // Matches on name among all registered plugins, whatever their type; with no match, the
        // loop falls through to the exception.
        for (Object each : registration.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) each;
            if (plugin.getString("name").equals(name)) {
                // Calls the first public constructor with the instance, a null parent and the
                // component data built from ref and name.
                WXComponent<?> component = (WXComponent<?>) Class.forName(plugin.getString("class"))
                        .getConstructors()[0].newInstance(instance, null, new BasicComponentData(ref, name));
                // Each new component replaces the activity's content view, laid out at 480 by 480.
                entry.get().setContentView(component.getHostView(), new ViewGroup.LayoutParams(480, 480));
                components.put(ref, component);
                print("component " + name + " shows " + component.getHostView().getClass().getSimpleName());
                step();
                return component;
            }
        }
        throw new IllegalArgumentException("no component " + name);
    }

    /** Calls a JS method of a registered module: a JSON argument, or a callback that prints. */
    public Object callJs(String moduleName, String methodName, String jsonArgument) throws Exception {
        WXModule module = modules.get(moduleName);
        // Only public methods carrying @JSMethod qualify, and the first one whose name matches is
        // called.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Each JSCallback parameter gets a printing callback named Module.method, and
                    // every other parameter gets the parsed argument. For example, a (JSONObject,
                    // JSCallback) method called with {"a":1} receives that object and a callback.
                    args[i] = type == JSCallback.class ? callback(moduleName + "." + methodName) : JSON.parseObject(jsonArgument);
                }
                print("js " + moduleName + "." + methodName + "(" + (jsonArgument == null ? "" : jsonArgument) + ")");
                Object result = method.invoke(module, args);
                // Return values go into received like callback data, so a waitForCallback step
                // also counts a synchronous result.
                if (method.getReturnType() != void.class) {
                    received.add(result);
                    print("js " + moduleName + "." + methodName + " returned " + JSON.toJSONString(result));
                }
                step();
                return result;
            }
        }
        throw new IllegalArgumentException("no JS method " + moduleName + "." + methodName);
    }

    private JSCallback callback(String name) {
        // Both invoke paths record and print, so a kept-alive callback shows each call it gets.
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                received.add(data);
                print("callback " + name + " got " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** The host forwards its activity's lifecycle to the modules. */
    public void resume() {
        // Only modules are told; components and the host activity's own lifecycle are left as they
        // are.
        for (WXModule module : modules.values()) {
            module.onActivityResume();
        }
        step();
    }

    public void destroy() {
        for (WXModule module : modules.values()) {
            module.onActivityDestroy();
        }
        step();
    }

    /** One turn of Android: loopers, started and stopped services and activities, permissions. */
    public void step() {
        // A turn with no clock movement: only tasks already due run.
        step(0);
    }

    /**
     * Lets the device clock run this long, in turns. Only these calls move it: paho's keep-alive
     * alarms, set on the real wall clock, then never fire in a tight loop under the fake one.
     */
    public void elapse(long millis) throws InterruptedException {
        // Turns of 100 ms until the total reaches millis, so elapse(250) runs three turns and
        // moves the clock 300 ms. The 10 ms real sleep gives background threads time to act
        // between turns.
        for (long done = 0; done < millis; done += 100) {
            step(100);
            Thread.sleep(10);
        }
    }

    /**
     * Synchronized so turns never overlap. Background HandlerThread loopers go first, then the
     * main looper for clockMillis, then the queued services and screens. Finished screens are torn
     * down, then permissions are answered, and a final idle runs what those steps posted.
     */
    private synchronized void step(long clockMillis) {
        // Every live HandlerThread except the main one gets its queue drained, including threads
        // started by libraries.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive() && ((HandlerThread) thread).getLooper() != null
                    && thread != Looper.getMainLooper().getThread()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // Moves the fake clock by clockMillis and runs the main-looper tasks that fall due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
        try {
            startServices();
            startActivities();
        } catch (ReflectiveOperationException e) {
            // Reflection failures in starting services or screens surface as an unchecked error,
            // so step() needs no throws clause.
            throw new IllegalStateException(e);
        }
        // Iterates a copy because finished screens are removed inside the loop.
        for (ActivityController<?> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            // A screen that called finish is paused, stopped and destroyed here, and the one
            // opened before it becomes top().
            if (activity.isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                print("screen " + activity.getClass().getSimpleName() + " closed");
            } else {
                answerPermissions(activity);
                View grid = activity.findViewById(R.id.grid_video_view_container);
                // The first time a screen is seen, videos has no entry, so its count prints even
                // when it is zero.
                if (grid instanceof ViewGroup && !Integer.valueOf(((ViewGroup) grid).getChildCount()).equals(videos.get(activity))) {
                    videos.put(activity, ((ViewGroup) grid).getChildCount());
                    print("screen " + activity.getClass().getSimpleName() + " shows " + videos.get(activity) + " videos");
                }
            }
        }
        // The host activity is not in activities, so its permission requests are answered
        // separately.
        answerPermissions(entry.get());
        // A second idle runs tasks posted by the new screens, services and permission results of
        // this turn.
        shadowOf(Looper.getMainLooper()).idle();
        printWhatShows();
    }

    private void startServices() throws ReflectiveOperationException {
        // Stops first: a page that restarts a service stops it, then starts it.
        Intent intent;
        // Stops are drained before starts, so a stop followed by a start in the same turn leaves
        // the service running with a fresh controller.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                print("service " + controller.get().getClass().getSimpleName() + " stopped");
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            // Only an unknown class is built and created; a known one just receives onStartCommand
            // with the new intent.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
                print("service " + Class.forName(name).getSimpleName() + " started");
            }
            // Flags 0 and start id 1 on every delivery.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private void startActivities() throws ReflectiveOperationException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // The system permission screen is skipped because answerPermissions handles those
            // requests. An intent with no component is printed as a system screen and never built.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue;
            } else if (component == null) {
                print("system screen " + intent.getAction() + " opened");
                continue;
            }
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup() takes the new screen to resumed, and it becomes the top one.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            print("screen " + cls.getSimpleName() + " opened" + texts(controller.get().getWindow().getDecorView()));
        }
    }

    private void answerPermissions(Activity activity) {
        // Only the latest request of each activity is looked at, and only once.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answered.get(activity) == request) {
            return;
        }
        answered.put(activity, request);
        // Each permission is granted unless it is in denied. The app-level state is updated too,
        // so later permission checks agree with the answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean deny = denied.contains(permission);
            if (deny) {
                shadowOf(app).denyPermissions(permission);
            } else {
                shadowOf(app).grantPermissions(permission);
            }
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            print("user " + (deny ? "denies " : "grants ") + permission);
        }
        // as Android's dispatch does: the request is over before its result is handed on
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Components get the results only for requests made on the host activity, the one they are
        // attached to.
        if (activity == entry.get()) {
            for (WXComponent<?> component : components.values()) {
                component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    private void printWhatShows() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Walks only toasts added since the last turn, advancing toastsSeen past each one.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            print("toast \"" + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + "\"");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // seen.add runs first, so every dialog is marked seen, but only alert dialogs are
            // printed. The quoted message is left out when it is null.
            if (seen.add(dialog) && dialog instanceof AlertDialog) {
                print("dialog \"" + shadowOf((AlertDialog) dialog).getTitle() + "\" "
                        + (shadowOf((AlertDialog) dialog).getMessage() == null ? "" : "\"" + shadowOf((AlertDialog) dialog).getMessage() + "\""));
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each notification prints once, with its title, text and channel id.
            if (seen.add(notification)) {
                print("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" on channel " + notification.getChannelId());
            }
        }
    }

    /** Runs Android for about this long. */
    public void runFor(long millis) throws InterruptedException {
        // Bounded by real wall time; each turn uses step(), so the device clock does not move.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    /** Runs Android until the condition holds, at most this long; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each turn, so a condition that already holds returns
        // true without running any turn.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            Thread.sleep(20);
        }
        return true;
    }

    /** The screen on top, else the host's. */
    public Activity top() {
        // With no screen open, the host activity counts as the top.
        return activities.isEmpty() ? entry.get() : activities.get(activities.size() - 1).get();
    }

    /** The open screen of this class, or null. */
    public <T extends Activity> T screen(Class<T> cls) {
        // Matches the exact class only, so a subclass screen is not returned.
        for (ActivityController<?> controller : activities) {
            if (controller.get().getClass() == cls) {
                return cls.cast(controller.get());
            }
        }
        return null;
    }

    /** How many screens of this class are open. */
    public int screens(Class<? extends Activity> cls) {
        int count = 0;
        for (ActivityController<?> controller : activities) {
            count += controller.get().getClass() == cls ? 1 : 0;
        }
        return count;
    }

    /** The user taps the view of the top screen that shows this text or description. */
    public void click(String label) {
        // The top screen's whole window is searched depth-first, and the first match is tapped.
        View view = find(top().getWindow().getDecorView(), label);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows " + label);
        }
        print("user taps " + label);
        view.performClick();
        step();
    }

    /**
     * Matches a TextView's text or any view's content description. A view with no description
     * compares as the text null.
     */
    private static View find(View view, String label) {
        if ((view instanceof TextView && label.contentEquals(((TextView) view).getText()))
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the non-empty TextView texts depth-first, each quoted after a space, for the
     * screen-opened line.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** "WIDTHxHEIGHT" of a base64 JPEG, or what it is instead. */
    public static String jpegSize(String base64) {
        try {
            // Bad base64 throws IllegalArgumentException and unreadable bytes give null. Both
            // become a "no JPEG" text instead of an error.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            return image == null ? "no JPEG" : image.getWidth() + "x" + image.getHeight();
        } catch (IOException | IllegalArgumentException e) {
            return "no JPEG: " + e;
        }
    }

    private static String summary(Object data) {
        String text = JSON.toJSONString(data);
        // Text over 160 characters is cut. A 400-character event prints its first 160 characters
        // followed by …(400 chars).
        return text.length() > 160 ? text.substring(0, 160) + "…(" + text.length() + " chars)" : text;
    }

    /** The device gets a GPS fix, once the location SDK has asked for one. */
    public void gpsFix(double latitude, double longitude) throws InterruptedException {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is sent only after a GPS location request exists, or after 10 seconds of turns
        // without one.
        runUntil(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(30);
        location.setAccuracy(5);
        // Time and elapsed realtime come from the current clocks; the extras report 9 satellites.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        location.setExtras(extras);
        print("GPS fix " + latitude + ", " + longitude);
        shadowOf(manager).simulateLocation(location);
        int before = received.size();
        // Up to 30 calls of elapse(1000), at most 30 s of device clock, stopping after the first
        // second in which received grows.
        for (int i = 0; i < 30 && received.size() == before; i++) {
            elapse(1000);
        }
    }

    /** The camera that the face component opened, or null. */
    public Camera camera() {
        // Reads cameraHelper from the first component created, then its mCamera. With no component
        // created, iterator().next() throws.
        Object helper = ReflectionHelpers.getField(components.values().iterator().next(), "cameraHelper");
        return helper == null ? null : ReflectionHelpers.getField(helper, "mCamera");
    }

    /** The front camera gives an NV21 preview frame, of this size when one is given (else 0). */
    public void cameraFrame(int width, int height) {
        Camera camera = camera();
        if (width > 0) {
            // Sets the preview size first when a width is given; the frame then uses whatever size
            // the camera reports.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full Y plane plus interleaved chroma at a quarter resolution, so 640 by 480
        // gives 307200 plus 153600, 460800 bytes. The Y bytes ramp along each row, and the chroma
        // bytes are all 128, the neutral value.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < size.width * size.height ? i % size.width : 128);
        }
        print("camera gives a " + size.width + "x" + size.height + " frame");
        // The frame goes to the preview callback the component registered on this camera.
        shadowOf(camera).invokePreviewCallback(nv21);
        step();
    }

    /** The front camera detects this many faces. */
    public void cameraFaces(int count) {
        Camera camera = camera();
        // Faces keep their default fields; only the count varies.
        Camera.Face[] faces = new Camera.Face[count];
        for (int i = 0; i < count; i++) {
            faces[i] = new Camera.Face();
        }
        print("camera detects " + count + " faces");
        ((Camera.FaceDetectionListener) ReflectionHelpers.getField(camera, "mFaceListener")).onFaceDetection(faces, camera);
        step();
    }

    public void print(String line) {
        // Every line is tagged [host] so it stands apart from log output sent to the same stream.
        out.println("[host] " + line);
    }
}
