package com.google.android.play.corecommon;

public final class R {

    // This class shouldn't be instantiated.
    private R() {}

    public static final class style {

        public static final int Theme_PlayCore_Transparent = 0x7f1402b5;
        // aapt resource value: 0x7f1402b5

        // This class shouldn't be instantiated.
        private style() {}

    }

}
