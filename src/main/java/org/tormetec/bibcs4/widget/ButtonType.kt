/*
 * Kinds of button a widget can show, including NONE for none.
 */
package org.tormetec.bibcs4.widget

enum class ButtonType {
    NONE, UP, DOWN, ADD, DELETE
}
