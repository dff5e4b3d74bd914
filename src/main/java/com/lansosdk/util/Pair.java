package com.lansosdk.util;

/**
 * Equality and hash use both fields and allow null.
 */
public final class Pair<F, S> {
    public F first;
    public S second;

   
    private static boolean objectsEqual(Object obj, Object obj2) {
        return obj == obj2 || (obj != null && obj.equals(obj2));
    }

    @Override
    public final boolean equals(Object pair) {
        if (!(pair instanceof Pair)) {
            return false;
        }
        Pair pair2 = (Pair) pair;
        return objectsEqual(pair2.first, this.first) && objectsEqual(pair2.second, this.second);
    }

    @Override
    public final int hashCode() {
        // XOR makes (a, b) and (b, a) hash the same.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
