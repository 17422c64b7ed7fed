/*
 * Holds the fields of one row and lets it be written to and rebuilt from a Parcel through CREATOR.
 * The Parcel constructor reads the six fields in exactly the order and types writeToParcel writes
 * them.
 */
package com.velradex.video.editor.maker.all.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved video (path is its content Uri as a string), or a section header row of the
 * creations list, which carries only a section title.
 */
public class Media implements Parcelable {
    private String path;
    private long id;
    private int duration;
    private long size;
    private String name;
    private String sectionTitle;

    public Media() {
    }

    /**
     * Reads in the same order and types as writeToParcel; changing one side alone shifts every
     * later field.
     */
    protected Media(Parcel in) {
        path = in.readString();
        id = in.readLong();
        duration = in.readInt();
        size = in.readLong();
        name = in.readString();
        sectionTitle = in.readString();
    }

    /**
     * Lets the framework rebuild single objects and arrays of Media from a Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Milliseconds, as MediaStore gives it. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Bytes. */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the contract with the Parcel constructor: path, id, duration, size, name,
        // sectionTitle.
        dest.writeString(path);
        dest.writeLong(id);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeString(sectionTitle);
    }
}
