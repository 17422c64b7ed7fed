package sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * One sticker on a StickerViewString: its content of getWidth() by getHeight() pixels is placed in
 * the view by its matrix, and may be mirrored left to right.
 */
public abstract class StickerItem {

    private final Matrix matrix = new Matrix();
    private boolean flipped;

    public Matrix getMatrix() {
        return matrix;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the content in view coordinates (matrix and flip applied). */
    public abstract void draw(Canvas canvas);
}
