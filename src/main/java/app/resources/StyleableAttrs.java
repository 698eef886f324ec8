/*
 * Holds fixed int arrays of attribute resource ids, one array per styleable set.
 */
package app.resources;

// Attribute sets of styleables
public final class StyleableAttrs {
    /**
     * Single-id sets such as this one, attrSetD and attrSetG are still arrays, with the same shape
     * as the larger sets.
     */
    public static final int[] attrSetA = {0x7f040168};
    /**
     * In every multi-id array here, the ids run in ascending order.
     */
    public static final int[] attrSetB = {0x7f040032, 0x7f040033, 0x7f040148, 0x7f040205, 0x7f040206, 0x7f04023c, 0x7f040384};
    public static final int[] attrSetC = {0x7f040087, 0x7f040088, 0x7f040143, 0x7f04015f, 0x7f040160, 0x7f040161, 0x7f0401ef, 0x7f0401f0, 0x7f0401f1, 0x7f04029a};
    public static final int[] attrSetD = {0x7f0400c5};
    public static final int[] attrSetE = {0x7f040131, 0x7f0402bc, 0x7f040378, 0x7f0403fe};
    public static final int[] attrSetF = {0x7f0401ca, 0x7f0401cb};
    public static final int[] attrSetG = {0x7f0402bf};
    /**
     * This is the largest set, with twelve ids, still in ascending order.
     */
    public static final int[] attrSetH = {0x7f040140, 0x7f040141, 0x7f040142, 0x7f0401f5, 0x7f040229, 0x7f040232, 0x7f040233, 0x7f04042d, 0x7f04042e, 0x7f040451, 0x7f040454, 0x7f040455};
    public static final int[] attrSetI = {0x7f0401a5, 0x7f040368};

}
