/*
 * Lets the user pick a color from two generated bitmaps and returns it as the "item_color" result.
 * A vertical hue strip sets the field hue, and each touch or drag on the strip rebuilds the square
 * saturation/value bitmap for that hue. A tap on the square reads the tapped pixel into newColor
 * and moves the earlier value to previousColor, and both are shown in swatches. The apply menu
 * action sends newColor back to the caller.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.freecloset.R;

public class ColorPickerActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Both bitmaps are read back pixel by pixel on touch, so the picked color is exactly the color
     * drawn.
     */
    Bitmap saturationBitmap;
    Bitmap hueBitmap;
    /**
     * Fixed bitmap sizes in pixels: a 200x200 square and a 40x200 strip. The views scale them, and
     * the touch handlers undo that scaling with the inverse image matrix.
     */
    Rect saturationRect = new Rect(0, 0, 200, 200);
    Rect hueRect = new Rect(0, 0, 40, 200);
    int previousColor = 0;
    int newColor = 0;
    /**
     * Hue in degrees used to draw the square. It stays at 1 until an initial color or a touch on
     * the strip sets it.
     */
    float hue = 1f;
    ImageView previousColorView;
    ImageView newColorView;
    ImageView saturationSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent startIntent = this.getIntent();
        int initialColor = startIntent.getIntExtra("initial-color", 0);
        // A value of 0 means no initial color, which leaves both swatches at 0 and hue at its
        // default. Any other value opens the square at the initial color's hue.
        if (initialColor != 0) {
            previousColor = initialColor;
            newColor = initialColor;
            float[] hsvColor = new float[3];
            Color.colorToHSV(initialColor, hsvColor);
            hue = hsvColor[0];
        }

        saturationSelector = (ImageView)findViewById(R.id.saturation_value_selector);
        saturationBitmap = buildSaturationBitmap(saturationRect);
        saturationSelector.setImageBitmap(saturationBitmap);

        saturationSelector.setOnTouchListener(new SaturationTouchListener());

        hueBitmap = buildHueBitmap(hueRect);
        ImageView hueSelector = (ImageView)findViewById(R.id.hue_selector);
        hueSelector.setImageBitmap(hueBitmap);
        hueSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts to both press and drag, so the square follows the finger along the strip.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    float[] pt = {event.getX(), event.getY()};
                    ImageView imageView = (ImageView)v;
                    // Inverting the ImageView's image matrix maps the touch from view coordinates
                    // to bitmap pixels. The clamping below then keeps the point inside the bitmap,
                    // so getPixel stays in range.
                    Matrix mInverse = new Matrix();
                    imageView.getImageMatrix().invert(mInverse);
                    mInverse.mapPoints(pt);

                    if (pt[0] < 0) {
                        pt[0] = 0;
                    } else if (pt[0] >= hueBitmap.getWidth()) {
                        pt[0] = hueBitmap.getWidth() - 1;
                    }
                    if (pt[1] < 0) {
                        pt[1] = 0;
                    } else if (pt[1] >= hueBitmap.getHeight()) {
                        pt[1] = hueBitmap.getHeight() - 1;
                    }

                    // The hue is read back from the strip's pixel at the touched point rather than
                    // computed from the position.
                    int hueColor = hueBitmap.getPixel((int)pt[0], (int)pt[1]);
                    float[] hueColorHSV = new float[3];
                    Color.colorToHSV(hueColor, hueColorHSV);
                    hue = hueColorHSV[0];

                    // A new square is built for the new hue and replaces the one that the
                    // saturation listener reads.
                    saturationBitmap = buildSaturationBitmap(saturationRect);
                    saturationSelector.setImageBitmap(saturationBitmap);

                    saturationSelector.invalidate();

                    return true;
                }
                return false;
            }
        });

        previousColorView = (ImageView)findViewById(R.id.previous_color);
        previousColorView.setBackgroundColor(previousColor);
        newColorView = (ImageView)findViewById(R.id.new_color);
        newColorView.setBackgroundColor(newColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_color_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_apply) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("item_color", newColor);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        return false;
    }

    /**
     * Draws one 1-pixel line per row in a fully saturated, full-value color. Hue starts at 360 on
     * the top row and falls by 360 divided by the row count. For the 200-row strip that is 1.8
     * degrees per row, so the bottom row has hue 1.8.
     */
    private Bitmap buildHueBitmap(Rect rect) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        int[] hueColors = new int[(int)(rect.height() + 0.5f)];
        float hueDegrees = 360;
        for (int i = 0; i < hueColors.length; i++) {
            hueColors[i] = Color.HSVToColor(new float[]{hueDegrees, 1f, 1f});
            hueDegrees -= 360f/hueColors.length;
        }

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(0F);
        for (int i = 0; i < hueColors.length; i++) {
            linePaint.setColor(hueColors[i]);
            canvas.drawLine(0, i, rect.width(), i, linePaint);
        }

        return bitmap;
    }

    /**
     * Multiplies a top-to-bottom white-to-black gradient by a left-to-right white-to-hue gradient.
     * The top-left pixel is white, the top-right is the pure hue, and the bottom row is black.
     * Moving right raises saturation and moving down lowers value.
     */
    public final Bitmap buildSaturationBitmap(Rect rect) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        int hsvColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Paint rectPaint = new Paint();
        Shader blackShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader colorShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, Color.WHITE, hsvColor, Shader.TileMode.CLAMP);
        ComposeShader compose = new ComposeShader(blackShader, colorShader, PorterDuff.Mode.MULTIPLY);
        rectPaint.setShader(compose);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), rectPaint);

        return bitmap;
    }

    /**
     * Only a press picks a color, unlike the hue strip, which also reacts to drags. Each pick
     * shifts the last picked color into previousColor, so that swatch shows the color chosen
     * before the latest tap.
     */
    public final class SaturationTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float[] pt = {event.getX(), event.getY()};
                ImageView imageView = (ImageView)v;
                Matrix mInverse = new Matrix();
                imageView.getImageMatrix().invert(mInverse);
                mInverse.mapPoints(pt);

                //impose the boundries of the rect
                if (pt[0] < 0) {
                    pt[0] = 0;
                } else if (pt[0] >= saturationBitmap.getWidth()) {
                    pt[0] = saturationBitmap.getWidth() - 1;
                }
                if (pt[1] < 0) {
                    pt[1] = 0;
                } else if (pt[1] >= saturationBitmap.getHeight()) {
                    pt[1] = saturationBitmap.getHeight() - 1;
                }

                previousColor = newColor;
                newColor = saturationBitmap.getPixel((int)pt[0], (int)pt[1]);

                previousColorView.setBackgroundColor(previousColor);
                newColorView.setBackgroundColor(newColor);

                return true;
            }
            return false;
        }
    }
}
