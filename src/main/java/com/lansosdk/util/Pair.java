/*
 * Mutable two-field holder with null-tolerant value equality; both fields start null and are set
 * directly.
 */
package com.lansosdk.util;

public final class Pair<F, S> {
    public F first;
    public S second;

   
    private static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public final boolean equals(Object pair) {
        if (!(pair instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) pair;
        return objectsEqual(other.first, this.first) && objectsEqual(other.second, this.second);
    }

    @Override
    public final int hashCode() {
        // XORs the two hashes, counting a null field as 0. Pair(a,b) and Pair(b,a) therefore hash
        // alike, though they are equal only when the fields match position by position.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
