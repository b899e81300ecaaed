package com.galnetra.flutter_mgc_util.model;

/**
 * One audio track from the MediaStore, filled by NativeMusicUtil and written to Dart as JSON by
 * Gson (field names are the JSON keys).
 */
public class MusicInfo {
    private String name;
    private String author;
    /** Milliseconds. */
    private long duration;
    private String localPath;
    private long size;
    /** Seconds since the epoch, as MediaStore keeps them. */
    private long dateAdded;
    private long dateModified;

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }
}
