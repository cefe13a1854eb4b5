package org.apache.tika.ml.junkdetect;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.ml.chardetect.HtmlByteStripper;

/**
 * HTML-aware text cleanup: tags are stripped with
 * {@link HtmlByteStripper#stripTags} on the UTF-8 bytes, then character
 * references are expanded.
 */
public final class HtmlContentCleaner {

    private static final Pattern ENTITY = Pattern.compile(
            "&(?:#[xX]([0-9a-fA-F]+)|#([0-9]+)|([A-Za-z][A-Za-z0-9]*));");

    private HtmlContentCleaner() {
    }

    /**
     * Strips tags and expands character references.  If no tag was found or
     * nothing remains after stripping, the original text is used for entity
     * expansion.
     */
    public static String clean(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        final byte[] u = s.getBytes(StandardCharsets.UTF_8);
        final byte[] dst = new byte[u.length];
        final HtmlByteStripper.Result r = HtmlByteStripper.stripTags(u, 0, u.length, dst, 0);
        final String tagless = r.tagCount > 0 && r.length > 0
                ? new String(dst, 0, r.length, StandardCharsets.UTF_8) : s;
        return expandHtmlEntities(tagless);
    }

    /** Replaces each {@link #ENTITY} match: group 1 as a hexadecimal
     *  reference, group 2 as a decimal reference, group 3 as a named one. */
    static String expandHtmlEntities(String s) {
        final Matcher m = ENTITY.matcher(s);
        return m.replaceAll(mr -> {
            if (mr.group(1) != null) {
                return numericReference(mr.group(1), 16);
            }
            if (mr.group(2) != null) {
                return numericReference(mr.group(2), 10);
            }
            switch (mr.group(3)) {
                case "amp":  return "&";
                case "lt":   return "<";
                case "gt":   return ">";
                case "quot": return "\"";
                case "apos": return "'";
                case "nbsp": return " ";
                case "copy": return "©";
                default:     return Matcher.quoteReplacement(mr.group());
            }
        });
    }

    // Replacements for references into the C1 control range (U+0080..U+009F);
    // 0 means no replacement.
    private static final char[] C1_REMAP = {
        '\u20AC', 0, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', 0, '\u017D', 0,
        0, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', 0, '\u017E', '\u0178',
    };

    private static String numericReference(String digits, int radix) {
        // skip leading zeros so the length check counts significant digits
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        int cp = -1;
        if (digits.length() - start <= 7) {
            cp = Integer.parseInt(digits.substring(start), radix);
        }
        // invalid code points and surrogates vanish
        if (cp <= 0 || cp > Character.MAX_CODE_POINT
                || (cp >= 0xD800 && cp <= 0xDFFF)) {
            return "";
        }
        if (cp >= 0x80 && cp <= 0x9F && C1_REMAP[cp - 0x80] != 0) {
            return String.valueOf(C1_REMAP[cp - 0x80]);
        }
        return Matcher.quoteReplacement(new String(Character.toChars(cp)));
    }

}
