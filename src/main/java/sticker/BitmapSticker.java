/*
 * Draws a bitmap as a sticker. Its size is the bitmap's own size, and it is drawn through the
 * sticker's matrix, mirrored when flipped.
 */
package sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A sticker showing a bitmap. */
public class BitmapSticker extends StickerItem {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BitmapSticker(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keeps the matrix and the flip from carrying over into later drawing
        // on the shared canvas.
        canvas.save();
        canvas.concat(getMatrix());
        if (isFlipped()) {
            // The flip comes after the matrix, so it mirrors in the bitmap's own coordinates about
            // its centre. For example, a 100-pixel-wide bitmap flips about x = 50 and stays where
            // the matrix put it.
            canvas.scale(-1.0f, 1.0f, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        }
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }
}
