/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

/**
 * The prefix that a Face's interest filter was set on.
 */
public class InterestFilter {

    private final Name m_prefix;

    public InterestFilter(Name prefix) {
        m_prefix = new Name(prefix);
    }

    public Name getPrefix() {
        return m_prefix;
    }
}
