/*
 * Plain holder for a version number together with lists of spells and coords.
 */
package org.tormetec.bibcs4.model

class IndexerData {
    var version = 0
    var spells: List<IndexerSpell> = emptyList()
    var coords: List<IndexerCoords> = emptyList()
}
