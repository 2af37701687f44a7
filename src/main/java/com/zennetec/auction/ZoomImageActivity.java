/*
 * Shows one lot image, loaded by Picasso from the "imageurl" extra with a fallback drawable on
 * error, under a title with the lot number. A touch listener on the image's parent hands every
 * event to a scale detector and a scroll detector: pinching changes the shared scale, and dragging
 * changes the view's translation.
 */
package com.zennetec.auction;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zennetec.R;

/**
 * Shows a lot's large image (extra "imageurl") full size; pinching zooms it and dragging pans it.
 */
public class ZoomImageActivity extends AppCompatActivity {

    ImageView imageView;
    /**
     * Current zoom factor, carried from one onScale call to the next; it stays between 1 and 5.
     */
    float scale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Lot No. " + getIntent().getStringExtra("lotno"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView = (ImageView) findViewById(R.id.iv_zoom_image);
        Picasso.with(this).load(getIntent().getStringExtra("imageurl")).error(R.drawable.no_image).into(imageView);

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Multiplies by the pinch's step factor and clamps the result: at 4 with a
                        // factor of 1.5 the product 6 becomes 5, and at 1 with 0.8 it stays 1.
                        scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        return true;
                    }
                });
        final GestureDetector panDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the finger's movement since the last scroll event, measured in the
                // opposite direction, so subtracting them moves the image with the finger.
                imageView.setTranslationX(imageView.getTranslationX() - dx);
                imageView.setTranslationY(imageView.getTranslationY() - dy);
                return true;
            }
        });
        ((View) imageView.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                panDetector.onTouchEvent(event);
                // Returning true claims the gesture, so the later move and up events also reach
                // this listener.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
