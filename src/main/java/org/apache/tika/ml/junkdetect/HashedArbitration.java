package org.apache.tika.ml.junkdetect;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Arbitration among candidate decodes with a {@link HashedJunkModel}.
 *
 * <p>The best-looking candidate text (by single-string pair value) becomes the
 * champion, the best among the remaining distinct texts the runner-up; one
 * pairwise comparison of the two yields a logit and a bucket-L1 difference.
 * When the logit falls below the model's deferral threshold, the decision
 * defers to an anchor charset (structural if given, else declared).</p>
 */
public final class HashedArbitration {

    private HashedArbitration() {
    }

    /**
     * The outcome of arbitration.
     */
    public static final class Decision {
        private final Charset champion;
        private final double logit;
        private final long difference;
        private final Charset anchor;
        private final double threshold;

        Decision(Charset champion, double logit, long difference, Charset anchor, double threshold) {
            this.champion = champion;
            this.logit = logit;
            this.difference = difference;
            this.anchor = anchor;
            this.threshold = threshold;
        }

        /** The model's best candidate among all decodes. */
        public Charset getChampion() {
            return champion;
        }

        /**
         * Pairwise logit of champion vs runner-up; {@code NaN} when there is
         * no distinct runner-up text.
         */
        public double getLogit() {
            return logit;
        }

        /**
         * Bucket-L1 distance between champion and runner-up; 0 when there is
         * no distinct runner-up text.
         */
        public long getDifference() {
            return difference;
        }

        /**
         * The charset to defer to: the structural charset when given, else the
         * declared one (dropped when it decodes with more replacement
         * characters than the champion); {@code null} when there is none.
         */
        public Charset getAnchor() {
            return anchor;
        }

        /** Charset to emit — {@code anchor} when deferred, else {@code champion}. */
        public Charset pick() {
            return pick(threshold);
        }

        /** As {@link #pick()} but against an explicit deferral threshold. */
        public Charset pick(double deferThreshold) {
            return (anchor != null && logit < deferThreshold) ? anchor : champion;
        }

        /** Whether this row would defer under the given threshold. */
        public boolean defers(double deferThreshold) {
            return !pick(deferThreshold).equals(champion);
        }
    }

    /**
     * Arbitrate among the supplied decodes.
     */
    public static Decision decide(HashedJunkModel model, JunkFilterEncodingDetector.Candidates candidates) {
        return decide(model, candidates.getTexts(), candidates.getStructural(), candidates.getDeclared());
    }

    public static Decision decide(HashedJunkModel model, Map<Charset, String> texts,
                                  Charset structural, Charset declared) {
        if (texts.isEmpty()) {
            throw new IllegalArgumentException("no candidates");
        }

        // Precompute each distinct text's features once (many candidates can
        // decode to identical text).
        Map<String, HashedJunkModel.Features> feats = new HashMap<>();

        // Pick the best-looking candidate; strictly-greater keeps the first
        // charset in iteration order on ties.
        Charset champion = null;
        String championText = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Map.Entry<Charset, String> e : texts.entrySet()) {
            double v = model.pairValue(feats.computeIfAbsent(e.getValue(), model::features));
            if (champion == null || v > best) {
                best = v;
                champion = e.getKey();
                championText = e.getValue();
            }
        }

        // The runner-up is the best among the remaining DISTINCT texts, so an
        // encoding that decoded identically to the champion is not compared
        // against it.
        String runnerText = null;
        double runner = Double.NEGATIVE_INFINITY;
        for (String t : texts.values()) {
            if (!t.equals(championText)) {
                double v = model.pairValue(feats.get(t));
                if (runnerText == null || v > runner) {
                    runner = v;
                    runnerText = t;
                }
            }
        }
        // Pairwise logit between the top two candidates and how many buckets
        // differ between them; NaN / 0 when only one distinct text exists.
        double logit = Double.NaN;
        long difference = 0L;
        if (runnerText != null) {
            final double[] ld = model.pairwiseLogitAndDifference(
                    feats.get(championText), feats.get(runnerText));
            logit = ld[0];
            difference = (long) ld[1];
        }

        // The structural charset outranks the declared one as anchor. The
        // declared charset is dropped when its decode has more replacement
        // characters than the champion's.
        if (declared != null
                && texts.containsKey(declared)
                && replacements(texts.get(declared)) > replacements(championText)) {
            declared = null;
        }
        return new Decision(champion, logit, difference, structural != null ? structural : declared,
                model.getDeferThreshold());
    }

    private static long replacements(String s) {
        return s.chars().filter(c -> c == '\uFFFD').count();
    }
}
