/*
 * Holds one song's title, album ID, singer and file path. ALPHA_COMPARATOR orders songs by title
 * using the default-locale Collator, so ordering follows locale rules rather than raw character
 * codes.
 */
package com.pribevex.ensilo;

import java.text.Collator;
import java.util.Comparator;

public class SongInfo {
    public interface AppFilter {
    }

    public String song = null;

    public String albumID = null;

    public String singer = null;

    public String filePath = null;

    public static final Comparator<SongInfo> ALPHA_COMPARATOR = new Comparator<SongInfo>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(SongInfo object1, SongInfo object2) {
            return sCollator.compare(object1.song, object2.song);
        }
    };
}
