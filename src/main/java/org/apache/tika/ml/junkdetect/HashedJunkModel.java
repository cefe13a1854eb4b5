package org.apache.tika.ml.junkdetect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Hashed character n-gram junk model.
 *
 * <h3>Bucket function</h3>
 * <ol>
 *   <li>Normalize the decoded string: drop soft hyphens, fold fullwidth forms
 *       to ASCII and halfwidth forms via NFKC, then apply {@code NFC}.</li>
 *   <li>Walk units: leading space; whitespace runs become one space, digits
 *       become ASCII {@code '0'}, other code points are kept; a trailing
 *       space closes the text.</li>
 *   <li>For each start index and each {@code k < maxN}, hash the window
 *       {@code units[i..i+k]} (64-bit mix), mix in {@code k+1}, finalize,
 *       take the high bits and mask to the table size.</li>
 * </ol>
 *
 * <p>The model is stored as one gzipped binary file holding weights plus
 * extraction parameters.  Two scoring modes share the buckets: pointwise
 * {@code logit = bias + pointScale·(Σ w_f / Σ 1)} and pairwise
 * {@code logit = pairScale·Σ pairw_f·(ca_f − cb_f) / Σ |ca_f − cb_f|}.</p>
 */
public final class HashedJunkModel {

    /** File magic; offset 8 carries the format version byte. */
    static final byte[] MAGIC = "JUNKHNG1".getBytes(StandardCharsets.US_ASCII);
    static final int VERSION = 1;

    static final int MIN_LOG2_SIZE = 16;
    static final int MAX_LOG2_SIZE = 24;
    static final int MIN_N = 1;
    static final int MAX_N = 4;

    /** Score windows: length {@link #WINDOW}, step {@link #WINDOW_STEP},
     *  windows with fewer than {@link #WINDOW_MIN_LETTERS} letters skipped. */
    static final int WINDOW = 200;
    static final int WINDOW_STEP = 100;
    static final int WINDOW_MIN_LETTERS = 20;

    private static final long SEED = 0x9E3779B97F4A7C15L;
    private static final long MIX = 0xBF58476D1CE4E5B9L;
    private static final long FINAL = 0x94D049BB133111EBL;

    private final int log2Size;
    private final int mask;
    private final int maxN;
    private final float pairScale;
    private final byte[] pairWeights;
    private final float deferThreshold;
    private final float pointScale;
    private final float pointBias;
    private final byte[] pointWeights;
    // The scripts the model was trained on; used for coverage in score().
    private final Set<Character.UnicodeScript> scripts;

    private HashedJunkModel(int log2Size, int maxN, float pairScale, byte[] pairWeights,
                            float deferThreshold, float pointScale, float pointBias,
                            byte[] pointWeights, Set<Character.UnicodeScript> scripts) {
        this.log2Size = log2Size;
        this.mask = (1 << log2Size) - 1;
        this.maxN = maxN;
        this.pairScale = pairScale;
        this.pairWeights = pairWeights;
        this.deferThreshold = deferThreshold;
        this.pointScale = pointScale;
        this.pointBias = pointBias;
        this.pointWeights = pointWeights;
        this.scripts = scripts;
    }

    /**
     * Build from trained arrays.
     *
     * @param trainedScripts the scripts the model was trained on
     */
    public static HashedJunkModel create(int log2Size, int maxN, float pairScale, byte[] pairWeights,
                                         float deferThreshold, float pointScale, float pointBias,
                                         byte[] pointWeights,
                                         Collection<Character.UnicodeScript> trainedScripts) {
        final String err = validate(log2Size, maxN, pairScale, deferThreshold, pointScale, pointBias);
        if (err != null) {
            throw new IllegalArgumentException(err);
        }
        final int size = 1 << log2Size;
        if (pairWeights.length != size || pointWeights.length != size) {
            throw new IllegalArgumentException("weight arrays must have length " + size);
        }
        final Set<Character.UnicodeScript> s = EnumSet.noneOf(Character.UnicodeScript.class);
        s.addAll(trainedScripts);
        return new HashedJunkModel(log2Size, maxN, pairScale, pairWeights.clone(), deferThreshold,
                pointScale, pointBias, pointWeights.clone(), Collections.unmodifiableSet(s));
    }

