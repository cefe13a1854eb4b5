package org.apache.tika.ml.junkdetect;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encoding detection backed by a {@link HashedJunkModel}; holds the candidate
 * decodes that {@link HashedArbitration} decides among.
 */
public final class JunkFilterEncodingDetector {

    private JunkFilterEncodingDetector() {
    }

    /**
     * Candidate decodes of one document: each charset and the text it decodes
     * to, in the caller's order, plus the optional anchor charsets.
     */
    public static final class Candidates {
        private final Map<Charset, String> texts;
        private final Charset structural;
        private final Charset declared;

        public Candidates(Map<Charset, String> texts, Charset structural, Charset declared) {
            this.texts = texts;
            this.structural = structural;
            this.declared = declared;
        }

        /** Each candidate charset and its decoded text. */
        public Map<Charset, String> getTexts() {
            return texts;
        }

        /** Charset found from the document's structure; {@code null} when none. */
        public Charset getStructural() {
            return structural;
        }

        /** Charset the document declares; {@code null} when none. */
        public Charset getDeclared() {
            return declared;
        }
    }
}
