/*
 * Carries one speaker's name; equality and hashing use only that name, so two speakers with the
 * same name are one entry in a hash set.
 */
package com.dalmeria.inevent.content;

/**
 * A lecture's speaker, as listed in the lecture's "speakers" array ({"name": ...}).
 */
public class Speaker {

    private String name;

    public Speaker() {
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Speaker)) {
            return false;
        }
        String other = ((Speaker) o).name;
        // Two null names also count as equal, and hashCode gives 0 for null to match.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
