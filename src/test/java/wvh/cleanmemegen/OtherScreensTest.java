/*
 * Robolectric tests for the Memefy and DisplayHelp screens, each reached as a user reaches it.
 * open starts the main screen, types a caption, clicks the button, and builds the target activity
 * from the intent the main screen started, so the extras arrive as they would on a device. The
 * Memefy tests first write solid-colour PNGs into DCIM/sponge and tell which picture is shown by
 * its bottom-left pixel. The permission answers, clicks and chooser checks come from
 * MainActivityTest.
 */
package wvh.cleanmemegen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wvh.cleanmemegen.MainActivityTest.STORAGE;
import static wvh.cleanmemegen.MainActivityTest.answer;
import static wvh.cleanmemegen.MainActivityTest.assertSharedChooser;
import static wvh.cleanmemegen.MainActivityTest.click;
import static wvh.cleanmemegen.MainActivityTest.textColor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

    /**
     * Index i is the fill colour of pictureI.png, which lets colourOf map a path back to the
     * colour it should show.
     */
    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    /** The screen that the main screen's button opens, started as the host starts it. */
    static <T extends Activity> T open(String button, Class<T> screen) {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.type(main, R.id.main_userInputField, "the meme text");
        click(main, button);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that the intent targets the expected screen before building it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The colour of the bottom-left corner, below any caption. */
    static int corner(Bitmap bitmap) {
        return bitmap.getPixel(0, bitmap.getHeight() - 1);
    }

    /**
     * Matches a path to its colour by file name; for example ".../picture2.png" gives BLUE, and
     * any other file fails the test.
     */
    static int colourOf(String path) {
        for (int i = 0; i < COLOURS.length; i++) {
            if (path.endsWith("picture" + i + ".png")) {
                return COLOURS[i];
            }
        }
        throw new AssertionError(path);
    }

    static Memefy openMemefyOnPictures() throws Exception {
        // Storage is granted before Memefy opens, so it loads the folder at once without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        writePictures();
        return open("Meme it", Memefy.class);
    }

    static File writePictures() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/sponge");
        dir.mkdirs();
        // The loop runs COLOURS.length + 1 times; the extra pass writes a black sponge.png, the
        // name under which the main screen shares its meme.
        for (int i = 0; i <= COLOURS.length; i++) {
            Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            picture.eraseColor(i < COLOURS.length ? COLOURS[i] : Color.BLACK);
            try (FileOutputStream out = new FileOutputStream(new File(dir, i < COLOURS.length ? "picture" + i + ".png" : "sponge.png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir;
    }

    @Test
    public void memeItOpensMemefyOnTheFirstFileWithTheTextMocked() throws Exception {
        Memefy memefy = openMemefyOnPictures();

        assertEquals("Memefied", memefy.getSupportActionBar().getTitle());
        // Four files are written, but only the three pictureN.png files are expected among the
        // image paths.
        assertEquals(COLOURS.length, memefy.imagePathArray.length);
        assertEquals(colourOf(memefy.imagePathArray[0]), corner(memefy.globalBitmap));
        // The caption arrives in mocking case, with the Mock it button highlighted.
        assertTrue(memefy.userInput.equalsIgnoreCase("the meme text"));
        assertEquals(Color.BLUE, textColor(memefy, R.id.memefy_stupify));
    }

    @Test
    public void memefyCaptionModesAndPicturesWorkOnTheFolder() throws Exception {
        Memefy memefy = openMemefyOnPictures();

        click(memefy, "All caps");
        assertEquals("THE MEME TEXT", memefy.userInput);
        assertEquals(Color.BLUE, textColor(memefy, R.id.memefy_allcaps));
        assertEquals(Color.BLACK, textColor(memefy, R.id.memefy_stupify));
        Bitmap allCaps = memefy.globalBitmap;
        click(memefy, "Original");
        assertEquals("the meme text", memefy.userInput);
        assertFalse(memefy.globalBitmap.sameAs(allCaps));

        click(memefy, "Previous");
        // Previous from index 0 wraps to index 2. The two Next clicks go 2 → 0 → 1, and two more
        // go 1 → 2 → 0.
        assertEquals(colourOf(memefy.imagePathArray[2]), corner(memefy.globalBitmap));
        click(memefy, "Next");
        click(memefy, "Next");
        assertEquals(colourOf(memefy.imagePathArray[1]), corner(memefy.globalBitmap));
        click(memefy, "Next");
        click(memefy, "Next");
        assertEquals(colourOf(memefy.imagePathArray[0]), corner(memefy.globalBitmap));

        ShadowActivity shadow = shadowOf(memefy);
        click(memefy, "Add image");
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        // The picked image is not 400 pixels wide, so it has replaced the folder picture as the
        // base.
        assertNotEquals(400, memefy.globalBitmap.getWidth());
        click(memefy, "Mock it");
        // A caption mode change keeps the picked image instead of reloading the folder file.
        assertNotEquals(400, memefy.globalBitmap.getWidth());

        click(memefy, "Share");
        assertSharedChooser(shadow.getNextStartedActivity());
    }

    @Test
    public void memefyWaitsForTheGrantToLoadTheFolderAndPassesOverAFileThatIsNoPicture() throws Exception {
        // Text bytes saved under a .png name; storage has not been granted here.
        try (FileOutputStream out = new FileOutputStream(new File(writePictures(), "notes.png"))) {
            out.write("not a picture".getBytes());
        }
        Memefy memefy = open("Meme it", Memefy.class);
        // Without the grant, Memefy asks for storage before it loads the folder.
        assertEquals(Memefy.REQUEST_TOKEN_LOADIMAGE, shadowOf(memefy).getLastRequestedPermission().requestCode);
        // These clicks come before any picture is loaded; the loop below starts at index 0, so
        // they must not have moved the index.
        click(memefy, "Next");
        click(memefy, "All caps");

        answer(memefy, true);
        // notes.png is listed with the three pictures, which makes four paths.
        assertEquals(COLOURS.length + 1, memefy.imagePathArray.length);
        for (String path : memefy.imagePathArray) {
            if (path.endsWith("notes.png")) {
                // A file that cannot be decoded only shows this Toast, and Next moves past it.
                assertEquals("Cannot open image", ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(colourOf(path), corner(memefy.globalBitmap));
            }
            click(memefy, "Original");
            click(memefy, "Next");
        }
    }

    @Test
    public void memefyRunsAGrantedShareOrBrowseOnce() throws Exception {
        Memefy memefy = openMemefyOnPictures();
        ShadowActivity shadow = shadowOf(memefy);
        String[] storage = {STORAGE[0], STORAGE[1]};
        // Storage is withdrawn after loading, so Share has to ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);

        click(memefy, "Share");
        assertEquals(Memefy.REQUEST_TOKEN_SHARE, shadow.getLastRequestedPermission().requestCode);
        // Only the two storage permissions are requested, not INTERNET.
        assertArrayEquals(storage, shadow.getLastRequestedPermission().requestedPermissions);
        answer(memefy, true);
        assertSharedChooser(shadow.getNextStartedActivity());
        // The chooser starts once after the grant, not a second time.
        assertNull(shadow.getNextStartedActivity());

        // Withdrawn again, so Add image also has to ask before the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        click(memefy, "Add image");
        answer(memefy, true);
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void aboutOpensTheStyledScrollingHelp() {
        DisplayHelp help = open("About", DisplayHelp.class);

        assertEquals("About", help.getSupportActionBar().getTitle());
        TextView text = help.findViewById(R.id.help_text);
        assertTrue(text.getText().toString().startsWith("How it works"));
        // At least one StyleSpan shows that the help text carries styling, not just plain
        // characters.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length > 0);
        assertEquals(help.getResources().getColor(R.color.textBackground), ((ColorDrawable) text.getBackground()).getColor());

        long now = SystemClock.uptimeMillis();
        // A drag 300 pixels upward must scroll the text, so the help view scrolls by touch.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        assertTrue(text.getScrollY() > 0);
    }
}
