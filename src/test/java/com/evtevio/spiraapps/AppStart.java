/*
 * Runs under native graphics mode so that drawing the decor view produces real pixels. It makes no
 * assertions; its output is what it prints and the PNG.
 */
package com.evtevio.spiraapps;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evtevio.spiraapps.Activity.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start in its host: mvn -q test -Dtest=AppStart. Prints what the main screen shows
 * and saves a picture of it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DictionaryActivity activity = AppHost.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("shown tab: " + activity.getCurrentTab());
        System.out.println("first-run message up: " + (dialog != null && dialog.isShowing()));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already be measured
        // when AppHost.start returns. The quality value of 100 has no effect on lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/app-start.png");
    }
}
