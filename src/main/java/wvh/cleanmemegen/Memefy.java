/*
 * Shows a caption, passed in from the previous activity, over pictures taken from a DCIM/sponge
 * folder on external storage or picked from the gallery, and shares the result as a PNG. onCreate
 * reads the caption, fills the path array, binds the three caption-style buttons and draws the
 * first picture. Next, previous and gallery results all pass a decoded bitmap to drawBitmapToView,
 * which keeps it as baseBitmap and paints the caption on a copy that becomes globalBitmap. On API
 * 23 and later, loading, sharing and browsing first go through checkPermissionOnRun; if access is
 * missing, onRequestPermissionsResult runs the action later, chosen by its request token.
 */
package wvh.cleanmemegen;

import android.Manifest;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Memefy extends AppCompatActivity {
    Canvas canvas;
    /**
     * Collects absolute paths across calls to loadImageArray; imagePathArray is rebuilt from it
     * after each load.
     */
    ArrayList<String> imagePathList;
    String[] imagePathArray;
    public Bitmap globalBitmap;
    // The picture last drawn, without its caption; the caption buttons redraw on a copy of it.
    Bitmap baseBitmap;
    /**
     * The caption exactly as received; every redraw derives userInput from it again, so switching
     * styles never compounds on an already transformed caption.
     */
    String originalUserInput;
    String userInput;
    float textSize;
    Button buttonStupify, buttonAllcaps, buttonOriginal;
    /**
     * Index into imagePathArray of the picture shown; only nextImage and prevImage move it, and
     * they wrap around at both ends.
     */
    int arrayPosition = 0;
    /**
     * These tokens go to requestPermissions as request codes and come back in
     * onRequestPermissionsResult, which uses them to decide which action to resume.
     */
    public static final int REQUEST_TOKEN_LOADIMAGE = 10;
    public static final int REQUEST_TOKEN_SHARE = 20;
    public static final int REQUEST_TOKEN_BROWSE = 30;
    /**
     * Built during construction with this activity; supplies the caption transform and the
     * permission alert.
     */
    HelperFunction helperFunction = new HelperFunction(this);
    int renderText = 1; // 1 = stupid capitalization; 0 = original input; 2 = all caps
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spongify_overlay);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        //Get some information passed from the previous activity
        originalUserInput = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_ORIGINAL);
        // Matches the default renderText of 1, so the caption is already in that style before
        // anything is drawn.
        userInput = helperFunction.getStupified(originalUserInput);

        //Pull out some dimensions from the resources
        textSize = getResources().getDimension(R.dimen.text_size);

        // Must exist before loadImageArray, which appends to it.
        imagePathList = new ArrayList<>();

        // this is where we get all the images to cycle through.
        loadImageArray();

        // rendertext is set to 1 at the beginning, so we don't need to change the text
        toggleFunction(null);
        getSupportActionBar().setTitle("Memefied");
        buttonStupify.setTextColor(Color.BLUE);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/material_icon_reg.ttf");

        Button buttonNext = findViewById(R.id.memefy_next);
        buttonNext.setTypeface(type);

        Button buttonBrowse = findViewById(R.id.memefy_browse);
        buttonBrowse.setTypeface(type);

        Button buttonShare = findViewById(R.id.memefy_share);
        buttonShare.setTypeface(type);

        Button buttonPrevious = findViewById(R.id.memefy_previous);
        buttonPrevious.setTypeface(type);

        // draw the opening item in the array to the view; until storage access is granted, or
        // with no image in the folder, the array is empty
        if (imagePathArray.length > 0) {
            globalBitmap = getBitmapFromFile(imagePathArray[0]);
            drawBitmapToView(globalBitmap);
        }

    }

    /**
     * On API 23 and later, the folder is read only if write access is already held; otherwise the
     * request goes out, the list stays as it was, and the permission callback calls this method
     * again.
     */
    public void loadImageArray() {
        File[] listOfFiles = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissionOnRun(REQUEST_TOKEN_LOADIMAGE)) {
                listOfFiles = loadImagesFromFile();
            }
        } else {
            listOfFiles = loadImagesFromFile();
        }

        if (listOfFiles != null) {
            for (File f : listOfFiles) {
                // shareImage writes its output as sponge.png into this same folder, so that file
                // is skipped to keep the last shared image out of the list.
                if (!f.getName().equals("sponge.png"))
                    imagePathList.add(f.getAbsolutePath());
            }
        }

        imagePathArray = new String[imagePathList.size()];
        imagePathArray = imagePathList.toArray(imagePathArray);

    }

    /**
     * Creates the folder when it is absent; listFiles can return null, which loadImageArray treats
     * as no images. Files are not filtered by type, so one that does not decode ends in the
     * "Cannot open image" toast.
     */
    public File[] loadImagesFromFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "/DCIM/sponge/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.listFiles();
    }

    // set the next image
    public void nextImage(View view) {
        Bundle params = new Bundle();
        params.putString("user_button", "next");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        if (imagePathArray.length == 0)
            return;
        // Wraps forward: with 3 images at index 2, the index becomes 3, which is past 2, so it
        // goes back to 0.
        arrayPosition++;
        if (arrayPosition > (imagePathArray.length - 1))
            arrayPosition = 0;
        globalBitmap = getBitmapFromFile(imagePathArray[arrayPosition]);
        drawBitmapToView(globalBitmap);
    }

    // set the previous image
    public void prevImage(View view) {
        Bundle params = new Bundle();
        params.putString("user_button", "previous");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        if (imagePathArray.length == 0)
            return;
        // Wraps backward: from index 0 it drops to -1 and is set to the last index.
        arrayPosition--;
        if (arrayPosition < 0)
            arrayPosition = imagePathArray.length - 1;
        globalBitmap = getBitmapFromFile(imagePathArray[arrayPosition]);
        drawBitmapToView(globalBitmap);
    }

    /**
     * Decodes a file to a mutable ARGB_8888 bitmap of roughly one million pixels at most; any
     * exception leaves the result null, which drawBitmapToView reports.
     */
    private Bitmap getBitmapFromFile(String imagePath) {

        Bitmap out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions, without allocating pixels, so the scale can be chosen
            // before the full decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);
            int scale = 1;
            // Finds the smallest integer scale at which the area divided by scale squared is no
            // more than 1,000,000. For 4000x3000 (12,000,000 pixels), scale 3 still gives about
            // 1,333,333 and scale 4 gives 750,000, so the loop stops at 4.
            while ((bounds.outWidth * bounds.outHeight) * (1 / Math.pow(scale, 2)) > 1000000) {
                scale++;
            }

            Bitmap bitmap = null;
            if (scale > 1) {
                // Steps back one, so the sampled decode stays above the target and is then shrunk
                // to it; in the example above, 4 becomes 3.
                scale--;
                // scale to max possible inSampleSize that still yields an image larger than target
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(imagePath, opts);
                // resize to desired dimensions
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();

                // Solves width * height = 1,000,000 while keeping the aspect ratio. For a 4:3
                // bitmap, y = sqrt(1,000,000 / 1.333) ≈ 866 and x ≈ 866 * 1.333 ≈ 1154, giving
                // about one million pixels.
                double y = Math.sqrt(1000000 / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
                // The sampled bitmap is no longer needed once the scaled copy exists, so its pixel
                // memory is released.
                bitmap.recycle();
                bitmap = scaledBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
            // The copy is mutable, which the Canvas in drawBitmapToView requires.
            out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Draws the caption onto a copy of the given bitmap, which is kept clean as baseBitmap so that
     * earlier captions do not stack up. The result becomes globalBitmap, which is what gets shared.
     * A file that could not be decoded (null) is reported and leaves the view as it was.
     */
    public void drawBitmapToView(Bitmap drawBitmap) {
        if (drawBitmap == null) {
            Toast.makeText(getApplicationContext(), "Cannot open image", Toast.LENGTH_SHORT).show();
            return;
        }
        baseBitmap = drawBitmap;
        drawBitmap = drawBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Chooses the caption text for this draw from renderText: 1 uses helperFunction's
        // transform, 0 the input as typed, and any other value upper case.
        if (renderText == 1)
            userInput = helperFunction.getStupified(originalUserInput);
        else if (renderText == 0)
            userInput = originalUserInput;
        else {
            userInput = originalUserInput.toUpperCase();
        }

        canvas = new Canvas(drawBitmap);
        Paint paint = new Paint();
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        paint.setTypeface(type);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);


        // Outline paint in black stroke style; each line is drawn with it first and then filled
        // with the white paint, so the white letters sit on top of a black edge.
        Paint border = new Paint();
        border.setTypeface(type);
        border.setStrokeJoin(Paint.Join.ROUND);
        border.setStrokeMiter(10);
        border.setStrokeWidth(10);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(8);
        border.setTextSize(textSize);
        border.setColor(Color.BLACK);
        border.setTextAlign(Paint.Align.CENTER);

        // Splitting on single spaces turns consecutive spaces into empty words, each of which
        // still adds a space.
        String[] userInputArray = userInput.split(" ");

        int currentLine = 1;
        StringBuilder thisLine = new StringBuilder();

        for (String word : userInputArray) {
            if (border.measureText(thisLine.toString()) + border.measureText(word) < canvas.getWidth()) {
                thisLine.append(word);
                thisLine.append(" ");
            } else {
                writeLine(thisLine.toString(), currentLine, paint, border);
                currentLine++;
                thisLine = new StringBuilder();
                thisLine.append(word);
                thisLine.append(" ");
            }
        }

        // The loop writes a line only on overflow, so the final partial line is written here.
        writeLine(thisLine.toString(), currentLine, paint, border);

        globalBitmap = drawBitmap;
        ImageView imageView = findViewById(R.id.imageView2);
        imageView.setImageBitmap(drawBitmap);
    }

    /**
     * Draws centred on the canvas set by the latest drawBitmapToView, so it only works when called
     * from there.
     */
    private void writeLine(String thisLine, int thisLineNumber, Paint paint, Paint border) {
        float xPos = (canvas.getWidth() / 2);

        canvas.drawText(thisLine, xPos, thisLineNumber * textSize, border);
        canvas.drawText(thisLine, xPos, thisLineNumber * textSize, paint);
    }

    /**
     * Like the other wrappers, on API 23 and later it shares right away only if access is held;
     * otherwise the token makes the permission callback share once access is granted.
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
     * Saves globalBitmap, the captioned image, as DCIM/sponge/sponge.png and offers it through a
     * share chooser as a file URI; when globalBitmap is null, only the toast and the event are
     * produced.
     */
    public void shareImage() {

        Toast.makeText(getApplicationContext(), "Sharing", Toast.LENGTH_SHORT).show();

        Bundle params = new Bundle();
        // Keeps the event value to at most 99 characters: a 150-character caption is logged as its
        // first 99.
        params.putString("share", userInput.substring(0, Math.min(userInput.length(), 99)));  // limit to 99 chars
        params.putString("user_button", "share");
        params.putString("rendertext_used", "" + renderText);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        try {
            if (globalBitmap != null) {
                File dir = new File(Environment.getExternalStorageDirectory(), "/DCIM/sponge/");
                if (!dir.exists())
                    dir.mkdirs();
                File file = new File(dir, "sponge.png");
                // Any earlier output is removed first, so only the latest shared image is kept
                // under this name.
                if (file.exists())
                    file.delete();
                FileOutputStream out = new FileOutputStream(file);
                // The finally block closes the stream even if compress or flush throws; the outer
                // catch then reports the error in a toast.
                try {
                    globalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sharing failed: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds click handlers that set renderText, mark the chosen button in blue and the others in
     * black, and redraw; the view argument is unused, so onCreate passes null.
     */
    public void toggleFunction(View view) {
        buttonOriginal = findViewById(R.id.memefy_original);
        buttonStupify = findViewById(R.id.memefy_stupify);
        buttonAllcaps = findViewById(R.id.memefy_allcaps);

        buttonOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderText = 0;
                buttonOriginal.setTextColor(Color.BLUE);
                buttonStupify.setTextColor(Color.BLACK);
                buttonAllcaps.setTextColor(Color.BLACK);
                // Redraw from the clean picture instead of reusing globalBitmap, so the old
                // caption is not left under the new one and a picked image stays.
                if (baseBitmap != null)
                    drawBitmapToView(baseBitmap);
            }
        });
        buttonStupify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderText = 1;
                buttonOriginal.setTextColor(Color.BLACK);
                buttonStupify.setTextColor(Color.BLUE);
                buttonAllcaps.setTextColor(Color.BLACK);
                if (baseBitmap != null)
                    drawBitmapToView(baseBitmap);
            }
        });
        buttonAllcaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderText = 2;
                buttonOriginal.setTextColor(Color.BLACK);
                buttonStupify.setTextColor(Color.BLACK);
                buttonAllcaps.setTextColor(Color.BLUE);
                if (baseBitmap != null)
                    drawBitmapToView(baseBitmap);
            }
        });
    }

    // MEMEGEN: FUNCTION TO LOAD NEW IMAGE
    // Load an image from anywhere on the device into the main imageview
    public static final int RESULT_LOAD_IMAGE = 150;

    /**
     * The picker result comes back in onActivityResult under RESULT_LOAD_IMAGE.
     */
    public void browseLoadImageWrapper(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissionOnRun(REQUEST_TOKEN_BROWSE)) {
                browseLoadImage();
            }
        } else {
            browseLoadImage();
        }
    }

    public void browseLoadImage() {
        Bundle params = new Bundle();
        params.putString("user_button", "browse");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        startActivityForResult(gallery, RESULT_LOAD_IMAGE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code is handled; a cancelled picker leaves the
        // current image.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            Bitmap selectedImage = null;
            try {
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // drawBitmapToView keeps this copy as baseBitmap, so style changes redraw the
                // picked image rather than the folder image at arrayPosition.
                globalBitmap = selectedImage.copy(Bitmap.Config.ARGB_8888, true);
                drawBitmapToView(globalBitmap);
            } catch (IOException ex) {
                Toast.makeText(getApplicationContext(), "IO error: " + ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /*  FOR REQUESTING PERMISSIONS
    */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkPermissionOnRun(int functionToken) {
        // Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks for
        // write and read access under the given token and returns false, leaving the caller's
        // action to onRequestPermissionsResult.
        boolean result = false;
        int writeExternalPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request, so whether a rationale should be shown does not
            // change the outcome.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, functionToken);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, functionToken);
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] grantPermissions, int[] grantResults) {

        // reqCode is the token passed to checkPermissionOnRun. It picks which deferred action to
        // run once access is granted. grantResults[0] answers WRITE_EXTERNAL_STORAGE, the
        // permission that checkPermissionOnRun checks, so a load, share or browse runs once. A
        // cancelled request has no results.
        if (grantResults.length == 0) {
            return;
        }
        switch (reqCode) {
            case REQUEST_TOKEN_LOADIMAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadImageArray();
                    // arrayPosition is still 0 here in the usual case: while the array was empty,
                    // nextImage and prevImage returned before moving it.
                    if (imagePathArray.length > 0) {
                        globalBitmap = getBitmapFromFile(imagePathArray[arrayPosition]);
                        drawBitmapToView(globalBitmap);
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "User denied permission", Toast.LENGTH_SHORT).show();
                    helperFunction.showPermissionAlert();
                }
                break;
            case REQUEST_TOKEN_SHARE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "User denied permission", Toast.LENGTH_SHORT).show();
                    helperFunction.showPermissionAlert();
                }
                break;
            case REQUEST_TOKEN_BROWSE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    browseLoadImage();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "User denied permission", Toast.LENGTH_SHORT).show();
                    helperFunction.showPermissionAlert();
                }
                break;
            default:
                break;
        }
    }

}
