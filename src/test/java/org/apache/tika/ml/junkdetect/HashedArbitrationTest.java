/*
 * Checks HashedArbitration.decide using HashedJunkModelTest's model, whose defer threshold each
 * test sets. Most cases compare SAMPLE decoded correctly as UTF-8 against its windows-1252
 * mojibake. They vary the structural and declared anchors to show when the champion is kept and
 * when the decision defers.
 */
package org.apache.tika.ml.junkdetect;

import static org.apache.tika.ml.junkdetect.HashedJunkModelTest.SAMPLE;
import static org.apache.tika.ml.junkdetect.HashedJunkModelTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HashedArbitrationTest {

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final Charset ASCII = StandardCharsets.US_ASCII;

    /** SAMPLE's UTF-8 bytes decoded as UTF-8 and as windows-1252 (mojibake). */
    private static Map<Charset, String> decodes(String text) {
        final byte[] bytes = text.getBytes(UTF8);
        final Map<Charset, String> texts = new LinkedHashMap<>();
        // windows-1252 goes in first, so UTF-8 must win on score and not by ties keeping the first
        // charset; each two-byte letter such as é reads here as Ã©.
        texts.put(CP1252, new String(bytes, CP1252));
        texts.put(UTF8, new String(bytes, UTF8));
        return texts;
    }

    private static HashedArbitration.Decision decide(float threshold, Map<Charset, String> texts,
                                                     Charset structural, Charset declared) {
        return HashedArbitration.decide(model(threshold),
                new JunkFilterEncodingDetector.Candidates(texts, structural, declared));
    }

    @Test
    void cleanDecodeBeatsJunk() {
        // Threshold 0.5 lies below the champion's logit, so the declared windows-1252 is reported
        // as anchor but pick still returns the champion.
        final HashedArbitration.Decision d = decide(0.5f, decodes(SAMPLE), null, CP1252);
        assertEquals(UTF8, d.getChampion());
        assertTrue(d.getLogit() > 0.5);
        assertTrue(d.getDifference() > 0);
        assertEquals(CP1252, d.getAnchor());
        assertEquals(UTF8, d.pick());
        assertFalse(d.defers(0.5));
    }

    @Test
    void identicalRunnerUpIsNotCompared() {
        final Map<Charset, String> texts = new LinkedHashMap<>();
        texts.put(ASCII, "plain text");
        texts.put(UTF8, "plain text");
        // Equal texts leave nothing to compare: the logit is NaN, the difference is 0, and no
        // threshold defers, so the structural windows-1252 is ignored.
        final HashedArbitration.Decision d = decide(0.5f, texts, CP1252, null);
        assertEquals(ASCII, d.getChampion(), "ties keep the first charset");
        assertTrue(Double.isNaN(d.getLogit()));
        assertEquals(0, d.getDifference());
        assertFalse(d.defers(Double.MAX_VALUE));
        assertEquals(ASCII, d.pick());
    }

    @Test
    void lowLogitDefersToStructuralThenDeclared() {
        // Threshold 2 lies above the logit, so pick falls back to the structural ASCII, while
        // pick(0) shows the champion is still UTF-8. Without a structural anchor the declared one
        // wins; without either, the champion does.
        final HashedArbitration.Decision structural = decide(2f, decodes(SAMPLE), ASCII, CP1252);
        assertEquals(ASCII, structural.pick());
        assertTrue(structural.defers(2));
        assertEquals(UTF8, structural.pick(0));

        assertEquals(CP1252, decide(2f, decodes(SAMPLE), null, CP1252).pick());
        assertEquals(UTF8, decide(2f, decodes(SAMPLE), null, null).pick());
    }

    @Test
    void declaredWithMoreReplacementCharactersIsDropped() {
        final Map<Charset, String> texts = decodes(SAMPLE);
        // Decoding UTF-8 bytes as US-ASCII turns each non-ASCII byte into U+FFFD. The declared
        // ASCII therefore has more replacement characters than the champion, and it is dropped as
        // anchor.
        texts.put(ASCII, new String(SAMPLE.getBytes(UTF8), ASCII));
        final HashedArbitration.Decision d = decide(2f, texts, null, ASCII);
        assertEquals(UTF8, d.getChampion());
        assertNull(d.getAnchor());
        assertEquals(UTF8, d.pick());
    }

    @Test
    void noCandidatesThrows() {
        assertThrows(IllegalArgumentException.class, () -> decide(0.5f, Map.of(), null, null));
    }
}
