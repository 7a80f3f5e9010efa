/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

import net.rensaren.jndn.util.Blob;

public class MetaInfo {

    private Name.Component m_finalBlockId = new Name.Component(new Blob());

    public MetaInfo() {
    }

    /**
     * The final block id, an empty component when unset.
     */
    public Name.Component getFinalBlockId() {
        return m_finalBlockId;
    }

    public void setFinalBlockId(Name.Component finalBlockId) {
        // A null id is kept as null in this stub; jNDN stores an empty component instead.
        m_finalBlockId = finalBlockId;
    }
}
