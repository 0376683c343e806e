/*
 * Hands out cached span arrays keyed by the bit length of the requested size, each 2^(bits+1)
 * slots long. Size 5 has 3 bits, so it gets the shared 16-slot arrays[3], together with whatever
 * an earlier caller left in it.
 */
package cz.brivimex.latexeditor.controls.codetext;

/**
 * Spans Cache
 */
public class Recycler {

    LaTeXObject[][] arrays = new LaTeXObject[32][];

    public LaTeXObject[] getArrayForSize(int size) {
        if (size == 0) {
            return LaTeXSpannableStringBuilder.EMPTY_SPAN_ARRAY;
        } else {
            int exp = 0;

            for (int len = size; len > 0; len >>= 1) {
                exp++;
            }
            if (this.arrays[exp] == null) {
                this.arrays[exp] = new LaTeXObject[2 << exp];
            }

            return this.arrays[exp];
        }
    }
}
