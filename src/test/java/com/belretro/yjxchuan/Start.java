/*
 * Walks the app from its launcher through every screen it opens by itself and saves each one. Each
 * screen gets 1.5 s to settle and is captured only if it is still alive. The loop then follows the
 * next activity the app started, retrying for up to five more seconds. It stops when nothing new
 * starts or after ten saved screens. write lays the window out at a fixed 480 by 800, draws it to
 * a bitmap, and saves the PNG and the visible texts under the same base name.
 */
package com.belretro.yjxchuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=Start`. Starts the replacement server, points
 * "baseUrl" at it, launches the manifest's launcher activity, starts each activity and service the app asks
 * for, and writes each screen shown, as a PNG and its visible texts, to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.configure();
        File dir = new File("target/screens");
        dir.mkdirs();
        PackageManager pm = AppHost.app().getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity shown = AppHost.launch(launcher);
        int n = 0;
        // The cap of 10 screens ends the walk even if the app keeps starting activities.
        while (shown != null && n < 10) {
            Activity current = shown;
            // The condition is never true, so this is only a 1.5 s wait, which lets the screen's
            // loading finish before it is captured.
            AppHost.until(() -> false, 1500);
            if (!current.isDestroyed()) { // a screen that finished at once was destroyed, as Android does
                // n only counts screens that were written. For example, the first saved
                // StartActivity becomes 01-StartActivity.png and 01-StartActivity.txt.
                write(current, new File(dir, String.format("%02d-%s", ++n, current.getClass().getSimpleName())));
            }
            shown = AppHost.follow();
            // When nothing was started yet, it checks again once a second, up to five times,
            // before the walk ends.
            for (int i = 0; shown == null && i < 5; i++) {
                AppHost.until(() -> false, 1000);
                shown = AppHost.follow();
            }
        }
    }

    private static void write(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 480;
        int h = 800;
        // EXACTLY specs force the decor view to 480 by 800 whatever its layout asks for, so every
        // capture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            // PNG is lossless, so the quality value 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(base.getPath() + ".txt").toPath(),
                String.join("\n", AppHost.texts(root)).getBytes(StandardCharsets.UTF_8));
        System.out.println("screen " + base.getName() + ": " + AppHost.texts(root));
    }
}
