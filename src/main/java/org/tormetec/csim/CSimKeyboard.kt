package org.tormetec.csim

/**
 * Only the listed characters, including some lowercase ones, return true.
 */
private fun Char.isTitlelessUpper(): Boolean {
  return when (this) {
    'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ж', 'Ѕ', 'З', 'И', 'Й', 'I',
    'К', 'Л', 'М', 'Н', 'О', 'O', 'П', 'Р', 'С', 'Т', 'у', 'У',
    'U', 'ф', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э',
    'Ю', 'Я', 'Z', 'W', 'F', 'p', 'P', 'x', 'X', 'V' -> true
    else -> false
  }
}
