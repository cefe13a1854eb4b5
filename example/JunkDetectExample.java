/*
 * Trains a toy junk model from a sample text, round-trips it through a temporary file, and uses it
 * to choose how to read an input file's bytes. The input is decoded as UTF-8, windows-1252 and
 * ISO-8859-5, and each decode is cleaned of HTML. HashedArbitration then picks among the decodes,
 * with the optional third argument as the declared anchor. The decision and the picked text's
 * score are printed.
 */
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tika.ml.junkdetect.HashedArbitration;
import org.apache.tika.ml.junkdetect.HashedJunkModel;
import org.apache.tika.ml.junkdetect.HtmlContentCleaner;
import org.apache.tika.ml.junkdetect.JunkFilterEncodingDetector;

/**
 * Builds a small model from a clean sample text, saves and reloads it, then
 * picks the charset of an input file among three candidate decodes.
 */
public class JunkDetectExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/JunkDetectExample.java TRAIN.txt INPUT [DECLARED]");
            System.exit(2);
        }
        // 1. every bucket the sample fires weighs +1, every other bucket -1
        final String sample = Files.readString(Path.of(args[0]));
        // The table length 1 << 16 agrees with the 16 passed to featureBuckets and create. Filling
        // it with -1 first makes every bucket the sample never fires count against a text.
        final byte[] weights = new byte[1 << 16];
        Arrays.fill(weights, (byte) -1);
        for (int b : HashedJunkModel.featureBuckets(sample, 16, 4)) {
            weights[b] = 1;
        }
        final Set<Character.UnicodeScript> scripts = EnumSet.noneOf(Character.UnicodeScript.class);
        // Records the script of each letter in the sample, so a Latin-only sample trains only
        // LATIN; non-letters add nothing.
        sample.codePoints().filter(Character::isLetter).forEach(cp -> scripts.add(Character.UnicodeScript.of(cp)));
        final HashedJunkModel built =
                HashedJunkModel.create(16, 4, 1f, weights, 0.5f, 1f, 0f, weights, scripts);

        // 2. save and load it back
        final Path file = Files.createTempFile("junk-model", ".bin.gz");
        // Try-with-resources closes the stream, so the written model is complete on disk before
        // load reads it.
        try (var out = Files.newOutputStream(file)) {
            built.write(out);
        }
        final HashedJunkModel model = HashedJunkModel.load(file);
        Files.delete(file);

        // 3. decode, clean and arbitrate
        final byte[] input = Files.readAllBytes(Path.of(args[1]));
        // Insertion order matters: when decodes tie, the first charset is kept, so UTF-8 wins ties
        // here.
        final Map<Charset, String> texts = new LinkedHashMap<>();
        for (Charset cs : new Charset[]{StandardCharsets.UTF_8, Charset.forName("windows-1252"),
                Charset.forName("ISO-8859-5")}) {
            texts.put(cs, HtmlContentCleaner.clean(new String(input, cs)));
        }
        // Without a third argument no declared anchor is given, and no structural charset is ever
        // passed.
        final Charset declared = args.length > 2 ? Charset.forName(args[2]) : null;
        final HashedArbitration.Decision d = HashedArbitration.decide(model,
                new JunkFilterEncodingDetector.Candidates(texts, null, declared));

        // 4. report
        System.out.println("champion: " + d.getChampion() + ", logit " + d.getLogit()
                + ", difference " + d.getDifference() + ", anchor " + d.getAnchor()
                + ", pick " + d.pick());
        final String text = texts.get(d.pick());
        System.out.println(text.strip());
        final HashedJunkModel.Score s = model.score(text);
        System.out.println("score: logit " + s.getLogit() + ", window min " + s.getWindowMin()
                + ", windows below 0 " + s.getWindowFracBelow0() + ", coverage " + s.getCoverage()
                + ", script " + s.getDominantScript());
    }
}
