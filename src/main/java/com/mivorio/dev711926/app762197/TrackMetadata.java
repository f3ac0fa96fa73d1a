/*
 * Holds a track's six tags as final strings. They are set through the nested Builder, whose
 * setters each store one value and return the builder so that calls can be chained; build then
 * copies every value into a new instance. Any tag that is never set stays null, and EMPTY is built
 * once from an unused builder, so all its tags are null.
 */
package com.mivorio.dev711926.app762197;

/**
 * Tags of a track. A tag the file does not have is null.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Values are copied here, so changing the builder later does not change a built instance.
     */
    private TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared instance with no tags, used when nothing could be read. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * A builder can be used again: each build gives a new instance with whatever values are set at
     * that moment.
     */
    public static class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
