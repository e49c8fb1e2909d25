package com.mellelia.utapri.shininglive.resources;

/**
 * 想定しているパッケージ名とリソースクラス名
 * において、リソースを定義すべきクラス
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f050043;
    }

    public static final class drawable {
        public static final int notification_icon = 0x7f020096;
    }
}
