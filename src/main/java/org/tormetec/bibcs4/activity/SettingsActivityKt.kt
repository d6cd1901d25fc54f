package org.tormetec.bibcs4.activity

/**
 * These tags must match the literal tags used in SettingsActivity.
 */
private const val TAG_SETTINGS = "SETTINGS"

private const val TAG_DIALOG_COLOR = "DIALOG_COLOR"

private const val TAG_DIALOG_TYPEFACE = "DIALOG_TYPEFACE"

private const val TAG_DIALOG_FONTSIZE = "DIALOG_FONTSIZE"
