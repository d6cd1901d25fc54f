package org.tormetec.bibcs4.fragment

/**
 * Tags for the readings plan and sequence dialogs.
 */
private const val TAG_READINGS_PLAN_ADD_DIALOG = "DIALOG_ADD_READINGS_PLAN"
private const val TAG_READINGS_PLAN_RENAME_DIALOG = "DIALOG_RENAME_READINGS_PLAN"
private const val TAG_READINGS_SEQUENCE_ADD_DIALOG = "DIALOG_READINGS_SEQUENCE_ADD"
