/*
 * Runs the whole app once under Robolectric against a stub server and reports what the first
 * screen shows. start starts the stub and sets its properties before the activity is built, so the
 * app is pointed at the stub from creation. It builds the launcher activity through setup, then
 * calls settle so background work can post its results to the main thread. texts walks the decor
 * view for visible text, and the same laid-out view is drawn into a bitmap and saved as a PNG
 * before the stub is stopped.
 */
package join.condi.audios;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. It starts the server replacement, points the app
 * at it, lets Robolectric create Application from the manifest and start the launcher activity
 * with its MAIN intent, then prints the texts on screen and writes the screen to target/screen.png.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        server.setProperties();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so the window is laid out before the screen is
        // read.
        Activity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        settle(4000);
        View screen = activity.getWindow().getDecorView();
        for (String text : texts(screen)) {
            System.out.println("screen: " + text);
        }
        // The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp qualifiers;
        // Bitmap.createBitmap rejects a zero width or height. NATIVE graphics mode is what makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to target/screen.png");
        server.stop();
    }

    /** Runs the main looper while the app's worker threads finish their work. */
    static void settle(long millis) throws InterruptedException {
        // Each round idles the main looper, running whatever the workers have posted, then sleeps
        // 50 ms to give them time to post more; for 4000 ms that is about 80 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs the tasks posted during the last sleep, after the deadline check has already ended
        // the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews, in drawing order. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // isShown checks every ancestor too, so a hidden group drops its whole subtree. The walk
        // is pre-order, so a group's own text comes before its children's.
        if (!view.isShown()) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
