/*
 * Runs the main screen, where text typed in a field is drawn onto a meme image as a white caption
 * with a black outline and shown in an image view. onCreate loads the first bundled drawable into
 * globalBitmap and calls drawBitmapToView, which copies that base into editedBitmap, transforms
 * the text by the current renderText mode, wraps it into lines and paints them. The mode buttons,
 * the size seek bar, the arrows and horizontal swipes all redraw through that same method.
 * globalBitmap, editedBitmap, userInput, renderText and textSize are shared state, and copy and
 * share read what the last draw left behind. On API 23 and later, sharing and browsing first pass
 * through checkPermissionOnRun, and a granted request resumes them from
 * onRequestPermissionsResult.
 */
package wvh.cleanmemegen;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends AppCompatActivity {

    EditText editText;

    String appID = "YOUR_ADMOB_APP_ID";

    public static final String EXTRA_MESSAGE_ORIGINAL = "com.example.myfirstapp.MESSAGE";
    /**
     * Request codes handed to requestPermissions; onRequestPermissionsResult switches on them to
     * decide whether a grant resumes sharing or browsing.
     */
    public static final int REQUEST_TOKEN_SHARE = 20;
    public static final int REQUEST_TOKEN_BROWSE = 30;
    public static final int EXTERNAL_STORAGE = 40;

    ImageView imageView;

    // Output String
    String userInput;
    /**
     * userInput holds the transformed text from the last draw, which toClipBoard copies and
     * shareImage logs. originalUserInput holds the field text as it was read at that draw.
     */
    String originalUserInput;

    InputMethodManager inputManager;

    SeekBar seekBar;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * globalBitmap is the base image with no caption, and every redraw starts from it so text is
     * never painted twice. editedBitmap is the captioned copy that is shown and shared.
     */
    public Bitmap globalBitmap;
    public Bitmap editedBitmap;

    Button buttonOriginal;
    Button buttonStupify;
    Button buttonAllcaps;

    Canvas canvas;
    /**
     * Horizontal touch positions at finger down and finger up, compared in the image view's touch
     * listener to detect a swipe.
     */
    float x1,x2;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    public static final int RESULT_LOAD_IMAGE=150;

    /**
     * Drawable names looked up by name at runtime; arrayPosition indexes into this array and wraps
     * at both ends when stepping through images.
     */
    String[] imageDrawableNames;
    int arrayPosition = 0;

    HelperFunction helperFunction;

    /**
     * Base caption size in pixels, read from the text_size dimension. textSize is that value
     * scaled by the seek bar at each draw, and it also serves as the line height.
     */
    float originalTextSize;
    float textSize;

    /**
     * Caption mode read by drawBitmapToView: 0 draws the text as typed, 1 the mocking form from
     * HelperFunction, and any other value upper case. It starts at 1, matching the stupify button
     * highlighted in onCreate.
     */
    int renderText = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Firebase analytics sign on
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        MobileAds.initialize(this, appID);

        helperFunction = new HelperFunction(getApplicationContext());

        editText = findViewById(R.id.main_userInputField);

        seekBar = findViewById(R.id.seekBar);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        AdView mAdView = findViewById(R.id.main_banner_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        final Typeface type = Typeface.createFromAsset(getAssets(),"fonts/material_icon_reg.ttf");

        originalUserInput = "";

        imageView = findViewById(R.id.imageView2);

        // getDimension returns the dimension already converted to pixels for this screen. It must
        // be read before the first draw at the end of onCreate.
        originalTextSize = getResources().getDimension(R.dimen.text_size);

        // toggleFunction assigns the three mode buttons, so it has to run before buttonStupify is
        // used on the next line.
        toggleFunction(null);
        buttonStupify.setTextColor(Color.BLUE);

        Button memefyNext = findViewById(R.id.memefy_next);
        memefyNext.setTypeface(type);

        Button memefyBrowse = findViewById(R.id.memefy_browse);
        memefyBrowse.setTypeface(type);

        Button memefyShare = findViewById(R.id.memefy_share);
        memefyShare.setTypeface(type);

        Button memefyPrev = findViewById(R.id.memefy_previous);
        memefyPrev.setTypeface(type);

        imageDrawableNames = new String[]{"mockingspongebob",
                "aliens","barney","fwp","genius","ggg","grandma","kid","minion","morpheus",
                "obama","office","officesp","sheldon","spongebob_rainbow","trump"};

        // Loads the first entry as the default image, matching arrayPosition 0.
        globalBitmap = getBitmapFromResources(imageDrawableNames[0]);

        // Draw default
        drawBitmapToView(globalBitmap);

        // Seek bar and swipe listeners are attached last, once the image view exists and the first
        // draw is done.
        setUIresponse();
    }

    public void toClipBoard(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("user_button", "copy");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        // If string is empty
        if (userInput.length() < 1) {
            // userInput is empty when the last draw had an empty field. The field is then read
            // again, so text typed since that draw is still copied, untransformed.
            userInput = editText.getText().toString();
        }
        // wrap string in a clip
        ClipData clip = ClipData.newPlainText(null,userInput);
        // store it to clipboard
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(),"Copied to clipboard",Toast.LENGTH_SHORT).show();

        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Empties only the text field; the shown image keeps its caption until the next redraw.
     */
    public void clearFields(View v) {
        editText.setText("");

        Bundle bundle = new Bundle();
        bundle.putString("user_button", "clear");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Opens the Memefy screen with the field's text, which it reads under EXTRA_MESSAGE_ORIGINAL.
     */
    public void memeIt(View v) {
        Intent memefy = new Intent(this, Memefy.class);
        memefy.putExtra(EXTRA_MESSAGE_ORIGINAL, editText.getText().toString());
        startActivity(memefy);
    }

    public void showHelp(View v) {
        startActivity(new Intent(this, DisplayHelp.class));
    }

    /**
     * Looks up the three caption-mode buttons and gives each a click listener; the View argument
     * is not read, so onCreate can call this with null. Each listener sets renderText, turns its
     * own button blue and the other two black, and redraws from the base image.
     */
    public void toggleFunction(View fun){

        buttonOriginal = findViewById(R.id.memefy_original);
        buttonStupify = findViewById(R.id.memefy_stupify);
        buttonAllcaps = findViewById(R.id.memefy_allcaps);

        buttonOriginal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("user_button", "text_original");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                renderText = 0;

                buttonOriginal.setTextColor(Color.BLUE);
                buttonStupify.setTextColor(Color.BLACK);
                buttonAllcaps.setTextColor(Color.BLACK);

                // Redraws from a copy of the base image, so the new mode replaces the old caption
                // instead of being drawn over it.
                drawBitmapToView(globalBitmap.copy(Bitmap.Config.ARGB_8888,true));
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });

        buttonStupify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("user_button", "text_stupify");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                renderText = 1;

                buttonOriginal.setTextColor(Color.BLACK);
                buttonStupify.setTextColor(Color.BLUE);
                buttonAllcaps.setTextColor(Color.BLACK);

                drawBitmapToView(globalBitmap.copy(Bitmap.Config.ARGB_8888,true));
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        buttonAllcaps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("user_button", "text_allcaps");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                renderText = 2;

                buttonOriginal.setTextColor(Color.BLACK);
                buttonStupify.setTextColor(Color.BLACK);
                buttonAllcaps.setTextColor(Color.BLUE);

                drawBitmapToView(globalBitmap.copy(Bitmap.Config.ARGB_8888,true));
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    /**
     * Loads a drawable by name as a mutable ARGB_8888 bitmap of at most about one million pixels.
     * The first decode, with inJustDecodeBounds, reads only the size, so a large image is measured
     * without allocating its pixels. Any exception thrown inside leaves bmp null, and null is
     * returned.
     */
    private Bitmap getBitmapFromResources(String drawableImageName) {

        Bitmap bmp = null;

        try {
            int resID = getResources().getIdentifier(drawableImageName, "drawable", getPackageName());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resID, options);

            int scaleFactor = 1;

            // Check how much we need to scale the image to keep it below one million pixels
            while (options.outWidth*options.outHeight*(1/Math.pow(scaleFactor,2)) > 1000000) {
                // Finds the smallest integer s for which width × height / s² is at most one
                // million. For a 2000 × 1500 image, s = 1 gives 3,000,000 and s = 2 gives 750,000,
                // so the loop stops at 2. 1/Math.pow divides in double, so nothing is truncated.
                scaleFactor++;
            }

            Bitmap tempBitmap;

            // Images above one million pixels are resized below; smaller ones are used as decoded.
            if (scaleFactor > 1 ) {
                scaleFactor--;

                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scaleFactor;
                tempBitmap = BitmapFactory.decodeResource(this.getResources(), resID);

                int temp_h = tempBitmap.getHeight();
                int temp_w = tempBitmap.getWidth();

                double aspect_ratio = (double) temp_w / temp_h;

                // Solves width × height = 1,000,000 with the aspect ratio kept: height =
                // √(1,000,000 / aspect) and width = height × aspect. For 2000 × 1500, aspect is
                // 1.333, height about 866.0 and width about 1154.7. These truncate to 1154 × 866,
                // or 999,364 pixels.
                double new_h = Math.sqrt(1000000 / aspect_ratio);
                double new_w = new_h / temp_h * temp_w;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) new_w, (int) new_h, true);
                // The full-size decode is recycled as soon as the scaled copy exists, which frees
                // its pixel memory early.
                tempBitmap.recycle();
                tempBitmap = scaledBitmap;
            } else {
                tempBitmap = BitmapFactory.decodeResource(this.getResources(), resID);
            }

            // Copying with the mutable flag yields an ARGB_8888 bitmap that a Canvas can draw on.
            bmp = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {

        }

        return bmp;

    }

    /**
     * Renders the caption onto a fresh copy of inputBitmap and shows it. The field is read on
     * every call, so any redraw picks up the current text, and renderText decides how it is stored
     * in userInput. Words are packed greedily into lines no wider than the canvas, and each line
     * is drawn centred.
     */
    public void drawBitmapToView(Bitmap inputBitmap) {

        // Text is painted on this copy, so the bitmap passed in, usually globalBitmap, stays free
        // of text.
        editedBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888,true);
        originalUserInput = editText.getText().toString();

        if (renderText == 1) {
            userInput = helperFunction.getStupified(originalUserInput);
        } else if (renderText == 0) {
            userInput = originalUserInput;
        } else {
            userInput = originalUserInput.toUpperCase();
        }

        // Create canvas
        canvas = new Canvas(editedBitmap);
        // Assigning the bitmap to the canvas
        canvas.setBitmap(editedBitmap);

        // Progress 25 gives exactly the base size: for a 40 px base, 40 × 25 × 4 / 100 = 40 px.
        // Progress 0 gives size 0.
        textSize = originalTextSize * seekBar.getProgress() * 4/100F ;

        // Get the default Paint object
        // for a string to be drawn on canvas.
        Paint paint = new Paint();
        // Font style

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/impact.ttf");
        paint.setTypeface(type);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);

        paint.setTextAlign( Paint.Align.CENTER);


        // make text stroked
        Paint textStrokePaint = new Paint();
        textStrokePaint.setTypeface(type);
        textStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        // This is integer arithmetic, so fractions are dropped: progress 25 gives 25 × 10 × 4 /
        // 100 = 10 px, and progress 2 gives 80 / 100 = 0.
        int strokeSize = seekBar.getProgress() * 10 *4/100;
        textStrokePaint.setStrokeWidth(strokeSize);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setTextSize(textSize);
        textStrokePaint.setColor(Color.BLACK);
        textStrokePaint.setTextAlign( Paint.Align.CENTER);


        // Splits on single spaces, so a run of spaces yields empty words, and each one adds one
        // extra space to its line.
        String[] userInputArray = userInput.split(" ");

        StringBuilder inputBuilder = new StringBuilder();
        // Line number, starting at 1. writeLine puts line n's baseline at n × textSize from the
        // top, so the first line sits one text height down.
        int count = 1;

        // A little cheapo, but calculates width of a word using painter and onscreen image
        // then checks if the width of that word plus the width of the accumulated string fits
        // If so, appends, and appends a white space. Otherwise, writes a line to make place for that word

        for (String word: userInputArray) {
            // The line built so far already ends in a space, and that space counts toward its
            // measured width.
            if (textStrokePaint.measureText(inputBuilder.toString()) + textStrokePaint.measureText(word) < canvas.getWidth()) {
                inputBuilder.append(word);
                inputBuilder.append(" ");
            } else {
                // The current line is flushed and the word starts the next one, even when the word
                // alone is wider than the canvas.
                writeLine(inputBuilder.toString(), count, paint, textStrokePaint);
                count++;
                inputBuilder = new StringBuilder();
                inputBuilder.append(word);
                inputBuilder.append(" ");
            }
        }

        // Write final line
        writeLine(inputBuilder.toString(), count, paint, textStrokePaint);

        imageView.setImageBitmap(editedBitmap);
    }

    /**
     * Draws one line at baseline y = line number × textSize. xPos is the canvas midpoint because
     * both paints use Align.CENTER.
     */
    private void writeLine(String thisLine, int thisLineNumber, Paint textFill, Paint textOutline) {

        float xPos = canvas.getWidth()/2;

        canvas.drawText(thisLine, xPos, thisLineNumber * textSize, textOutline);
        // The black outline goes down first and the white fill on top of it, so the stroke shows
        // only as a border around the letters.
        canvas.drawText(thisLine, xPos, thisLineNumber * textSize, textFill);

    }

    /**
     * On API 23 and later, storage permission is checked first. If it is not granted yet, a
     * request starts, and sharing resumes only from onRequestPermissionsResult under
     * REQUEST_TOKEN_SHARE. Older versions grant permissions at install, so they share at once.
     */
    public void shareImageWrapper(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissionOnRun(REQUEST_TOKEN_SHARE)) {
                shareImage();
            }
        } else {
            shareImage();
        }
    }

    /**
     * Writes editedBitmap as a PNG to DCIM/sponge/sponge.png on external storage, replacing the
     * previous file, then hands its file URI to a share chooser. With no edited bitmap nothing is
     * written; any exception is printed and shown in a long toast.
     */
    public void shareImage() {

        Toast.makeText(getApplicationContext(), "Sharing",Toast.LENGTH_SHORT).show();

        Bundle bundle = new Bundle();
        bundle.putString("share","string length"+ userInput.length());
        bundle.putString("user_button", "share");
        bundle.putString("rendertext_used", "rendertext: "+ renderText);
        bundle.putString("textsize", "textsize: "+ textSize);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        try {
            if (editedBitmap != null) {

                File dir = new File(Environment.getExternalStorageDirectory(), "/DCIM/sponge/");

                if (!dir.exists())
                    dir.mkdirs();

                File file = new File(dir, "sponge.png");

                if (file.exists())
                    file.delete();

                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } finally {
                    // close runs in finally, so the stream is released even when compress or flush
                    // throws; the exception still reaches the outer catch.
                    fOut.close();
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                startActivity(Intent.createChooser(share, "Share via"));

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sharing failed: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same permission gate as shareImageWrapper, but with REQUEST_TOKEN_BROWSE, so a
     * grant resumes browsing.
     */
    public void browseLoadImageWrapper (View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissionOnRun(REQUEST_TOKEN_BROWSE)) {
                browseLoadImage();
            }
        } else {
            browseLoadImage();
        }
    }

    public void browseLoadImage() {

        Bundle bundle = new Bundle();
        bundle.putString("user_button", "browse");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Intent pickImg = new Intent(Intent.ACTION_GET_CONTENT);
        pickImg.setType("image/*");
        startActivityForResult(pickImg,RESULT_LOAD_IMAGE);

    }

    public void nextImage(View view) {

        Bundle bundle = new Bundle();
        bundle.putString("user_button", "next");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Steps forward and wraps: from the last of the 16 names, index 15, it returns to 0. The
        // new drawable replaces globalBitmap, so a browsed image is dropped.
        arrayPosition++;
        if (arrayPosition > imageDrawableNames.length - 1) {
            arrayPosition = 0;
        }

        globalBitmap = getBitmapFromResources(imageDrawableNames[arrayPosition]);
        drawBitmapToView(globalBitmap);

    }

    public void prevImage(View view) {

        Bundle bundle = new Bundle();
        bundle.putString("user_button", "previous");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Steps back and wraps from 0 to the last index, 15.
        arrayPosition--;
        if (arrayPosition < 0) {
            arrayPosition = imageDrawableNames.length - 1;
        }
        globalBitmap = getBitmapFromResources(imageDrawableNames[arrayPosition]);
        drawBitmapToView(globalBitmap);
    }

    /**
     * Redraws while the user drags the seek bar; drawBitmapToView reads the progress itself to
     * size the text and outline.
     */
    private class TextSizeListener implements SeekBar.OnSeekBarChangeListener {

        public void onProgressChanged(SeekBar seekBar, int progress,

                                      boolean fromUser) {

            // Progress changes made in code are ignored, so only user drags redraw.
            if (!fromUser ) {
                return;
            }

            drawBitmapToView(globalBitmap);

            seekBar.setProgress(progress);

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {


        }

    }

    private void setUIresponse() {

        seekBar.setOnSeekBarChangeListener(new TextSizeListener());

        // Detects horizontal swipes on the image by comparing the x at finger down with the x at
        // finger up. A move of more than 175 pixels to the right shows the next image, more than
        // 175 to the left the previous one; smaller moves do nothing.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent touchEvent) {
                switch (touchEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = touchEvent.getX();

                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = touchEvent.getX();

                        if (x2 - x1 > 175) {
                            nextImage(null);

                            Bundle bundle = new Bundle();
                            bundle.putString("user_button", "swipe_right");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                        if (x1 - x2 > 175) {
                            prevImage(null);

                            Bundle bundle = new Bundle();
                            bundle.putString("user_button", "swipe_left");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }


                        break;
                    default:
                        break;
                }

                // Returning true consumes ACTION_DOWN, which the view needs in order to receive
                // the later ACTION_UP.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from browseLoadImage is handled; a cancelled pick leaves the
        // current image in place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            try {
                // The picked image becomes the new base at its full decoded size, without the
                // one-million-pixel scaling used for drawables. On IOException the previous base
                // and caption stay.
                globalBitmap =
                        MediaStore.Images.Media.getBitmap
                                (this.getContentResolver(), selectedImage);
                drawBitmapToView(globalBitmap.copy(Bitmap.Config.ARGB_8888,true));
            } catch (IOException e) {

            }
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests
     * write, read and internet permissions, tagged with functionToken, and returns false; the
     * answer arrives later in onRequestPermissionsResult. Both branches of the rationale check
     * make the same request.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkPermissionOnRun(int functionToken) {

        boolean permissionGiven = false;

        int writeExternalPermission = checkSelfPermission(WRITE_EXTERNAL_STORAGE);

        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)){
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE,INTERNET},functionToken);
            } else {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE,INTERNET},functionToken);
            }
        } else {
            permissionGiven = true;
        }

        return permissionGiven;
    }

    /**
     * grantResults runs parallel to permissions, one entry per permission requested. The first is
     * WRITE_EXTERNAL_STORAGE, the one checkPermissionOnRun checks: its answer runs the deferred
     * action once. A cancelled request has no results.
     */
    @Override
    public void onRequestPermissionsResult(int requestToken, String permissions[], int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        switch (requestToken) {
            case REQUEST_TOKEN_SHARE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    shareImage();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    Toast.makeText(getApplicationContext(),"User denied permission",Toast.LENGTH_SHORT).show();
                    // A denial shows the helper's permission alert in addition to the toast.
                    helperFunction.showPermissionAlert();

                }
                break;
            case REQUEST_TOKEN_BROWSE:

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    browseLoadImage();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    Toast.makeText(getApplicationContext(),"User denied permission",Toast.LENGTH_SHORT).show();
                    helperFunction.showPermissionAlert();

                }
        }
    }
}