    private static String validate(int log2Size, int maxN, float pairScale, float deferThreshold,
                                   float pointScale, float pointBias) {
        if (log2Size < MIN_LOG2_SIZE || log2Size > MAX_LOG2_SIZE) {
            return log2Size + " not in [" + MIN_LOG2_SIZE + ", " + MAX_LOG2_SIZE + "]";
        }
        if (maxN < MIN_N || maxN > MAX_N) {
            return "maxN " + maxN + " not in [" + MIN_N + ", " + MAX_N + "]";
        }
        if (!(pairScale > 0) || Float.isInfinite(pairScale)) {
            return "scales must be finite and positive";
        }
        if (!(pointScale > 0) || Float.isInfinite(pointScale)) {
            return "scales must be finite and positive";
        }
        if (!(deferThreshold >= 0) || Float.isInfinite(deferThreshold)) {
            return "deferral threshold must be finite and non-negative";
        }
        if (!Float.isFinite(pointBias)) {
            return "pointwise bias must be finite";
        }
        return null;
    }

    public static HashedJunkModel load(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return load(in);
        }
    }

    public static HashedJunkModel load(InputStream raw) throws IOException {
        final DataInputStream in =
                new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw), 1 << 16));
        final byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("not a hashed junk model (bad magic)");
        }
        final int version = in.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("unsupported hashed junk model version " + version);
        }
        final int log2Size = in.readUnsignedByte();
        final int maxN = in.readUnsignedByte();
        if (log2Size < MIN_LOG2_SIZE || log2Size > MAX_LOG2_SIZE) {
            throw new IOException(log2Size + " out of range");
        }
        final float pairScale = in.readFloat();
        final byte[] pair = new byte[1 << log2Size];
        in.readFully(pair);
        final float defer = in.readFloat();
        final float pointScale = in.readFloat();
        final float bias = in.readFloat();
        final byte[] point = new byte[1 << log2Size];
        in.readFully(point);
        final int nScripts = in.readInt();
        if (nScripts < 0 || nScripts > Character.UnicodeScript.values().length) {
            throw new IOException("bad trained-script count " + nScripts);
        }
        final Set<Character.UnicodeScript> s = EnumSet.noneOf(Character.UnicodeScript.class);
        for (int i = 0; i < nScripts; i++) {
            final String name = in.readUTF();
            try {
                s.add(Character.UnicodeScript.valueOf(name));
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown script " + name, e);
            }
        }
        if (in.read() != -1) {
            throw new IOException("trailing bytes after hashed junk model");
        }
        final String err = validate(log2Size, maxN, pairScale, defer, pointScale, bias);
        if (err != null) {
            throw new IOException(err);
        }
        return new HashedJunkModel(log2Size, maxN, pairScale, pair, defer,
                pointScale, bias, point, Collections.unmodifiableSet(s));
    }

    public void write(OutputStream raw) throws IOException {
        final GZIPOutputStream gz = new GZIPOutputStream(raw, 1 << 16);
        final DataOutputStream out = new DataOutputStream(gz);
        out.write(MAGIC);
        out.writeByte(VERSION);
        out.writeByte(log2Size);
        out.writeByte(maxN);
        out.writeFloat(pairScale);
        out.write(pairWeights);            // length is implied: 1 << log2Size
        out.writeFloat(deferThreshold);
        out.writeFloat(pointScale);
        out.writeFloat(pointBias);
        out.write(pointWeights);
        out.writeInt(scripts.size());
        for (Character.UnicodeScript sc : scripts) {
            out.writeUTF(sc.name());
        }
        out.flush();
        gz.finish();
    }

    // ---------------------------------------------------------------------
    // Unit extraction + bucket hashing
    // ---------------------------------------------------------------------

    /**
     * Drop soft hyphens and fold halfwidth/fullwidth forms (see
     * {@link #fold}), then apply NFC.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(fold(text), Normalizer.Form.NFC);
    }

    private static String fold(String t) {
        int first = -1;
        for (int i = 0; i < t.length(); i++) {
            final char c = t.charAt(i);
            if (c == '\u00ad' || (c >= '\uff01' && c <= '\uffdc')) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            return t;
        }
        final StringBuilder sb = new StringBuilder(t.length());
        sb.append(t, 0, first);
        for (int i = first; i < t.length(); i++) {
            final char c = t.charAt(i);
            if (c == '\u00ad') {
                // soft hyphen is invisible: drop it
                continue;
            }
            if (c >= '\uff01' && c <= '\uff5e') {
                sb.append((char) (c - 0xFEE0));   // fullwidth → ASCII
            } else if (c >= '\uff61' && c <= '\uffdc') {
                int j = i;                        // halfwidth runs are normalized
                while (j < t.length() && t.charAt(j) >= '\uff61' && t.charAt(j) <= '\uffdc') {
                    j++;                          // together so sound marks compose
                }
                sb.append(Normalizer.normalize(
                        t.substring(i, j), Normalizer.Form.NFKC));
                i = j - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The unit walk shared by bucket hashing and {@link #featureBuckets}:
     * leading space; whitespace and space characters become one space per
     * run; digits become '0'; other code points pass as-is.  Letters are
     * recorded in a parallel flag for window and script scoring.
     */
    private static final class Units {
        final int[] cps;
        final boolean[] letter;
        final int n;

        Units(String text) {
            final String t = normalize(text);
            final int len = t.length();
            int[] c = new int[len + 2];
            boolean[] l = new boolean[len + 2];
            int k = 0;
            c[k++] = ' ';
            for (int i = 0; i < len; ) {
                int cp = t.codePointAt(i);
                i += Character.charCount(cp);
                boolean isLetter = Character.isLetter(cp);
                if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                    cp = ' ';
                } else if (Character.isDigit(cp)) {
                    // all digits are one class
                    cp = '0';
                }
                if (cp == ' ' && c[k - 1] == ' ') {
                    continue; // collapse space runs
                }
                l[k] = isLetter;
                c[k++] = cp;
            }
            if (c[k - 1] != ' ') {
                c[k++] = ' '; // trailing space closes the last word
            }
            cps = c;
            letter = l;
            n = k;
        }
    }

    @FunctionalInterface
    private interface BucketSink {
        void accept(int pos, int bucket);
    }

    /** Emit {@code (startPos, bucket)} for every n-gram of every start index. */
    private void forEachBucket(Units u, BucketSink sink) {
        forEachBucket(u, mask, maxN, sink);
    }

    private static void forEachBucket(Units u, int mask, int maxN, BucketSink sink) {
        final int[] cps = u.cps;
        final int n = u.n;
        for (int i = 0; i < n; i++) {
            long h = SEED;
            for (int k = 0; k < maxN && i + k < n; k++) {
                h = (h ^ cps[i + k]) * MIX;
                h ^= h >>> 31;
                // a lone space is not a feature
                if (k == 0 && cps[i] == ' ') {
                    continue;
                }
                sink.accept(i, (int) (((h ^ (k + 1)) * FINAL) >>> 40) & mask);
            }
        }
    }

    /** Sorted bucket indices of {@code text} under this model's parameters. */
    int[] buckets(String text) {
        return featureBuckets(text, log2Size, maxN);
    }

    /**
     * The featurizer as a pure function of raw text: all fired bucket indices
     * (with repeats), sorted ascending.
     *
     * @param log2Size bucket table size as a power of 2
     * @param maxN max n-gram length
     */
    public static int[] featureBuckets(String text, int log2Size, int maxN) {
        if (log2Size < MIN_LOG2_SIZE || log2Size > MAX_LOG2_SIZE
                || maxN < MIN_N || maxN > MAX_N) {
            throw new IllegalArgumentException(log2Size + " / maxN " + maxN);
        }
        final Units u = new Units(text);
        int[] out = new int[Math.max(1, u.n * maxN)];
        int[] size = new int[1];
        forEachBucket(u, (1 << log2Size) - 1, maxN, (pos, b) -> out[size[0]++] = b);
        int[] r = Arrays.copyOf(out, size[0]);
        Arrays.sort(r);
        return r;
    }

    /**
     * Single-string pair sum: {@code Σ pairWeight[bucket]} over every fired
     * bucket.
     */
    private long pairSum(String text) {
        final long[] sum = new long[1];
        forEachBucket(new Units(text), (pos, b) -> sum[0] += pairWeights[b]);
        return sum[0];
    }

    /** Scaled pair sum of a single text. */
    public double pairValue(String text) {
        return pairScale * (double) pairSum(text);
    }

    /** Difference of the scaled pair sums of {@code a} and {@code b}. */
    public double compare(String a, String b) {
        return pairScale * (double) (pairSum(a) - pairSum(b));
    }

    /** Pairwise logit: scaled weighted count difference per differing bucket; 0 when identical. */
    public double pairwiseLogit(String a, String b) {
        final long[] dl = pairwiseDotAndL1(a, b);
        return dl[1] == 0 ? 0.0 : (double) pairScale * dl[0] / dl[1];
    }

    /**
     * L1 distance between the bucket counts of {@code a} and {@code b}.
     */
    public long pairwiseDifference(String a, String b) {
        return pairwiseDotAndL1(a, b)[1];
    }

    /**
     * Precomputed unit sequence and pair sum for one text, so that a
     * candidate is featurized once and reused in every comparison.
     */
    static final class Features {
        private final Units units;
        private final long pairSum;

        private Features(Units units, long pairSum) {
            this.units = units;
            this.pairSum = pairSum;
        }
    }

    /** Featurize once for use with {@link #pairValue} / {@link #pairwiseLogitAndDifference}. */
    Features features(String text) {
        final Units u = new Units(text);
        final long[] sum = new long[1];
        forEachBucket(u, (pos, b) -> sum[0] += pairWeights[b]);
        return new Features(u, sum[0]);
    }

    /** {@link #pairValue} from precomputed features — skips the featurizer. */
    double pairValue(Features f) {
        return pairScale * (double) f.pairSum;
    }

    /**
     * Pairwise logit and L1 difference from precomputed features.
     *
     * @return {@code {logit, L1difference}}
     */
    double[] pairwiseLogitAndDifference(Features a, Features b) {
        final long[] dl = pairwiseDotAndL1(a.units, b.units);
        return new double[]{dl[1] == 0 ? 0.0 : (double) pairScale * dl[0] / dl[1], dl[1]};
    }

    /**
     * Accumulates per-bucket count differences {@code cA − cB} in a reused
     * open-addressing table and returns the weighted sum
     * {@code Σ pairWeight × (cA − cB)} and the L1 norm {@code Σ |cA − cB|}.
     *
     * @return {@code {pairDot, L1difference}}
     */
    private long[] pairwiseDotAndL1(String a, String b) {
        return pairwiseDotAndL1(new Units(a), new Units(b));
    }

    private long[] pairwiseDotAndL1(Units ua, Units ub) {
        final DiffTable t = DIFF.get();
        t.reset((ua.n + ub.n) * maxN);
        forEachBucket(ua, (pos, bucket) -> t.add(bucket, 1));
        forEachBucket(ub, (pos, bucket) -> t.add(bucket, -1));
        long dot = 0;
        long l1 = 0;
        for (int k = 0; k < t.used; k++) {
            final int slot = t.slots[k];
            final int d = t.vals[slot];
            if (d != 0) {
                dot += (long) d * pairWeights[t.keys[slot]];
                l1 += Math.abs(d);
            }
        }
        return new long[]{dot, l1};
    }

    /** Open-addressing (linear probe) count-difference table, reused per thread.
     *  Occupancy is tracked separately from the value; {@code reset} clears
     *  only the used slots. */
    private static final ThreadLocal<DiffTable> DIFF = ThreadLocal.withInitial(DiffTable::new);

    private static final class DiffTable {
        int[] keys = new int[0];
        int[] vals = new int[0];
        boolean[] full = new boolean[0];
        int[] slots = new int[0];
        int used;
        int mask;

        void reset(int entries) {
            for (int k = 0; k < used; k++) {
                full[slots[k]] = false;
                vals[slots[k]] = 0;
            }
            used = 0;
            int cap = Integer.highestOneBit(Math.max(16, entries)) << 2; // power of two with load headroom
            if (keys.length < cap) {
                keys = new int[cap];
                vals = new int[cap];
                full = new boolean[cap];
                slots = new int[cap];
            }
            mask = Math.min(keys.length, cap) - 1;
        }

        void add(int bucket, int delta) {
            int i = (bucket * 0x9E3779B1) >>> 7 & mask;
            while (full[i] && keys[i] != bucket) {
                i = (i + 1) & mask;
            }
            if (!full[i]) {
                full[i] = true;
                keys[i] = bucket;
                slots[used++] = i;
            }
            vals[i] += delta;
        }
    }

    public float getDeferThreshold() {
        return deferThreshold;
    }

    public int getMaxN() {
        return maxN;
    }

    public int getLog2Size() {
        return log2Size;
    }

    /** The scripts the model was trained on. */
    public Set<Character.UnicodeScript> getTrainedScripts() {
        return scripts;
    }

    /** Pointwise, windowed and script-coverage scores for one text. */
    public Score score(String text) {
        final Units u = new Units(text);
        final int n = u.n;
        final long[] cs = new long[n + 1];
        final int[] cc = new int[n + 1];
        final int[] cl = new int[n + 1];
        forEachBucket(u, (pos, b) -> {
            cs[pos + 1] += pointWeights[b];
            cc[pos + 1]++;
        });
        for (int i = 0; i < n; i++) {
            cs[i + 1] += cs[i];
            cc[i + 1] += cc[i];
            cl[i + 1] = cl[i] + (u.letter[i] ? 1 : 0);
        }
        final double logit =
                cc[n] == 0 ? pointBias : pointBias + pointScale * (double) cs[n] / cc[n];
        double min = Double.NaN;
        int windows = 0;
        int below = 0;
        for (int st = 0; st < n; st += WINDOW_STEP) {
            final int en = Math.min(n, st + WINDOW);
            if (cl[en] - cl[st] >= WINDOW_MIN_LETTERS && cc[en] > cc[st]) {
                final double v =
                        pointBias + pointScale * (double) (cs[en] - cs[st]) / (cc[en] - cc[st]);
                windows++;
                if (v < 0) {
                    below++;
                }
                min = Double.isNaN(min) ? v : Math.min(min, v);
            }
            if (en == n) {
                break;
            }
        }
        // Script evidence: letters in trained scripts vs all letters of a
        // specific script (COMMON, INHERITED and UNKNOWN are ignored), plus
        // the most frequent such script.
        final Map<Character.UnicodeScript, int[]> perScript = new EnumMap<>(Character.UnicodeScript.class);
        int letters = 0;
        int covered = 0;
        for (int i = 0; i < n; i++) {
            if (!u.letter[i]) {
                continue;
            }
            final Character.UnicodeScript s = Character.UnicodeScript.of(u.cps[i]);
            if (s == Character.UnicodeScript.COMMON || s == Character.UnicodeScript.INHERITED
                    || s == Character.UnicodeScript.UNKNOWN) {
                continue;
            }
            letters++;
            if (scripts.contains(s)) {
                covered++;
            }
            perScript.computeIfAbsent(s, k -> new int[1])[0]++;
        }
        Character.UnicodeScript dominant = null;
        int best = 0;
        for (Map.Entry<Character.UnicodeScript, int[]> e : perScript.entrySet()) {
            if (e.getValue()[0] > best) {
                best = e.getValue()[0];
                dominant = e.getKey();
            }
        }
        return new Score(logit, min, windows == 0 ? Double.NaN : below / (double) windows,
                letters == 0 ? Double.NaN : covered / (double) letters, dominant);
    }

    /**
     * Result of {@link #score}: pointwise logit, minimum window logit, the
     * fraction of windows with a negative logit, trained-script coverage and
     * the dominant script.
     */
    public static final class Score {
        private final double logit;
        private final double windowMin;
        private final double windowFracBelow0;
        private final double coverage;
        private final Character.UnicodeScript dominantScript;

        Score(double logit, double windowMin, double windowFracBelow0, double coverage,
              Character.UnicodeScript dominantScript) {
            this.logit = logit;
            this.windowMin = windowMin;
            this.windowFracBelow0 = windowFracBelow0;
            this.coverage = coverage;
            this.dominantScript = dominantScript;
        }

        public double getLogit() { return logit; }
        public double getWindowMin() { return windowMin; }
        public double getWindowFracBelow0() { return windowFracBelow0; }

        /** Fraction of letters in the model's trained scripts (NaN when no
         *  letters). */
        public double getCoverage() { return coverage; }

        /** Most frequent letter script (non-neutral); null for letterless text. */
        public Character.UnicodeScript getDominantScript() { return dominantScript; }
    }

}
