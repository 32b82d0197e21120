/*
 * Holds one wallpaper entry, either an image or a video, as public fields whose strings default to
 * empty. The nested type carries one category's id, name and item count.
 */
package com.garnevel.carglass.model;

/** 一张壁纸（图片或视频）。 */
public class MarketWall {
    public int id;
    public String title = "";
    /** "image" 或 "video"。 */
    public String type = "image";
    public String thumbUrl = "";
    /** 下载/播放地址。 */
    public String downloadUrl = "";
    public long size;
    public int downloads;
    public int catId;
    public long updatedAt;

    /** 视频 */
    public boolean isVideo() {
        // Putting the literal first means a null type returns false instead of throwing, and any
        // value other than exactly "video" is not a video.
        return "video".equals(type);
    }

    /** 壁纸分类（含 id/name/count）。 */
    public static class Cat {
        public int id;
        public String name = "";
        public int count;

        public Cat() {}

        public Cat(int id, String name, int count) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.count = count;
        }
    }
}
