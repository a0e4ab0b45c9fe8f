/*
 * A mutable pair: the constructor stores both values, and any caller may change either field
 * later.
 */
package com.MidaTra.Plugin;

/**
 * Width and height of an image, in pixels.
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width  = width;
        this.height = height;
    }
}
