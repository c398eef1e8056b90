/*
 * Finds the launcher activity through the same launch intent a home screen uses, runs it with
 * Robolectric and paints its window into a bitmap. launch draws once before returning the activity
 * as MainActivity. draw idles the main looper before and after painting, so posted work is done
 * first and anything the paint queues is done after.
 */
package com.elsalin.flowchart2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (mvn test -Dtest=Start): launches the manifest's launcher activity under
 * Robolectric, as a phone would, and draws its window, as a phone's screen would, into
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    static MainActivity launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the intent's component. The cast on return fails if that class is
        // not MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, which gives it a size
        // to draw.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        draw(activity);
        return (MainActivity) activity;
    }

    static Bitmap draw(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must already be laid out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void start() throws Exception
    {
        Bitmap screen = draw(launch());
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
