package io.doorbell.android;

public final class R {
    public static final class dimen {
        public static final int form_side_padding = 0x7f0a000b;
    }

    public static final class string {
        public static final int doorbell_cancel = 0x7f070057;
        public static final int doorbell_email_hint = 0x7f070058;
        public static final int doorbell_message_hint = 0x7f070059;
        public static final int doorbell_send = 0x7f07005a;
        public static final int doorbell_sending = 0x7f07005b;
        public static final int doorbell_title = 0x7f07005c;
        public static final int doorbell_version = 0x7f07005d;
    }
}
