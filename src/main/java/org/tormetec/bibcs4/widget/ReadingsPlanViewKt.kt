package org.tormetec.bibcs4.widget

/**
 * Private default, visible only within this file.
 */
private const val MAX_CPD_DEFAULT = 3
