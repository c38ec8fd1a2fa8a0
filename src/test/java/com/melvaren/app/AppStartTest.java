/*
 * Boots the application under Robolectric and opens either the launcher activity or the activity
 * named by the "activity" system property. It first binds the app's ManifestOperateService to its
 * real binder, because an activity may bind to it on start. If the opened activity finished
 * itself, the test prints the latest toast and stops. Otherwise it draws the window's decor view
 * into a bitmap and saves it as a PNG under target/. It then walks the view tree and prints every
 * visible non-empty text.
 */
package com.melvaren.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: boots the application as a device would, then the MAIN/LAUNCHER activity, or
 * the activity named by -Dactivity=..., as `am start` does. It saves the screen as a PNG under
 * target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsApplicationAndLauncher() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // These checks run before any activity starts, so they confirm that application start-up
        // has already set the catering feature and the presenter factory.
        assertTrue(FeatureHelper.isCatering());
        assertNotNull(PresenterBinder.getFactory());

        // the app's own bound service answers binds with its binder, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(pkg,
                ManifestOperateService.class.getName()), Robolectric.setupService(ManifestOperateService.class).onBind(null));

        Intent intent;
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            // The query is limited to this package, so only the app's own launcher activities are
            // found; the first match is used.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            assertFalse("no launcher activity", found.isEmpty());
            name = found.get(0).activityInfo.name;
            // The class name is set on the MAIN intent itself, so the activity receives the same
            // action and category a home screen would send.
            intent = main.setClassName(pkg, name);
        } else {
            intent = new Intent().setClassName(pkg, name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup drives the activity through create, start, resume and making it visible, so the
        // view tree is laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // a screen opened without the order or product it shows closes itself, as on a device
        if (activity.isFinishing()) {
            // Self-closing is accepted only when an explicit activity was requested; if the
            // launcher closes itself, the test fails here.
            assertNotNull("the launcher closed itself", System.getProperty("activity"));
            System.out.println("Started " + name + ", which closed itself: " + ShadowToast.getTextOfLatestToast());
            return;
        }

        View root = activity.getWindow().getDecorView();
        // Math.max keeps both sides at least 1, because Bitmap.createBitmap rejects a zero width
        // or height, which an unmeasured root could report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        File png = new File("target", "screen-" + type.getSimpleName() + ".png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + ", screen saved to " + png.getPath());
        printTexts(root);
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, which also skips that view's
     * whole subtree. A GONE layout hides the text of all its children, even if they are themselves
     * VISIBLE.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty and null texts are skipped, so only texts actually shown are printed.
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
