/*
 * Carries two filter conditions, restrict-edit and red-term, each as a no-limit flag beside a pair
 * of booleans. The class only stores these values and applies no rule linking a flag to its pair.
 */
package kd.conc.cons.common.pojo;

import kd.conc.conbs.common.pojo.Pair;

public class RedTermFilter {
    /**
     * The flags default to false and the pairs to null until set, so readers of a fresh instance
     * must expect null pairs.
     */
    private boolean noLimitRestrict;
    private Pair<Boolean,Boolean> restrictEditValue;
    private boolean noLimitRedTerm;
    private Pair<Boolean,Boolean> redTermValue;

    public Pair<Boolean,Boolean> getRestrictEditValue() {
        return restrictEditValue;
    }

    public void setRestrictEditValue(Pair<Boolean,Boolean> restrictEditValue) {
        this.restrictEditValue = restrictEditValue;
    }

    public Pair<Boolean,Boolean> getRedTermValue() {
        return redTermValue;
    }

    public void setRedTermValue(Pair<Boolean,Boolean> redTermValue) {
        this.redTermValue = redTermValue;
    }

    public boolean isNoLimitRestrict() {
        return noLimitRestrict;
    }

    public void setNoLimitRestrict(boolean noLimitRestrict) {
        this.noLimitRestrict = noLimitRestrict;
    }

    public boolean isNoLimitRedTerm() {
        return noLimitRedTerm;
    }

    public void setNoLimitRedTerm(boolean noLimitRedTerm) {
        this.noLimitRedTerm = noLimitRedTerm;
    }
}
