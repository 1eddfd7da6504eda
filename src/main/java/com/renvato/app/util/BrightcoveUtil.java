/*
 * Picks a playback URL for a video: the rendition whose frame height is closest to the screen
 * width, among those encoded at 2000000 or less, falling back to the FLV URL when there are no
 * renditions or none qualify.
 */
package com.renvato.app.util;

import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;

import java.util.List;

public class BrightcoveUtil {

    public static String selectRendition(Video video) {
        List<Rendition> renditions = video.getRenditions();
        if (renditions != null) {
            Rendition bestRendition = null;
            int bestScreenFit = Integer.MAX_VALUE;
            int screenWidth = Device.getDevice().getScreenWidth();
            for (Rendition rendition : renditions) {
                int diff = Math.abs(rendition.getFrameHeight() - screenWidth);
                // Strict less-than keeps the first rendition on ties.
                if (diff < bestScreenFit && rendition.getEncodingRate() <= 2000000) {
                    bestScreenFit = diff;
                    bestRendition = rendition;
                }
            }
            return bestRendition == null ? video.getFlvUrl() : bestRendition.getUrl();
        } else {
            return video.getFlvUrl();
        }
    }

}
