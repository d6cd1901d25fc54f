package org.tormetec.bibcs4.model

class IndexerSpell {
    var id: Long = 0
    var spell = ""

    /**
     * Equality and hash use id only; spell text is ignored.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is IndexerSpell) {
            this.id == other.id
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
