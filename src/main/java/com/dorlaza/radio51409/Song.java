/*
 * Plain holder for one history track; the constructor takes imageUrl before bigImageUrl, unlike
 * the field order.
 */
package com.dorlaza.radio51409;

public class Song {
    String title;
    String artist;
    String bigImageUrl;
    String time;
    String imageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
