/*
 * Models one key: up to four characters chosen by the caps and alt state with fallbacks, plus a
 * set of CSimRule flags the keyboard checks when inserting text.
 */
package org.tormetec.csim

/**
 * Represents keyboard button
 */
class CSimButton(
    private val regularTitle: Char,
    private val capTitle:Char? = null,
    private val altTitle:Char? = null,
    private val altCapTitle:Char? = null) {

  var rules = setOf<CSimRule>()
  fun withRules(vararg rules: CSimRule): CSimButton {
    this.rules = rules.toSet()
    return this
  }

  /**
   * Missing titles fall back toward regularTitle; for CSimButton('7', '&', null, '\\'), alt only
   * gives '7' because altTitle is null, and alt with caps gives '\\'.
   */
  fun getTitle(caps: Boolean, alt: Boolean) = when {
    alt && caps -> altCapTitle ?: altTitle ?: capTitle ?: regularTitle
    alt && !caps -> altTitle ?: regularTitle
    !alt && caps -> capTitle ?: regularTitle
    else -> regularTitle
  }.toString()

  fun checkRule(rule: CSimRule) = rule in this.rules
}
