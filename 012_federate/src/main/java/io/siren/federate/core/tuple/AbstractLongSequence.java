/*
 * Gives LongSequence subclasses value semantics: equality, hashing and text form are all computed
 * element by element through get and size, so subclasses only supply storage.
 */
package io.siren.federate.core.tuple;

public abstract class AbstractLongSequence implements LongSequence {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality holds against any LongSequence implementation, not only subclasses, when sizes
        // match and each position holds the same long.
        if (!(o instanceof LongSequence)) return false;
        LongSequence other = (LongSequence) o;
        if (this.size() != other.size()) return false;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i) != other.get(i)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int as Long.hashCode does and mixed in with factor 31; e.g.
        // [1] gives 31*1+1 = 32, while an empty sequence gives 0.
        if (size() == 0) return 0;
        int result = 1;
        for (int i = 0; i < size(); i++) {
            long element = get(i);
            int elementHash = (int) (element ^ (element >>> 32));
            result = 31 * result + elementHash;
        }
        return result;
    }

    @Override
    public String toString() {
        // Values print comma separated, e.g. three values 4, 5, 6 give [4, 5, 6].
        int iMax = size() - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(get(i));
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }
}
