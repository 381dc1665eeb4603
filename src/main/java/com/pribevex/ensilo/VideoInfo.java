/*
 * Holds one video's metadata in public string fields, and ALPHA_COMPARATOR sorts instances by
 * title with a collator for the default locale instead of raw character codes.
 */
package com.pribevex.ensilo;

import java.text.Collator;
import java.util.Comparator;

public class VideoInfo {
    
    final public static Comparator<VideoInfo> ALPHA_COMPARATOR = new Comparator<VideoInfo>() {
        // One collator, built when the comparator is created, serves every comparison.
        private final Collator sCollator = Collator.getInstance();
        
        @Override
        public int compare(VideoInfo object1, VideoInfo object2) {
            return sCollator.compare(object1.title, object2.title);
        }
    };
    
    public interface AppFilter {
    }
    
    public String strID = null;
    public String title = null;
    public String filepath = null;
    public String filename = null;
    public String duration = null;
}
