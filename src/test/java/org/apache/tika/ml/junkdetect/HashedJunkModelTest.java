/*
 * Exercises HashedJunkModel: create and its argument checks, a gzip write and load round trip, and
 * rejection of corrupted model streams. It also covers text normalization, feature buckets,
 * per-text scores and pairwise comparison. The model helper, also used by HashedArbitrationTest,
 * weighs each bucket SAMPLE fires +1 and every other bucket -1, and trains only LATIN, so SAMPLE
 * reads as clean and JUNK as junk.
 */
package org.apache.tika.ml.junkdetect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashedJunkModelTest {

    static final String SAMPLE = "Le café où nous déjeunions était près de la gare. Chaque matin, "
            + "le garçon apportait une crème brûlée, des croissants dorés et un thé très chaud. "
            + "Les élèves étudiaient à côté, pendant que la pluie tombait doucement sur les "
            + "fenêtres de l'hôtel.";
    /**
     * Ten repeats of 24 characters, 240 in all; the tests expect its logit below 0 under the
     * SAMPLE model.
     */
    static final String JUNK = "xqzkw vjqxz wkqzv zxqjw ".repeat(10);

    /** Buckets that SAMPLE fires weigh +1, all others -1. */
    static HashedJunkModel model(float deferThreshold) {
        final byte[] w = new byte[1 << 16];
        Arrays.fill(w, (byte) -1);
        for (int b : HashedJunkModel.featureBuckets(SAMPLE, 16, 4)) {
            w[b] = 1;
        }
        // The same table is passed in both weight positions. The fifth argument is the defer
        // threshold that getDeferThreshold returns after a load.
        return HashedJunkModel.create(16, 4, 1f, w, deferThreshold, 1f, 0f, w,
                List.of(Character.UnicodeScript.LATIN));
    }

    @Test
    void createBuildsAModelThatScores() {
        // Every bucket SAMPLE fires weighs +1, and the expected logit is exactly 1.0.
        assertEquals(1.0, model(0.5f).score(SAMPLE).getLogit(), 1e-9);
    }

    @Test
    void createRejectsBadParameters() {
        final byte[] w = new byte[1 << 16];
        final List<Character.UnicodeScript> s = List.of();
        // Each call breaks one argument: first 15 or 25, second 0 or 5, third 0 or infinite, fifth
        // -1, sixth NaN, seventh NaN, or a 10-byte table in place of 1 << 16 weights.
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(15, 4, 1, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(25, 4, 1, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(16, 0, 1, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(16, 5, 1, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(16, 4, 0, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class,
                () -> HashedJunkModel.create(16, 4, Float.POSITIVE_INFINITY, w, 0, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(16, 4, 1, w, 0, Float.NaN, 0, w, s));
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.create(16, 4, 1, w, -1, 1, 0, w, s));
        assertThrows(IllegalArgumentException.class,
                () -> HashedJunkModel.create(16, 4, 1, w, 0, 1, Float.NaN, w, s));
        assertThrows(IllegalArgumentException.class,
                () -> HashedJunkModel.create(16, 4, 1, w, 0, 1, 0, new byte[10], s));
    }

    @Test
    void writeThenLoadScoresAsTheOriginal(@TempDir Path dir) throws IOException {
        final HashedJunkModel m = model(0.5f);
        final Path file = dir.resolve("model.bin.gz");
        try (var out = Files.newOutputStream(file)) {
            m.write(out);
        }
        final HashedJunkModel back = HashedJunkModel.load(file);
        // Exact equality, with no tolerance, is expected between the original and loaded model's
        // results.
        assertEquals(m.score(JUNK).getLogit(), back.score(JUNK).getLogit());
        assertEquals(m.pairValue(SAMPLE), back.pairValue(SAMPLE));
        assertEquals(m.getTrainedScripts(), back.getTrainedScripts());
        assertEquals(0.5f, back.getDeferThreshold());
    }

    @Test
    void loadRejectsCorruptFiles() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        model(0.5f).write(out);
        final byte[] good = out.toByteArray();
        // The checks rely on these payload offsets: byte 0 lies in the magic, byte 8 is the
        // version, and byte 9 is a value range-checked like create's first argument. The last
        // bytes spell the final script name, here LATIN.
        assertLoadFails(good, d -> { d[0] = 'X'; return d; }, "bad magic");
        assertLoadFails(good, d -> { d[8] = 2; return d; }, "version 2");
        assertLoadFails(good, d -> { d[9] = 15; return d; }, "15 out of range");
        assertLoadFails(good, d -> { d[d.length - 1] = 'X'; return d; }, "unknown script LATIX");
        // One extra byte after a valid payload must be refused rather than ignored.
        assertLoadFails(good, d -> Arrays.copyOf(d, d.length + 1), "trailing bytes");
    }

    private static void assertLoadFails(byte[] gz, UnaryOperator<byte[]> edit, String message)
            throws IOException {
        // Decompresses, edits the raw payload and recompresses, so the damage reaches the model
        // parser instead of failing the gzip checks.
        final byte[] data = new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(edit.apply(data));
        }
        final IOException e = assertThrows(IOException.class,
                () -> HashedJunkModel.load(new ByteArrayInputStream(out.toByteArray())));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void normalizeFoldsWidthFormsAndSoftHyphens() {
        // Expected folds: full-width letters become ASCII, soft hyphens are dropped, half-width
        // katakana ka plus voiced mark becomes one ガ, and e plus a combining acute becomes é.
        assertEquals("Full width", HashedJunkModel.normalize("Ｆｕｌｌ ｗｉｄｔｈ"));
        assertEquals("softhyphen", HashedJunkModel.normalize("soft\u00ADhyphen"));
        assertEquals("\u30AC", HashedJunkModel.normalize("\uFF76\uFF9E"));
        assertEquals("\u00E9", HashedJunkModel.normalize("e\u0301"));
    }

    @Test
    void featureBucketsWalkUnits() {
        // " ab ": " a", "a", "ab", "b", "b " (a lone space is no feature)
        final int[] ab = HashedJunkModel.featureBuckets("ab", 16, 2);
        // Five features yield five buckets, returned in non-decreasing order.
        assertEquals(5, ab.length);
        assertTrue(ab[0] <= ab[1] && ab[1] <= ab[2] && ab[2] <= ab[3] && ab[3] <= ab[4]);
        // Runs of spaces, tabs and newlines collapse, full-width ａ folds to a, and 12 and 90 give
        // the same buckets, so digit values do not matter here.
        assertArrayEquals(HashedJunkModel.featureBuckets("a 12 b", 16, 4),
                HashedJunkModel.featureBuckets(" \tａ\n 90  b", 16, 4));
        // 5 is refused here as it is by create.
        assertThrows(IllegalArgumentException.class, () -> HashedJunkModel.featureBuckets("a", 16, 5));
    }

    @Test
    void scoreWindowsCoverageAndScript() {
        final HashedJunkModel m = model(0.5f);
        final HashedJunkModel.Score clean = m.score(SAMPLE);
        // SAMPLE fires only +1 buckets, so its lowest window is 1.0, no window falls below 0, and
        // all its letters are in the trained LATIN script.
        assertEquals(1.0, clean.getWindowMin(), 1e-9);
        assertEquals(0.0, clean.getWindowFracBelow0());
        assertEquals(1.0, clean.getCoverage());
        assertEquals(Character.UnicodeScript.LATIN, clean.getDominantScript());

        // clean then junk: the windows over the junk fall below 0, the first does not
        final HashedJunkModel.Score mixed = m.score(SAMPLE + " " + JUNK);
        assertTrue(mixed.getWindowMin() < 0);
        assertTrue(mixed.getWindowFracBelow0() > 0 && mixed.getWindowFracBelow0() < 1);
        assertTrue(m.score(JUNK).getLogit() < 0);

        final HashedJunkModel.Score cyrillic = m.score("Привет, мир! Hi");
        // The text has 11 letters, 9 Cyrillic and 2 Latin (Hi). Coverage is the trained-script
        // share, 2/11, and Cyrillic dominates.
        assertEquals(2.0 / 11, cyrillic.getCoverage(), 1e-9);
        assertEquals(Character.UnicodeScript.CYRILLIC, cyrillic.getDominantScript());
        assertTrue(Double.isNaN(cyrillic.getWindowMin()), "fewer than 20 letters: no window");

        final HashedJunkModel.Score letterless = m.score("123 456 !?");
        // With no letters, coverage is NaN and no script dominates.
        assertTrue(Double.isNaN(letterless.getCoverage()));
        assertNull(letterless.getDominantScript());
    }

    @Test
    void pairwiseComparison() {
        final HashedJunkModel m = model(0.5f);
        assertTrue(m.pairValue(SAMPLE) > m.pairValue(JUNK));
        // compare equals the difference of the two pairValue results, and pairwiseLogit flips sign
        // when its arguments swap.
        assertEquals(m.pairValue(SAMPLE) - m.pairValue(JUNK), m.compare(SAMPLE, JUNK), 1e-9);
        assertTrue(m.pairwiseLogit(SAMPLE, JUNK) > 0);
        assertEquals(-m.pairwiseLogit(SAMPLE, JUNK), m.pairwiseLogit(JUNK, SAMPLE), 1e-9);
        assertEquals(0.0, m.pairwiseLogit(SAMPLE, SAMPLE));
        // " a " and " b " each fire 4 buckets, none shared
        assertEquals(8, m.pairwiseDifference("a", "b"));
        // The doubled space collapses, so both texts fire the same buckets and differ in none.
        assertEquals(0, m.pairwiseDifference("a  a", "a a"));
    }
}
