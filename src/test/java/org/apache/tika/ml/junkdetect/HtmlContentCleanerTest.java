/*
 * Pins HtmlContentCleaner.clean: tags and comments are dropped while surrounding text and line
 * breaks stay. Numeric references and a handful of named ones expand, unknown or malformed ones
 * are left as written, and null comes back as null.
 */
package org.apache.tika.ml.junkdetect;

import static org.apache.tika.ml.junkdetect.HtmlContentCleaner.clean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HtmlContentCleanerTest {

    @Test
    void stripsTagsAndExpandsReferences() {
        assertEquals("\nCaf\u00e9 & cr\u00e8me \u2014 \u00a9 Paris\n", clean(
                "<!DOCTYPE html>\n<html><head><!-- a <b>note</b> --></head>"
                + "<body><p class=\"x\">Caf&#xE9; &amp; cr&#232;me &#x2014; &copy; Paris</p>"
                + "</body></html>\n"));
    }

    @Test
    void tagRules() {
        // A < followed by a space is text; a processing instruction, a self-closing tag and an
        // unclosed tag running to the end are removed.
        assertEquals("a < b and c", clean("a < b <i>and</i> c"));
        assertEquals("x", clean("x<?php echo 1; ?><br/><a href='y'"));
        assertEquals("\u00fcber", clean("<b>\u00fcber</b>"));
        assertEquals("no tag &", clean("no tag &amp;"));
    }

    @Test
    void references() {
        assertEquals("AAA", clean("&#x41;&#X41;&#0065;"));
        assertEquals("<>\"' ", clean("&lt;&gt;&quot;&apos;&nbsp;"));
        assertEquals("&bogus; &eacute; & x", clean("&bogus; &eacute; & x"));
        // Numeric references 128 and 0x96 read as windows-1252 (€, –), while 129, which
        // windows-1252 leaves undefined, stays U+0081.
        assertEquals("\u20ac\u2013\u0081", clean("&#128;&#x96;&#129;"));
        // NUL, a lone surrogate and a code point past U+10FFFF expand to nothing.
        assertEquals("[][][]", clean("[&#0;][&#xD800;][&#x110000;]"));
        assertEquals("$5 \\", clean("&#36;5 &#92;"));
    }

    @Test
    void emptyInputComesBack() {
        assertNull(clean(null));
        assertEquals("", clean(""));
    }
}
