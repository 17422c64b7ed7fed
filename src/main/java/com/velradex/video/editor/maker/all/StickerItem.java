/*
 * Icon, key and title of one pack, each read and written through plain accessors without checks;
 * every field stays null until its setter is called.
 */
package com.velradex.video.editor.maker.all;

import android.graphics.Bitmap;

/** One downloadable sticker pack offered in StickersActivity. */
public class StickerItem {
    private Bitmap icon;
    private String key;
    private String title;

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
