package org.tormetec.csim

/**
 * Represents rules for adjusting chars in output
 */
enum class CSimRule {
  /**
   * Buttons opt in through withRules, and checkRule tests membership.
   */
  ADJUST_CAPS
}
