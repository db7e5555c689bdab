package com.cyvofen.im.util;

import com.cyvofen.im.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderUtil {

    private static DisplayImageOptions listOptions;

    /**
     * Options for the avatars in the message list: the default portrait while loading, for no
     * URL and on failure; cached in memory and on disk.
     */
    public static synchronized DisplayImageOptions getListOptions() {
        if (listOptions == null) {
            listOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.doctor_default_pic)
                    .showImageForEmptyUri(R.drawable.doctor_default_pic)
                    .showImageOnFail(R.drawable.doctor_default_pic)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return listOptions;
    }
}
