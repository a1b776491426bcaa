package com.quameren.Util;

/**
 * The widget's GIF animation: mStart is the time its current run started, 0 when stopped.
 */
public class GifImageView {
    public static int mStart;
}
