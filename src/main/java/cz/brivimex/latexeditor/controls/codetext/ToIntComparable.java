package cz.brivimex.latexeditor.controls.codetext;

/**
 * Comparable with an adjustable int value.
 */
public interface ToIntComparable<T> extends Comparable<T> {

    public void setValue(int value);

    public int getValue();
    
    /**
     * How a delta combines with the value is left to the implementation.
     */
    public void setDelta(int delta);
}
