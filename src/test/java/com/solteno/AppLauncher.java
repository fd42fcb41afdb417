package com.solteno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import netcab.server.DispatchServer;

/**
 * Starts the app under Robolectric the way a phone does (the host's part), not a test: `mvn test` skips it.
 * Steps come from -Dlaunch.script ("cmd;cmd;...") or, without it, from standard input (see LaunchMain):
 * click ID, press LABEL, pick LIST-ID TEXT, type ID TEXT-STARS-DATE-OR-TIME, enter ID, taxi UNIT, drag LAT LON, nav MENU-ID,
 * back, wait SECONDS, dump, shot, server DRIVER-COMMAND, quit (README). After each step it prints the screen's texts
 * and toasts, the intents that left the app, and saves target/screens/screen-NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    private final AppHost host = new AppHost();
    private int shots, outside, toasts;

    @Test
    public void launch() throws Exception {
        AppHost.prepareDevice();
        String account = System.getProperty("launch.account", "");
        if (account.contains(":"))
            AppHost.storeAccount(account.split(":")[0], account.split(":")[1]);
        Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("launch.activity", "com.solteno.activity.ActivityAutologin"));
        String link = System.getProperty("launch.link", "");   // a VIEW link the start activity opens with
        if (!link.isEmpty())
            start.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(link));
        host.start(start);
        AppHost.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));   // the push host's token at the first start
        show("start");
        String script = System.getProperty("launch.script");
        Iterator<String> steps = script != null ? Arrays.asList(script.split(";")).iterator()
                : new BufferedReader(new InputStreamReader(System.in)).lines().iterator();
        while (steps.hasNext()) {
            String step = steps.next().trim();
            if (step.isEmpty())
                continue;
            if (step.equals("quit"))
                break;
            try {
                run(step);
            } catch (Exception | AssertionError e) {
                System.out.println("! " + step + ": " + e);
            }
            show(step);
        }
    }

    private void run(String step) {
        String[] w = step.split(" ", 3);
        switch (w[0]) {
            case "click": host.click(id(w[1])); break;
            case "press": host.press(step.substring(6)); break;
            case "pick": host.pick(id(w[1]), w[2]); break;
            case "type": host.type(id(w[1]), w.length > 2 ? w[2] : ""); break;
            case "enter": host.enter(id(w[1])); break;
            case "taxi": host.tapTaxi(w[1]); break;
            case "drag": host.drag(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "nav": host.nav(id(w[1])); break;
            case "back": host.back(); break;
            case "wait": host.settle(Double.parseDouble(w[1])); break;
            case "server": System.out.println(DispatchServer.control(step.substring(7))); host.settle(1); break;
            case "push": push(step.substring(5)); break;
            case "dump": case "shot": host.settle(0.5); break;
            default: throw new IllegalArgumentException("unknown step");
        }
    }

    /** The push host's part: the app's messaging service gets a message with the text as notification and data. */
    private void push(String text) {
        AppHost.push(text);
        android.app.Notification n = org.robolectric.Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification")).getNotification(0);
        System.out.println("notification: " + (n == null ? "none" : org.robolectric.Shadows.shadowOf(n).getContentText()));
        host.settle(0.5);
    }

    private static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.galdavex.netcab");
        if (id == 0)
            throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** What another app is asked to do: action, data, and what a share or chooser carries. */
    private static String leaving(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + (intent.getDataString() != null ? " " + intent.getDataString() : "")
                + (intent.getType() != null ? " " + intent.getType() : "")
                + (intent.getStringExtra(Intent.EXTRA_TEXT) != null ? " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                + (inner != null ? " of " + leaving(inner) : "");
    }

    private void show(String step) throws Exception {
        host.settle(1);
        System.out.println("=== after '" + step + "': " + host.current().getClass().getSimpleName());
        System.out.print(host.texts());
        for (; outside < host.outside.size(); outside++)
            System.out.println("--> leaves the app: " + leaving(host.outside.get(outside)));
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        List<View> roots = host.rootViews();
        View decor = host.current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        roots.removeIf(root -> root == decor);
        roots.add(0, decor);   // the activity below its dialogs
        for (View root : roots) {
            int save = canvas.save();
            if (root != decor)
                canvas.translate((bmp.getWidth() - root.getWidth()) / 2f, (bmp.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("screen-%02d.png", shots++));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- picture " + file);
    }
}
