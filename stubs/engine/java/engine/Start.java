// The start: launches App as the launcher does, under Robolectric with the engine stand-in, waits
// until the engine's root view is shown, writes a PNG of the window and prints the journal.
//   mvn -q test -Dtest=Start [-Dcmd="command line"] [-Dpng=target/start.png]
package engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.e1c.mobile.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Launches App with the launcher's intent, or with the VIEW intent that carries cmd as its query. */
    public static App launch(String cmd) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (cmd != null) {
            intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("e1c").authority("start").query(cmd).build());
        }
        // A new process: no activity yet, and FileProvider's roots (kept per authority) are
        // worked out again against this run's folders.
        App.sActivity = null;
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        App app = Robolectric.buildActivity(App.class, intent).setup().get();
        // App.run() loads the engine on a worker thread, which then posts to this one: the content
        // view, or the dialog that tells the engine did not load.
        for (int i = 0; i < 1500 && app.contentView == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app;
    }

    @Test
    public void start() throws Exception {
        Providers.register();
        AndroidKeyStoreProvider.register();
        App app = launch(System.getProperty("cmd"));
        View window = app.getWindow().getDecorView();
        assertNotNull("the engine's root view was not shown", app.contentView);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window " + window.getWidth() + "x" + window.getHeight() + " written to " + png);
        System.out.println("Journal:");
        for (String line : Engine.journal) {
            System.out.println("  " + line);
        }
    }
}
