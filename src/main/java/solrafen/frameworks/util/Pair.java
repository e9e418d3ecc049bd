package solrafen.frameworks.util;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/** Tuple that has a first and second element. 
 */
public class Pair<A, B> implements Map.Entry<A, B>, Serializable {
    private static final long serialVersionUID = -3141317004822118531L;
    /**
     * The key is fixed after construction, while the value can be replaced through setValue.
     */
    private final A mA;
    private B mB;

    public Pair(A pA, B pB) {
        mA = pA;
        mB = pB;
    }

    /**
     * Construct a tuple from a map entry.
     *
     * @param entry  the entry to be copied
     */
    public Pair(Map.Entry<? extends A, ? extends B> entry) {
        this.mA = entry.getKey();
        this.mB = entry.getValue();
    }

    /**
     * Compares the Pair against another element
     * 
     * @param o
     *            the element to be compared, may be null
     * @return <code>true</code> if equal, <code>false</code> otherwise
     */
    public boolean equals(Object o) {
        // Equal only to another Pair, even though hashCode follows the Map.Entry formula.
        if (!(o instanceof Pair)) {
            return false;
        }

        Pair e = (Pair) o;
        return ObjectUtils.equals(mA, e.getKey()) &&
                ObjectUtils.equals(mB, e.getValue());
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }

    public A getKey() {
        return mA;
    }

    public B getValue() {
        return mB;
    }

    /**
     * Gets a suitable {@link Object#hashCode() hashCode} for the map entry.
     * 
     * @return the hash code
     */
    public int hashCode() {
        // A null element counts as 0, and swapped pairs collide: (a, b) and (b, a) hash the same.
        return (mA == null ? 0 : mA.hashCode()) ^
                (mB == null ? 0 : mB.hashCode());
    }

    /**
     * Replaces the value with the specified value.
     *
     * @param pB  the new value to set
     * @return the previous value
     */
    public B setValue(B pB) {
        // Changing the value changes hashCode, so a Pair stored in a hash-based collection must
        // not be updated while there.
        B oldValue = mB;
        mB = pB;
        return oldValue;
    }

    /**
     * Formats the Pair as a string
     *
     * @return the entry as a string
     */
    public String toString() {
        return (mA + "=" + mB);
    }
}
