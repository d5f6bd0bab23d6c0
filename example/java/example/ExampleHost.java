// The start: runs the example host (Host) on an input file of steps, under Robolectric.
//   mvn test -Dtest=ExampleHost -Dexample.input=example/startup.json
// Steps, in order, each a JSON object:
//   {"js": "Module.method", "arg": {...}}     JS calls a module method (a callback argument prints)
//   {"component": "face-detector"}            the page shows a registered component
//   {"wait": ms} / {"waitFor": "ScreenName", "timeout": ms} / {"waitForCallback": ms}
//   {"elapse": ms}                            the device clock runs this long (delayed tasks, location)
//   {"click": "text or description"}          the user taps a view of the top screen
//   {"back": true}                            the user presses Back on the top screen
//   {"tapNotification": "title"}              the user taps a posted notification
//   {"grant": ["permission", ...]}            the user grants these in the settings
//   {"deny": ["permission", ...]}             the user denies these when asked
//   {"resume": true} / {"destroy": true}      the host page resumes / is destroyed
//   {"push": {...}} / {"pushClick": {...}}    the push service delivers a pass-through message / a notification click
//   {"mqtt": {"topic": "...", "payload": {...}}}   a message published to the broker
//   {"call": {"fromId", "fromName", "userList"}}   another user's app calls through the API server
//   {"api": {"action": "join", "userId": ".."}}    another user's app sends join / leave / hangup for the last call
//   {"gps": {"latitude": .., "longitude": ..}}     the device's GPS gives a fix
//   {"frame": true, "width": w, "height": h}  the front camera gives a preview frame (of this size)
//   {"faces": n}                              the front camera detects n faces
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class ExampleHost {
    /** The channel of the last call placed by a "call" step. */
    private static String lastChannel;

    @Test
    public void run() throws Exception {
        String input = System.getProperty("example.input");
        Host host = new Host(System.out);
        host.print("input " + input);
        for (Object each : JSON.parseArray(new String(Files.readAllBytes(Paths.get(input)), StandardCharsets.UTF_8))) {
            play(host, (JSONObject) each);
        }
        host.runFor(500);
        host.print("done");
    }

    private static void play(Host host, JSONObject step) throws Exception {
        if (step.containsKey("js")) {
            String[] name = step.getString("js").split("\\.");
            host.callJs(name[0], name[1], step.containsKey("arg") ? step.getJSONObject("arg").toJSONString() : null);
        } else if (step.containsKey("component")) {
            host.createComponent(step.getString("component"), step.getString("component") + "-1");
            host.elapse(1200);
        } else if (step.containsKey("wait")) {
            host.runFor(step.getLongValue("wait"));
        } else if (step.containsKey("elapse")) {
            host.elapse(step.getLongValue("elapse"));
        } else if (step.containsKey("waitFor")) {
            String screen = step.getString("waitFor");
            if (!host.runUntil(() -> host.top().getClass().getSimpleName().equals(screen), step.getLongValue("timeout"))) {
                host.print("still no screen " + screen);
            }
        } else if (step.containsKey("waitForCallback")) {
            int before = host.received.size();
            host.runUntil(() -> host.received.size() > before, step.getLongValue("waitForCallback"));
        } else if (step.containsKey("click")) {
            host.click(step.getString("click"));
        } else if (step.containsKey("back")) {
            host.print("user presses Back");
            host.top().onBackPressed();
            host.step();
        } else if (step.containsKey("tapNotification")) {
            NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (step.getString("tapNotification").contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                    host.print("user taps notification " + step.getString("tapNotification"));
                    notification.contentIntent.send();
                }
            }
            host.step();
        } else if (step.containsKey("grant")) {
            host.print("user grants " + step.getJSONArray("grant"));
            shadowOf(host.app).grantPermissions(step.getJSONArray("grant").toArray(new String[0]));
        } else if (step.containsKey("deny")) {
            host.denied.addAll(step.getJSONArray("deny").toJavaList(String.class));
        } else if (step.containsKey("resume")) {
            host.print("host page resumes");
            host.resume();
        } else if (step.containsKey("destroy")) {
            host.print("host page destroyed");
            host.destroy();
        } else if (step.containsKey("push")) {
            host.print("push service delivers " + step.getString("push"));
            MixPushClient.getInstance().receivePassThroughMessage(host.app, new MixPushMessage(step.getString("push")));
            host.step();
        } else if (step.containsKey("pushClick")) {
            host.print("user taps a push notification " + step.getString("pushClick"));
            MixPushClient.getInstance().clickNotification(host.app, new MixPushMessage(step.getString("pushClick")));
            host.step();
        } else if (step.containsKey("mqtt")) {
            JSONObject message = step.getJSONObject("mqtt");
            host.print("broker gets " + message.getString("topic") + " " + message.getString("payload"));
            Host.publish(message.getString("topic"), message.getString("payload"));
            host.step();
        } else if (step.containsKey("call")) {
            JSONObject answer = Host.apiCall(step.getString("call"));
            host.print("another app calls: " + answer);
            lastChannel = answer.containsKey("data") ? answer.getJSONObject("data").getString("channel") : null;
            host.step();
        } else if (step.containsKey("api")) {
            JSONObject request = step.getJSONObject("api");
            host.print(request.getString("userId") + " sends " + request.getString("action") + " for " + lastChannel);
            Host.api(request.getString("action"), request.getString("userId"), lastChannel);
            host.step();
        } else if (step.containsKey("gps")) {
            host.gpsFix(step.getJSONObject("gps").getDoubleValue("latitude"), step.getJSONObject("gps").getDoubleValue("longitude"));
        } else if (step.containsKey("frame")) {
            host.cameraFrame(step.getIntValue("width"), step.getIntValue("height"));
        } else if (step.containsKey("faces")) {
            host.cameraFaces(step.getIntValue("faces"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
