/*
 * Holds one parse result, which is either a video, when videoUrl is non-empty, or an image
 * gallery, when there is no video but images is non-empty.
 */
package com.velrero.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 一条解析结果：视频 或 图集。 */
public class Media {
    public String platform = "";
    public String title = "";
    public String author = "";
    public String cover = "";
    public String pageUrl = "";
    public String videoUrl = "";
    public String referer = "";
    public List<String> images = new ArrayList<String>();

    /**
     * Case-insensitive substring checks on the video URL; any one marker in it, such as ".m3u8",
     * marks it as an HLS stream.
     */
    public boolean isHls() {
        if (videoUrl == null) return false;
        String l = videoUrl.toLowerCase(Locale.US);
        return l.contains(".m3u8") || l.contains("webserverhls") || l.contains("hls_pull")
                || l.contains("application/vnd.apple");
    }

    public boolean isVideo() { return videoUrl != null && videoUrl.length() > 0; }
    /**
     * A result that has both a video URL and images counts as a video, not a gallery.
     */
    public boolean isGallery() { return !isVideo() && !images.isEmpty(); }
}
