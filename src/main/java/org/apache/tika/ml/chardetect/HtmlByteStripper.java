package org.apache.tika.ml.chardetect;

/**
 * Strips HTML tags from a byte buffer.  A tag is {@code <} followed by an
 * ASCII letter, {@code /}, {@code !} or {@code ?}, and runs through the next
 * {@code >}; a comment {@code <!--} runs through the next {@code -->}; an
 * unclosed tag runs to the end.  Every other byte is copied unchanged.
 */
public final class HtmlByteStripper {

    private HtmlByteStripper() {
    }

    /** Outcome of {@link #stripTags}. */
    public static final class Result {
        /** Number of tags and comments left out. */
        public final int tagCount;
        /** Number of bytes written to the destination. */
        public final int length;

        Result(int tagCount, int length) {
            this.tagCount = tagCount;
            this.length = length;
        }
    }

    /**
     * Copies {@code src[srcOff .. srcOff+srcLen)} to {@code dst} from
     * {@code dstOff}, leaving out tags and comments.
     */
    public static Result stripTags(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff) {
        final int end = srcOff + srcLen;
        int tags = 0;
        int o = dstOff;
        int i = srcOff;
        while (i < end) {
            final byte b = src[i];
            final int next = i + 1 < end ? src[i + 1] : -1;
            if (b != '<' || !(next == '/' || next == '!' || next == '?'
                    || (next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z'))) {
                dst[o++] = b;
                i++;
                continue;
            }
            tags++;
            if (startsWith(src, i, end, "<!--")) {
                i = indexOf(src, i + 4, end, "-->");
                i = i < 0 ? end : i + 3;
            } else {
                i = indexOf(src, i + 1, end, ">");
                i = i < 0 ? end : i + 1;
            }
        }
        return new Result(tags, o - dstOff);
    }

    private static boolean startsWith(byte[] src, int at, int end, String s) {
        if (end - at < s.length()) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (src[at + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] src, int from, int end, String s) {
        for (int i = from; i < end; i++) {
            if (startsWith(src, i, end, s)) {
                return i;
            }
        }
        return -1;
    }
}
