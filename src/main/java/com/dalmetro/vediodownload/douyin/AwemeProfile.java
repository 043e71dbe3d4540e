package com.dalmetro.vediodownload.douyin;

import java.util.List;

/**
 * One parsed work. A video work has one URL in downloadUrls and an empty imageMediaTypes; an image
 * or Live work lists every item's URL with its type at the same index, a Live item being its IMAGE
 * followed by its VIDEO. Texts are never null.
 */
public record AwemeProfile(String awemeId,
                           String desc,
                           String authorNickname,
                           String authorAvatarUrl,
                           String authorSecUserId,
                           String thumbnailUrl,
                           MediaType mediaType,
                           List<String> downloadUrls,
                           List<MediaType> imageMediaTypes) {

    /** The type item index is saved as: the video of a Live item is LIVE_VIDEO. */
    public MediaType mediaTypeAt(int index) {
        if (index >= imageMediaTypes.size()) return mediaType;
        MediaType type = imageMediaTypes.get(index);
        return type == MediaType.VIDEO ? MediaType.LIVE_VIDEO : type;
    }
}
