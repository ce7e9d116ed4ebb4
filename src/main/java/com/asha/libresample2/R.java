package com.asha.libresample2;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f120109;

        private string() {}
    }
}
