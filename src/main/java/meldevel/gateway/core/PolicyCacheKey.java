/*
 * Wraps any object as a map key, delegating hashCode and equals to it, so two keys are equal
 * exactly when their wrapped objects are equal.
 */
package meldevel.gateway.core;

final class PolicyCacheKey {

    public PolicyCacheKey(Object key) {
        objKey = key;
    }

    public int hashCode() {
        return objKey.hashCode();
    }

    public boolean equals(Object obj) {
        return (obj instanceof PolicyCacheKey) && objKey.equals(((PolicyCacheKey) obj).objKey);
    }

    public Object objKey;
}
