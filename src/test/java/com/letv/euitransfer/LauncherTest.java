/*
 * Resolves the app's launcher activity through the package manager the way a home screen does,
 * starts it with that same intent, then measures, lays out and draws its decor view at 480 by 800
 * into a PNG. The decor view is then walked recursively by print, which collects each visible text
 * and described image; that text is echoed and checked for the send caption, alongside checks that
 * the resolved class is MainActivity and that both logos are shown. Native graphics mode is what
 * lets draw put real pixels into the bitmap.
 */
package com.letv.euitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone's launcher does, with Robolectric as the phone: resolves the
 * manifest's launcher screen, starts it, prints what it shows and saves target/launcher.png.
 * Run: mvn -B -ntp test -Dtest=LauncherTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the match is its own manifest's MAIN and
        // LAUNCHER entry and not another installed one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The resolved class is put on the intent before launch, so the activity receives the same
        // explicit intent a launcher would send.
        launch.setClassName(app, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        View root = screen.getWindow().getDecorView();
        // The decor view has no real window here, so it is measured and laid out by hand with
        // exact 480 by 800 specs; without this it has no size and the drawing would be empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so FileOutputStream throws if no target
        // directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.activityInfo.name + " in " + app.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        StringBuilder shown = new StringBuilder();
        print(root, shown);
        System.out.print(shown);
        System.out.println("Screenshot: target/launcher.png");

        assertEquals(MainActivity.class, screen.getClass());
        // The whole collected text is passed as the failure message, so a missing caption reports
        // what was on screen instead.
        assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.le_send)));
        assertTrue(screen.findViewById(R.id.send_logo).isShown() && screen.findViewById(R.id.receive_logo).isShown());
    }

    private static void print(View view, StringBuilder shown) {
        // A hidden view returns before its children are visited, so nothing under a gone or
        // invisible parent is listed.
        if (!view.isShown()) {
            return;
        }
        // A text view with empty text, or an image without a content description, adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("Text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            shown.append("Image: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
