package com.galnetra.kotobuki.resources;

/**
 * リソースファイルを管理するクラス.
 */
public final class R {

    /**
     * drawableディレクトリ内を管理するクラス.
     */
    public static final class drawable {

        /**
         * 通知アイコンの ID.
         */
        public static final int notify_icon = 0x7f060099;
    }
}
