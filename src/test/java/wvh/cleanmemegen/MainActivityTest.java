/*
 * Robolectric tests that drive MainActivity as a user would: they type into the caption field,
 * click buttons found by their label, send touch events to the seek bar and the picture, and
 * answer permission requests through the shadow activity. Each test then reads the activity's
 * fields to check the outcome: globalBitmap is the base picture, editedBitmap is the drawn result,
 * and userInput and textSize hold the caption state. A share or browse waits for a permission
 * request until answer replies to it. The static helpers here are also imported by
 * OtherScreensTest.
 */
package wvh.cleanmemegen;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Both storage permissions plus INTERNET; a test grants these before start so that share or
     * browse runs without a request.
     */
    static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, INTERNET};

    /** Clicks the button that shows this label, as a user would. */
    static void click(Activity activity, String label) {
        // Only a Button among the views that show the label is clicked, so a text field or caption
        // showing the same words is passed over.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                // performClick returns true only when a click listener ran, so a button with no
                // listener fails here instead of doing nothing unnoticed.
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Types into the focused text field; getCurrentFocus is set as a device would set it. */
    static void type(Activity activity, int field, String text) {
        // Focus goes to the field before its text is set, and the shadow focus is set last.
        EditText editText = activity.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
        shadowOf(activity).setCurrentFocus(editText);
    }

    /**
     * Answers the pending permission request as the user would: storage granted or denied,
     * INTERNET granted as it is at install.
     */
    static void answer(Activity activity, boolean grant) {
        // The shadow records a permission request as a started intent that carries the names;
        // taking it off the queue means a later getNextStartedActivity sees only what the activity
        // itself starts.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // INTERNET counts as granted even on a denial, so a denial refuses storage only. For
            // example, {WRITE, READ, INTERNET} with grant false gives {DENIED, DENIED, GRANTED}.
            results[i] = grant || names[i].equals(INTERNET) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // The result intent alone does not change what a permission check returns, so the
            // application shadow is granted too; otherwise a check made after the callback would
            // still see a denial.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The names and results go back under the extras from which the request result is read, so
        // they reach the activity's permission callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static int textColor(Activity activity, int button) {
        return ((Button) activity.findViewById(button)).getCurrentTextColor();
    }

    /**
     * Decodes a packaged drawable by its resource name, so a test can compare it pixel by pixel
     * with sameAs against what the activity loaded.
     */
    static Bitmap template(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts from an empty caption field that holds focus, the same state that type
        // leaves behind.
        type(activity, R.id.main_userInputField, "");
        return activity;
    }

    @Test
    public void launcherOpensOnFirstTemplateWithMockingHighlighted() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        // Starting through the manifest's launcher intent should show the first template, with the
        // drawn bitmap itself set on the picture view.
        assertTrue(activity.globalBitmap.sameAs(template("mockingspongebob")));
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
        assertSame(activity.editedBitmap, shown);
        assertEquals(Color.BLUE, textColor(activity, R.id.memefy_stupify));
        assertNotEquals(Color.BLUE, textColor(activity, R.id.memefy_original));
        // The caption mode buttons are checked to use a different typeface from the navigation
        // button.
        assertNotEquals(((Button) activity.findViewById(R.id.memefy_original)).getTypeface(),
                ((Button) activity.findViewById(R.id.memefy_next)).getTypeface());
    }

    @Test
    public void captionModesRedrawFromTheCleanPictureAndHighlightTheirButton() {
        MainActivity activity = start();
        String typed = "we are the champions of the whole wide world";
        type(activity, R.id.main_userInputField, typed);

        click(activity, "Original");
        assertEquals(typed, activity.userInput);
        // Drawing a caption must leave the base picture untouched, so the drawn copy differs from
        // it.
        assertFalse(activity.editedBitmap.sameAs(activity.globalBitmap));
        Bitmap original = activity.editedBitmap;
        assertEquals(Color.BLUE, textColor(activity, R.id.memefy_original));
        assertEquals(Color.BLACK, textColor(activity, R.id.memefy_stupify));
        assertEquals(Color.BLACK, textColor(activity, R.id.memefy_allcaps));

        click(activity, "All caps");
        assertEquals(typed.toUpperCase(), activity.userInput);
        assertFalse(activity.editedBitmap.sameAs(original));
        assertEquals(Color.BLUE, textColor(activity, R.id.memefy_allcaps));
        assertEquals(Color.BLACK, textColor(activity, R.id.memefy_original));

        click(activity, "Mock it");
        // The mocked text keeps every letter but picks each letter's case at random. The typed
        // sentence has 36 letters, so the text comes out all lower case, or all upper case, with a
        // chance of 2 to the power of -36 each, and these two checks almost never fail by chance.
        assertTrue(activity.userInput.equalsIgnoreCase(typed));
        assertNotEquals(typed, activity.userInput);
        assertNotEquals(typed.toUpperCase(), activity.userInput);
        assertEquals(Color.BLUE, textColor(activity, R.id.memefy_stupify));
        assertEquals(Color.BLACK, textColor(activity, R.id.memefy_allcaps));

        // An empty caption redraws from the base picture, so nothing of the earlier caption stays
        // in the drawn copy.
        type(activity, R.id.main_userInputField, "");
        click(activity, "Original");
        assertTrue(activity.editedBitmap.sameAs(activity.globalBitmap));
    }

    @Test
    public void draggingTheSeekBarResizesTheCaption() {
        MainActivity activity = start();
        type(activity, R.id.main_userInputField, "size");
        Bitmap before = activity.editedBitmap;
        float sizeBefore = activity.textSize;

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        // A press and release at 80% of the bar's width with no move in between; the bar sets its
        // progress from where it is touched.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.8f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.8f, y, 0));

        assertTrue(seekBar.getProgress() > 50);
        // The caption size is originalTextSize × progress × 4 / 100; at progress 80 that is 3.2
        // times the original size.
        assertEquals(activity.originalTextSize * seekBar.getProgress() * 4 / 100F, activity.textSize, 0.01);
        assertNotEquals(sizeBefore, activity.textSize, 0.01);
        assertFalse(activity.editedBitmap.sameAs(before));
    }

    /**
     * There is no move event, so only the gap between the press x and the release x counts; y
     * stays at 50.
     */
    static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void templatesStepAndWrapByButtonAndSwipe() {
        MainActivity activity = start();
        // Previous on the first template wraps round to the last, and Next wraps back.
        click(activity, "Previous");
        assertTrue(activity.globalBitmap.sameAs(template("trump")));
        click(activity, "Next");
        assertTrue(activity.globalBitmap.sameAs(template("mockingspongebob")));

        View picture = activity.findViewById(R.id.imageView2);
        // A rightward swipe of 180 pixels steps to the aliens template.
        swipe(picture, 10, 190);
        assertTrue(activity.globalBitmap.sameAs(template("aliens")));
        // A leftward swipe of 170 pixels changes nothing while one of 180 pixels steps back, so
        // the threshold for a step lies between those two distances.
        swipe(picture, 200, 30);
        assertTrue(activity.globalBitmap.sameAs(template("aliens")));
        swipe(picture, 200, 20);
        assertTrue(activity.globalBitmap.sameAs(template("mockingspongebob")));
    }

    @Test
    public void copyTakesTheCaptionOrTheTypedTextAndClearEmptiesTheField() {
        MainActivity activity = start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        type(activity, R.id.main_userInputField, "not drawn yet");
        // Before any mode has drawn a caption, Copy takes the text typed in the field.
        click(activity, "Copy");
        assertEquals("not drawn yet", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(activity, "All caps");
        // After All caps, Copy takes the upper-case caption instead of the field's text.
        click(activity, "Copy");
        assertEquals("NOT DRAWN YET", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(activity, "Clear");
        assertEquals("", ((EditText) activity.findViewById(R.id.main_userInputField)).getText().toString());
    }

    @Test
    public void addImageAsksForStorageThenPicksAnImageAsTheNewBase() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        click(activity, "Add image");
        // Add image first asks for storage under the browse request code; the picker opens only
        // after the grant.
        assertEquals(MainActivity.REQUEST_TOKEN_BROWSE, shadow.getLastRequestedPermission().requestCode);
        answer(activity, true);
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The grant starts exactly one activity, the picker.
        assertNull(shadow.getNextStartedActivity());

        Bitmap before = activity.globalBitmap;
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the very same base bitmap in place.
        assertSame(before, activity.globalBitmap);

        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        // A picked image replaces the base, and the drawn copy takes on its size.
        assertNotEquals(before.getWidth(), activity.globalBitmap.getWidth());
        assertEquals(activity.globalBitmap.getWidth(), activity.editedBitmap.getWidth());
    }

    /**
     * The chooser must wrap a send intent whose stream is the file URI of DCIM/sponge/sponge.png
     * in external storage, and that file must exist.
     */
    static void assertSharedChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File written = new File(Environment.getExternalStorageDirectory(), "DCIM/sponge/sponge.png");
        assertEquals(Uri.fromFile(written), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(written.isFile());
    }

    @Test
    public void shareWritesTheMemeAndOffersIt() {
        // Permissions are granted before the activity starts, so Share writes and opens the
        // chooser at once without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = start();
        type(activity, R.id.main_userInputField, "share me");
        click(activity, "Original");

        click(activity, "Share");
        assertSharedChooser(shadowOf(activity).getNextStartedActivity());
        File written = new File(Environment.getExternalStorageDirectory(), "DCIM/sponge/sponge.png");
        // PNG is lossless, so the written file decodes to the same pixels as the drawn bitmap.
        assertTrue(BitmapFactory.decodeFile(written.getPath()).sameAs(activity.editedBitmap));
    }

    @Test
    public void shareWaitsForTheGrantAndADenialAlerts() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        final boolean[] alerted = {false};
        // The permission alert is recorded instead of shown as a Toast, so the latest Toast can
        // only be the activity's own denial message.
        activity.helperFunction = new HelperFunction(activity) {
            @Override
            public void showPermissionAlert() {
                alerted[0] = true;
            }
        };

        click(activity, "Share");
        assertEquals(MainActivity.REQUEST_TOKEN_SHARE, shadow.getLastRequestedPermission().requestCode);
        answer(activity, false);
        assertEquals("User denied permission", ShadowToast.getTextOfLatestToast());
        assertTrue(alerted[0]);
        // A denial starts nothing.
        assertNull(shadow.getNextStartedActivity());

        // Share asks again on the next click, and a grant then starts the chooser exactly once.
        click(activity, "Share");
        answer(activity, true);
        assertSharedChooser(shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());
    }
}
