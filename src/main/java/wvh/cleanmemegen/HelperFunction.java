package wvh.cleanmemegen;

import android.content.Context;
import android.widget.Toast;

import java.util.Random;

/**
 * Shared by both meme screens: the mocking case of a caption and the storage permission notice.
 */
public class HelperFunction {

    Context context;
    Random random = new Random();

    public HelperFunction(Context context) {
        this.context = context;
    }

    /**
     * "MocKInG tEXt": each letter upper or lower case at random, so each call may differ.
     */
    public String getStupified(String text) {
        StringBuilder stupified = new StringBuilder();
        for (char c : text.toCharArray()) {
            stupified.append(random.nextBoolean() ? Character.toUpperCase(c) : Character.toLowerCase(c));
        }
        return stupified.toString();
    }

    /**
     * A Toast and not a dialog: MainActivity hands in the application context, which has no window.
     */
    public void showPermissionAlert() {
        Toast.makeText(context, "Storage permission is needed to share, add images and use the Memefy screen",
                Toast.LENGTH_LONG).show();
    }
}
