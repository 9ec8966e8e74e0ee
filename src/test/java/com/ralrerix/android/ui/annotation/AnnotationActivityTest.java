/*
 * Robolectric tests for the annotation screen, started with an intent that carries a title, an
 * image URI and a requested orientation. They check the title and image it shows, the welcome
 * dialog with its cancel reminder and pages, and when the image it cached is released. Each helper
 * launch drains the main looper so that posted work, the welcome dialog among it, has run before
 * any assertion. One test launches three times in a row, because the checkbox choice must carry
 * over to later launches.
 */
package com.ralrerix.android.ui.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.R;

import androidx.viewpager.widget.ViewPager;

import common.ImageCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes an all-red PNG of the given size into the cache directory and returns its file URI as
     * a string. The file name depends only on the width, so image(20, 20) called twice rewrites
     * the same image20.png.
     */
    private String image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), "image" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private ActivityController<AnnotationActivity> start(String imageUri) {
        return start("Chart " + imageUri, imageUri);
    }

    /**
     * setup() runs create, start and resume. Idling the looper afterwards lets the welcome dialog
     * appear, and the dialog tests depend on that.
     */
    private ActivityController<AnnotationActivity> start(String title, String imageUri) {
        Intent intent = new Intent(context, AnnotationActivity.class)
                .putExtra("title", title)
                .putExtra("imageUriString", imageUri)
                .putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ActivityController<AnnotationActivity> controller = Robolectric.buildActivity(AnnotationActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void theScreenShowsItsImageUnderItsTitleInTheRequestedOrientation() throws Exception {
        AnnotationActivity activity = start("Region chart", image(40, 30)).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Region chart", ((TextView) activity.findViewById(R.id.annotation_title)).getText().toString());
        // The cast assumes the view holds a BitmapDrawable. A width of 40 and a red pixel at (5,
        // 5) show that the decoded file itself reached the view.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.annotation_image)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(5, 5));
    }

    /**
     * The welcome dialog must be showing. Cancelling it, rather than pressing a button, brings up
     * a second dialog, the reminder, which becomes the latest dialog and is returned.
     */
    private AlertDialog cancelWelcome() {
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancelledWelcomeRemindsAndACheckedBoxEndsIt() throws Exception {
        String uri = image(10, 10);
        start(uri);
        AlertDialog reminder = cancelWelcome();
        assertTrue(reminder.isShowing());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // unchecked: welcome stays on
        shadowOf(Looper.getMainLooper()).idle();

        // Clears the recorded dialogs so that getLatestDialog reflects only the next launch and
        // not the earlier reminder.
        ShadowDialog.reset();
        start(uri);
        AlertDialog again = cancelWelcome();
        ((CheckBox) shadowOf(again).getView()).setChecked(true);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.reset();
        start(uri);
        // With the box checked on the previous launch, this launch shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theWelcomePagesEndWithAButtonThatClosesThem() throws Exception {
        start(image(10, 10));
        Dialog welcome = ShadowDialog.getLatestDialog();
        // The pager is the first child of the dialog's content frame.
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        String[] pages = context.getResources().getStringArray(R.array.welcome_pages);
        // One pass per page. Each pass clicks the button on the child whose text matches the
        // current item, because the pager keeps several pages as children at once. The click on
        // the last page closes the dialog, and the pager stays on the last index.
        for (int turned = 0; turned < pages.length; turned++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(welcome.isShowing());
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (((TextView) page.findViewById(R.id.welcome_text)).getText().toString().equals(pages[pager.getCurrentItem()])) {
                    page.findViewById(R.id.welcome_button).performClick();
                    break;
                }
            }
        }
        assertEquals(pages.length - 1, pager.getCurrentItem());
        assertFalse(welcome.isShowing());
    }

    @Test
    public void backClosesTheScreenAndDestroyReleasesTheImage() throws Exception {
        ActivityController<AnnotationActivity> controller = start("Sales chart", image(20, 20));
        AnnotationActivity activity = controller.get();
        // A load by title with no URI gives back the bitmap the activity cached under its title.
        Bitmap cached = ImageCache.load("Sales chart", null, context);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Finishing alone keeps the cache, so the same object comes back even when a URI is given.
        assertSame(cached, ImageCache.load("Sales chart", image(20, 20), context));

        // A full destroy drops the cached bitmap, so the next load decodes a new one.
        controller.pause().stop().destroy();
        assertNotSame(cached, ImageCache.load("Sales chart", image(20, 20), context));
    }
}
