/*
 * Rewrites image URLs under VALID_START into resize or crop requests by editing path segments
 * after the prefix. Segment 1 holds a function code, segment 2 a mode, and the segments at
 * WIDTH_GROUP and HEIGHT_GROUP hold sizes. Each builder splits off the prefix, checks that enough
 * segments exist, edits them and joins them back behind the prefix. A URL not under the prefix, or
 * with too few segments, is returned unchanged, and segment 0 and any segments after the sizes are
 * kept as they are.
 */
package com.renvato.app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageUtil {
    public static final String VALID_START = "http://images.example/";

    // Image resizing parameters, index of groups
    private static final int WIDTH_GROUP = 3;

    /**
     * The size checks below use the larger of the two group indexes, so a path needs at least five
     * segments.
     */
    private static final int HEIGHT_GROUP = 4;

    // Image resizing parameters, function and mode.
    private static final String SCALE_IMAGE_FUNCTION = "0001";
    
    private static final String SCALE_IMAGE_BY_MAXIMUM_FIT = "0";
    
    private static final String SCALE_IMAGE_BY_WIDTH = "1";
    
    private static final String SCALE_IMAGE_BY_HEIGHT = "2";
    
    private static final String CROP_IMAGE_FUNCTION = "0010";
    
    private static final String CROP_IMAGE_BY_MAXIMUM_FIT = "1";
    
    private static final String CROP_IMAGE_BY_CENTERED_BOX = "2";
    
    private static final String CROP_IMAGE_BY_VIEWPORT = "3";
    
    private static final String CROP_IMAGE_BY_RECTANGLE = "4";
    
    private static final String SCALE_AND_CROP_IMAGE_FUNCTION = "0012";
    
    private static final String SCALE_AND_CROP_IMAGE_BY_WIDTH = "0";
    
    public static final int CROP_GRAVITY_RIGHT = 1;
    
    public static final int CROP_GRAVITY_LEFT = 2;

    /*
     * Path segments after the prefix: index 1 is the function, index 2 the mode,
     * then the width and height groups.
     */
    
    public static boolean isResizable(String imgSrc) {
        // Null is not resizable, so every builder returns null for null input.
        return imgSrc != null && imgSrc.startsWith(VALID_START);
    }

    public static String getImageUrlByWidth(String imgSrc, int width) {
        // A height bound of 9999 leaves the width as the limit that decides the fit.
        return getImageUrlByMaxFit(imgSrc, width, 9999);
    }

    public static String getImageUrlByMaxFit(String imgSrc, int maxWidth, int maxHeight) {
        if (isResizable(imgSrc)) {
            // A URL holding the prefix once, followed by a path, splits into an empty first part
            // and the path, which gives the required length of 2.
            String[] urlParts = imgSrc.split(VALID_START);
            if (urlParts.length == 2) {
                urlParts = urlParts[1].split("/");
                if (urlParts.length > Math.max(HEIGHT_GROUP, WIDTH_GROUP)) {
                    // Example: path "abc/0010/1/800/600/pic.jpg" with maxFit 300×200 becomes
                    // "abc/0001/0/300/200/pic.jpg".
                    urlParts[1] = SCALE_IMAGE_FUNCTION;
                    urlParts[2] = SCALE_IMAGE_BY_MAXIMUM_FIT;
                    urlParts[WIDTH_GROUP] = Integer.toString(maxWidth);
                    urlParts[HEIGHT_GROUP] = Integer.toString(maxHeight);
                    return VALID_START + TextUtils.join("/", urlParts);
                }
            }
        }
        return imgSrc;
    }

    public static String getImageUrlByHeight(String imgSrc, int height) {
        if (isResizable(imgSrc)) {
            String[] urlParts = imgSrc.split(VALID_START);
            if (urlParts.length == 2) {
                urlParts = urlParts[1].split("/");
                if (urlParts.length > Math.max(HEIGHT_GROUP, WIDTH_GROUP)) {
                    // Copied into an ArrayList because the list from Arrays.asList is fixed-size
                    // and the next steps remove an element.
                    List<String> modifiableUrlParts = new ArrayList<String>(Arrays.asList(urlParts));
                    modifiableUrlParts.set(1, SCALE_IMAGE_FUNCTION);
                    modifiableUrlParts.set(2, SCALE_IMAGE_BY_HEIGHT);
                    // The height moves into the width slot and the old height slot is removed, so
                    // "abc/0010/1/800/600/pic.jpg" at height 150 becomes "abc/0001/2/150/pic.jpg".
                    modifiableUrlParts.set(WIDTH_GROUP, Integer.toString(height));
                    modifiableUrlParts.remove(HEIGHT_GROUP);
                    return VALID_START + TextUtils.join("/", modifiableUrlParts.toArray());
                }
            }
        }
        return imgSrc;
    }
    
    public static String getImageUrlCroppedBySize(String imgSrc, int width, int height) {
        if (isResizable(imgSrc)) {
            String[] urlParts = imgSrc.split(VALID_START);
            if (urlParts.length == 2) {
                urlParts = urlParts[1].split("/");
                if (urlParts.length > Math.max(HEIGHT_GROUP, WIDTH_GROUP)) {
                    urlParts[1] = CROP_IMAGE_FUNCTION;
                    // Same segment layout as the max-fit scale, but with the crop function and its
                    // max-fit mode.
                    urlParts[2] = CROP_IMAGE_BY_MAXIMUM_FIT;
                    urlParts[WIDTH_GROUP] = Integer.toString(width);
                    urlParts[HEIGHT_GROUP] = Integer.toString(height);
                    return VALID_START + TextUtils.join("/", urlParts);
                }
            }
        }
        return imgSrc;
    }
    
    public static String getImageUrlCroppedAndScaledByWidth(String imgSrc, int width, int height) {
        if (isResizable(imgSrc)) {
            String[] urlParts = imgSrc.split(VALID_START);
            if (urlParts.length == 2) {
                urlParts = urlParts[1].split("/");
                if (urlParts.length > Math.max(HEIGHT_GROUP, WIDTH_GROUP)) {
                    float ratio = width / (float) height;
                    // The existing height segment must parse as an integer, otherwise
                    // NumberFormatException propagates to the caller.
                    int cropHeight = Integer.valueOf(urlParts[HEIGHT_GROUP]) - 48;
                    int offset = 0;
                    
                    List<String> modifiableUrlParts = new ArrayList<String>(Arrays.asList(urlParts));
                    modifiableUrlParts.set(1, SCALE_AND_CROP_IMAGE_FUNCTION);
                    modifiableUrlParts.set(2, SCALE_AND_CROP_IMAGE_BY_WIDTH);
                    modifiableUrlParts.set(WIDTH_GROUP, Integer.toString(offset));
                    modifiableUrlParts.set(HEIGHT_GROUP, Integer.toString(offset));
                    // Example: "abc/0001/0/800/600/pic.jpg" with width 400 and height 200 gives
                    // ratio 2 and crop height 552, yielding "abc/0012/0/0/0/552/1104/400/pic.jpg",
                    // with the file name pushed after the three inserted segments.
                    modifiableUrlParts.add(HEIGHT_GROUP + 1, Integer.toString(cropHeight));
                    modifiableUrlParts.add(HEIGHT_GROUP + 2, Integer.toString(Math.round(cropHeight * ratio)));
                    modifiableUrlParts.add(HEIGHT_GROUP + 3, Integer.toString(width));
                    return VALID_START + TextUtils.join("/", modifiableUrlParts.toArray());
                }
            }
        }
        return imgSrc;
    }
}
