/*
 * Lets the user crop an image file and then overwrites that file with the result. onCreate decodes
 * a downsampled, upright preview and hands it to the nested CropView, which keeps the crop
 * rectangle in view coordinates. On Save, saveCrop turns that rectangle into fractions of the
 * image and scales them to the full-size upright image. It then maps them back through the
 * inverted rotation to the file's stored pixels, and cuts and turns that region in one step.
 * rotation is set while the preview decodes and read again when saving, so decodePreview has to
 * run first.
 */
package com.velradex.video.editor.maker.all.Crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velradex.video.editor.maker.all.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image file given as "image-path" in place. The image is shown upright (EXIF rotation
 * applied) with a crop rectangle that is moved by dragging inside it and resized by its corners;
 * with "aspectX" and "aspectY" both above 0 the rectangle keeps that aspect. Save writes the crop
 * over the file, upright and in the file's own format (PNG stays PNG, anything else becomes JPEG),
 * and returns RESULT_OK; Cancel or Back returns RESULT_CANCELED.
 */
public class CropImage extends AppCompatActivity {

    /**
     * Read from the launching intent; the same file is both the source and the save target.
     */
    private String imagePath;
    /**
     * Clockwise rotation from the EXIF tag: 0, 90, 180 or 270. It is set by decodePreview and
     * reused by saveCrop.
     */
    private int rotation;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        // Set first, so that Back, Cancel and the early exit on an unreadable image all report a
        // cancel unless Save succeeds.
        setResult(RESULT_CANCELED);
        imagePath = getIntent().getStringExtra("image-path");
        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        // A missing path or an undecodable file closes the activity at once.
        Bitmap preview = imagePath == null ? null : decodePreview();
        if (preview == null) {
            Toast.makeText(this, "Can't open this image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Aspect is width / height: aspectX 16 and aspectY 9 give about 1.78. Either value at 0 or
        // below gives 0, a free crop.
        cropView = new CropView(this, preview, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0.0f);
        ((FrameLayout) findViewById(R.id.cropImageContainer)).addView(cropView);
        findViewById(R.id.cropCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.cropSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs in both cases; on failure the result stays the RESULT_CANCELED set
                // in onCreate.
                if (saveCrop()) {
                    setResult(RESULT_OK);
                } else {
                    Toast.makeText(CropImage.this, "Can't save the cropped image", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

    /** The image, upright and at most about the screen's larger side, for display. */
    private Bitmap decodePreview() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decodes only the dimensions, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        // A file BitmapFactory can't read yields no positive size.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still leaves the longer side at least
        // maxSide. Example: a 4000 px side on a 1920 px screen: 4000 / 2 = 2000 reaches 1920, so
        // the size becomes 2; 4000 / 4 = 1000 stops the loop, so the preview decodes at 2000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        // Must be set before rotationMatrix is used, here and later in saveCrop.
        rotation = readRotation();
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix(), true);
    }

    private int readRotation() {
        try {
            // Only the three plain rotation tags count; mirrored orientations, a missing tag and
            // read errors all give 0.
            switch (new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private Matrix rotationMatrix() {
        // A new matrix on each call, because saveCrop goes on to change the one it gets.
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        return matrix;
    }

    /**
     * Decodes the whole file, maps the crop (fractions of the upright image) back to the file's
     * own pixels, and cuts and turns it upright in one createBitmap.
     */
    private boolean saveCrop() {
        // options receives outMimeType, which is used later to keep the file's format.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A full-resolution decode, unlike the sampled preview, so the crop keeps the file's own
        // resolution.
        Bitmap source = BitmapFactory.decodeFile(imagePath, options);
        if (source == null) {
            return false;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // Upright image -> file pixels: undo the rotation that setRotate plus a shift into
        // positive coordinates gives.
        Matrix toUpright = rotationMatrix();
        RectF uprightBounds = new RectF(0, 0, width, height);
        // Rotating about the origin moves the bounds into negative space: at 90 degrees,
        // (0,0,4000,3000) becomes (-3000,0,0,4000), and the translate below shifts it to the
        // upright (0,0,3000,4000).
        toUpright.mapRect(uprightBounds);
        toUpright.postTranslate(-uprightBounds.left, -uprightBounds.top);
        Matrix toSource = new Matrix();
        // The inverse takes upright coordinates back to stored pixels.
        toUpright.invert(toSource);
        // Fractions don't depend on the preview's scale, so they carry over to the full-size
        // upright image.
        RectF fraction = cropView.getCropFraction();
        RectF crop = new RectF(fraction.left * uprightBounds.width(), fraction.top * uprightBounds.height(),
                fraction.right * uprightBounds.width(), fraction.bottom * uprightBounds.height());
        // For right-angle rotations, the bounds that mapRect returns are exactly the mapped
        // rectangle.
        toSource.mapRect(crop);
        // Rounding can step just past the bitmap; clamping keeps the region valid for
        // createBitmap.
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int right = Math.min(width, Math.round(crop.right));
        int bottom = Math.min(height, Math.round(crop.bottom));
        // An empty region after clamping counts as a failed save.
        if (right <= left || bottom <= top) {
            return false;
        }
        // Cutting in stored pixels and then applying the rotation leaves the saved crop upright.
        Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top, rotationMatrix(), true);
        // Only a PNG source stays PNG; every other type is written as JPEG at quality 95.
        boolean png = "image/png".equals(options.outMimeType);
        // The file is opened for writing only after the cropped bitmap exists in memory; from here
        // on the original content is replaced.
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            return cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the bitmap fitted in the view with the crop rectangle; outside it is dimmed. The
     * rectangle stays inside the image and at least 48 dp on each side.
     */
    private static class CropView extends View {

        private static final int NONE = -1;
        /**
         * Corner indices 0 to 3 share the dragging field with these states, so MOVE and NONE must
         * stay outside that range.
         */
        private static final int MOVE = 4;

        private final Bitmap bitmap;
        /** Width / height of the crop, 0 for free. */
        private final float aspect;
        /**
         * Where the bitmap is drawn in view coordinates; set in onSizeChanged.
         */
        private final RectF imageRect = new RectF();
        /**
         * The crop in view coordinates; every touch path keeps it inside imageRect.
         */
        private final RectF cropRect = new RectF();
        private final Paint dimPaint = new Paint();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Corner dots are drawn at half this radius, and touches within 1.5 times it grab a
         * corner.
         */
        private final float handleRadius;
        private final float minSize;
        /** Index of the corner being dragged (0 top left, 1 top right, 2 bottom right, 3 bottom left), MOVE or NONE. */
        private int dragging = NONE;
        /**
         * The previous touch point; a MOVE drag shifts the crop by the change from it.
         */
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            this.bitmap = bitmap;
            this.aspect = aspect;
            float density = getResources().getDisplayMetrics().density;
            handleRadius = 16.0f * density;
            minSize = 48.0f * density;
            dimPaint.setColor(0x99000000);
            borderPaint.setColor(0xFFFFFFFF);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2.0f * density);
            handlePaint.setColor(0xFFFFFFFF);
        }

        /** The crop as fractions (0..1) of the image's width and height. */
        RectF getCropFraction() {
            // Example: an image drawn from x 100 to 500 with the crop from 180 to 420 gives left
            // 0.2 and right 0.8.
            return new RectF((cropRect.left - imageRect.left) / imageRect.width(), (cropRect.top - imageRect.top) / imageRect.height(),
                    (cropRect.right - imageRect.left) / imageRect.width(), (cropRect.bottom - imageRect.top) / imageRect.height());
        }

        /** Fits the image and starts with the largest crop of the aspect that covers 80% of it. */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The smaller of the two scales fits the whole bitmap, centred, with empty bands on
            // the other axis.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float imageWidth = bitmap.getWidth() * scale;
            float imageHeight = bitmap.getHeight() * scale;
            imageRect.set((w - imageWidth) / 2, (h - imageHeight) / 2, (w + imageWidth) / 2, (h + imageHeight) / 2);
            float cropWidth = imageWidth * 0.8f;
            float cropHeight = imageHeight * 0.8f;
            if (aspect > 0) {
                // Example: an 800 x 480 fit gives a 640 x 384 crop at 80%. With aspect 1 the ratio
                // 1.67 is wider, so the width drops to 384, giving a square.
                if (cropWidth / cropHeight > aspect) {
                    cropWidth = cropHeight * aspect;
                } else {
                    cropHeight = cropWidth / aspect;
                }
            }
            // Every size change recentres the crop and resets its size.
            cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
                    imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A null source rectangle draws the whole bitmap scaled into imageRect.
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Four bands dim the image around the crop: full width above and below it, and crop
            // height to its left and right, so no area is dimmed twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
            canvas.drawRect(cropRect, borderPaint);
            float[] corners = corners();
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle(corners[2 * i], corners[2 * i + 1], handleRadius / 2, handlePaint);
            }
        }

        private float[] corners() {
            // Corners in the same order as the dragging indices, with x then y for each.
            return new float[]{cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                    cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch starts fresh, and a corner wins over MOVE when both match.
                    dragging = NONE;
                    float[] corners = corners();
                    for (int i = 0; i < 4; i++) {
                        // The first corner in index order that is within reach takes the drag.
                        if (Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) <= handleRadius * 1.5f) {
                            dragging = i;
                            break;
                        }
                    }
                    if (dragging == NONE && cropRect.contains(x, y)) {
                        dragging = MOVE;
                    }
                    lastX = x;
                    lastY = y;
                    // Returning false outside the crop and its handles means this view gets no
                    // more events of that gesture.
                    return dragging != NONE;
                case MotionEvent.ACTION_MOVE:
                    if (dragging == MOVE) {
                        // Clamps the step so no edge passes the image: dx lies between the
                        // negative room on the left and the room on the right.
                        float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                        float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                        cropRect.offset(dx, dy);
                    } else if (dragging != NONE) {
                        moveCorner(dragging, x, y);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Any later move without a new down event is ignored.
                    dragging = NONE;
                    return true;
            }
            return true;
        }

        /** Moves one corner to (x, y); the opposite corner stays where it is. */
        private void moveCorner(int corner, float x, float y) {
            // left and top tell which sides follow the finger; the opposite corner stays fixed.
            boolean left = corner == 0 || corner == 3;
            boolean top = corner == 0 || corner == 1;
            float fixedX = left ? cropRect.right : cropRect.left;
            float fixedY = top ? cropRect.bottom : cropRect.top;
            // Room from the fixed corner to the image edge on the dragged side.
            float maxWidth = left ? fixedX - imageRect.left : imageRect.right - fixedX;
            float maxHeight = top ? fixedY - imageRect.top : imageRect.bottom - fixedY;
            // The size is the finger's distance from the fixed corner, limited to the room up to
            // the image edge and raised to at least minSize.
            float width = Math.max(minSize, Math.min(maxWidth, Math.abs(x - fixedX)));
            float height = Math.max(minSize, Math.min(maxHeight, Math.abs(y - fixedY)));
            // A finger that crosses past the fixed corner doesn't flip the rectangle; that side
            // shrinks to minSize instead.
            if (left ? x > fixedX : x < fixedX) {
                width = minSize;
            }
            if (top ? y > fixedY : y < fixedY) {
                height = minSize;
            }
            if (aspect > 0) {
                // The side asking for the larger crop wins, the other follows; both stay within the image.
                if (width / aspect > height) {
                    height = width / aspect;
                } else {
                    width = height * aspect;
                }
                if (width > maxWidth) {
                    width = maxWidth;
                    height = width / aspect;
                }
                // Example: aspect 2, room 300 x 100 and width 300 give height 150; that is over
                // 100, so height becomes 100 and width 200.
                if (height > maxHeight) {
                    height = maxHeight;
                    width = height * aspect;
                }
            }
            // Capped again because minSize can exceed the room; the crop is then smaller than
            // minSize.
            width = Math.min(width, maxWidth);
            height = Math.min(height, maxHeight);
            // Each side is built outward from the fixed corner toward the dragged side.
            cropRect.set(left ? fixedX - width : fixedX, top ? fixedY - height : fixedY,
                    left ? fixedX : fixedX + width, top ? fixedY : fixedY + height);
        }
    }
}
