@file:JvmName("ReaderSettingsKt")

package org.tormetec.bibcs4.model

const val RUSTEXT_MODE_DISABLED = 0

const val RUSTEXT_MODE_PARALLEL = 1

const val RUSTEXT_MODE_INSTEAD = 2
