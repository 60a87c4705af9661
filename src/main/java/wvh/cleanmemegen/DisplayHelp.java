/*
 * Shows a static About screen: it inflates the help layout, titles the action bar and fills one
 * scrollable text view with HTML help text describing the main and Memefy screens and why storage
 * permission is needed.
 */
package wvh.cleanmemegen;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Has no state of its own; everything happens once in onCreate.
 */
public class DisplayHelp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, otherwise the help_text view cannot be
        // found.
        setContentView(R.layout.activity_display_help);

        getSupportActionBar().setTitle("About");
        TextView textView = findViewById(R.id.help_text);
        // ScrollingMovementMethod lets the TextView scroll by itself when the help text is taller
        // than the view, with no ScrollView around it.
        textView.setMovementMethod(new ScrollingMovementMethod());
        // ContextCompat.getColor resolves the color resource on every API level, including those
        // before Context.getColor existed.
        textView.setBackgroundColor(ContextCompat.getColor(this,R.color.textBackground));

        // Html.fromHtml turns the tags into styled spans: h1 gives headings, b bold, u underline
        // and br line breaks. All the formatting therefore lives in the string literal.
        textView.setText(Html.fromHtml(
                "<h1>How it works</h1><p>An easy, light weight meme" +
                        " generator. You can share created images, generated text and add any image you 'd " +
                        "like by downloading them or by browsing your phone!!</p>" +
                        "<h1>How it works</h1><p>ThiS ApP is MeaNT TO MoCK PeOpLE. Quick and easy meme-ification of any image " +
                        "and text you want! This is how you get started:</p><p><b>Main Screen</b>" +
                        "<br /> <u>Text input:</u> any text you want to stupify or put on a meme. " +
                        "Too long  words or sentences impede display.<br /><u>Image link:</u> " +
                        "download any image you want to meme-ify.<br /><u>Mock it:</u> generate " +
                        "MocKInG tEXt, ready to be copied.<br /><u>Meme it:</u> use text, if any, to put on a meme.<br "+
                        "/><u>Copy:</u> copy stupified text and sent it as a response to your mom.<br />"+

                        "<u>Clear:</u> empty all fields.</p><p><b>Memefy screen</b><br />"+
                        "<u>Original:</u> use text as entered by you.<br /><u>Mock it:</u> " +
                        "MocKiNG TeXt. Click again generate again.<br /><u>All Caps:</u> " +
                        "SHOULDN'T REQUIRE AN EXPLANATION<br /><u>Add image:</u> browse through " +
                        "your albums and select a custom image. This image will not be stored, so "+
                        "when you leave the screen and want to use the image again, you have to reload it. The original image " +
                        "will not be changed!<br /><u>Arrows:</u> scroll through downloaded images<br "+
                        "/><u>Share:</u> speaks for itself<br /></p>"+
                        "<h1>Permissions</h1><p>The app needs storage access when you try to download " +
                        "images for the app to use. This permission is  also needed when you share an image " +
                        ", because a temporary file will be created by the app. so save memory, the app " +
                        "will store data locally. This means that without permission, the Memefy option" +
                        " will not work" +
                        "</p>"));
    }
}
