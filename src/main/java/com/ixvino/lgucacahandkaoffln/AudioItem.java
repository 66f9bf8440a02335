/*
 * An immutable value of four strings whose equals and hashCode both cover every field and accept
 * nulls, so two items with the same URL but different titles are unequal. This makes items usable
 * as hash keys and in list lookups.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * One audio track: the screens download and describe it, and a playlist holds a list of them.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return java.util.Objects.equals(url, other.url) && java.util.Objects.equals(title, other.title)
                && java.util.Objects.equals(description, other.description)
                && java.util.Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(url, title, description, type);
    }
}
