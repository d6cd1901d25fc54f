/*
 * Builds an on-screen keyboard view that writes into an attached CSimEditText. Init inflates the
 * layout, pairs each key view with a CSimButton model, and wires the caps and alt toggles, page
 * switches, cursor, delete, hide and submit commands. A key tap inserts the button's title at the
 * cursor; when the preceding character and that title form a key of ligatures, it replaces the
 * preceding character with the mapped string instead. The caps and alt flags choose each key's
 * title, and each change to them has to be followed by updateButtonsState to relabel the keys.
 * open, close and their instant forms switch between a shown state and a zero-height hidden state
 * and report it to the state listener, while InstanceState carries the open state, flags and page
 * across recreation.
 */
package org.tormetec.csim

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.ImageViewCompat

/**
 * Characters after which an ADJUST_CAPS key types its caps title; membership comes only from this
 * list, not from Char.isUpperCase, and the list includes some lowercase letters.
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

class CSimKeyboard : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    //Related views
    internal var input: EditText? = null
    /**
     * Receives each inserted title through splash; while null, typing shows no indicator.
     */
    private var indicator: CSimIndicator? = null

    /**
     * Receives the whole input text when a submit key is pressed, just before close.
     */
    private var onSubmitListener: ((text: String) -> Unit)? = null
    /**
     * Told true or false from changeStateToShown and changeStateToHidden, so both animated and
     * instant open or close report here.
     */
    private var onStateChangedListener: ((isOpen: Boolean) -> Unit)? = null

    /**
     * Read from theme attributes in init; colorAccent and colorDisabled tint the caps and alt
     * switchers by state.
     */
    val colorForeground: Int
    val colorDisabled: Int
    val colorAccent: Int
    /**
     * Each text key's view paired with its model, added by setupButton in init order and
     * relabelled together by updateButtonsState.
     */
    private val buttons = mutableListOf<Pair<TextView, CSimButton>>()
    /**
     * Outside animations, exactly one of the two pages is VISIBLE; page switches,
     * changeStateToShown and state restore keep that true.
     */
    internal val firstPage: View
    internal val secondPage: View
    private val capsSwitcher: ImageView
    private val altsSwitcher: ImageView

    //Combinations of previous character and typed text which are replaced by a single character
    internal val ligatures: Map<String, String> = mapOf(
            "А3" to "Ґ", "А#" to "Ґ", "А4" to "Ѓ", "А$" to "Ѓ",
            "I#" to "Ї", "I$" to "Ј", "O3" to "N", "O#" to "N",
            "O$" to "Џ", "U3" to "Ў", "U#" to "Ў", "U4" to "Ќ",
            "U$" to "Ќ", "Я3" to "K", "Я#" to "K", "Я$" to "Ћ",
            "Z#" to "Љ", "Z3" to "Љ", "W3" to "Њ", "W#" to "Њ",
            "а1" to "a", "а2" to "A", "а3" to "ґ", "а4" to "ѓ",
            "а6" to "†", "а7" to "№", "г7" to "G", "дc" to "D",
            "е1" to "e", "е2" to "E", "ж7" to "9", "и7" to "}",
            "i1" to "j", "і1" to "j", "i2" to "J", "і2" to "J",
            "i3" to "ї", "і3" to "ї", "i4" to "ј", "і4" to "ј",
            "i6" to "‡", "і6" to "‡", "i7" to "‹", "і7" to "‹",
            "л7" to "l", "лd" to "L", "о1" to "0", "o3" to "n",
            "o4" to "џ", "р7" to "R", "рd" to "®", "рc" to "r",
            "с7" to "©", "т7" to "™", "у1" to "y", "у~" to "y",
            "у2" to "Y", "у@" to "Y", "у6" to "{", "у^" to "{",
            "u3" to "ў", "u4" to "ќ", "х7" to "¦", "ч7" to "§",
            "ы1" to "h", "э1" to "ё", "э2" to "Ё", "э6" to "B",
            "э^" to "B", "я3" to "k", "я4" to "ћ", "я5" to "±",
            "z1" to "s", "z2" to "S", "z3" to "љ", "z5" to "|",
            "z6" to "‰", "w1" to "H", "w3" to "њ", "x7" to "…",
            "v1" to "Ђ", "v6" to "›", "vg" to "ђ")

    /**
     * Declared above init so it already exists when setupButton registers it; below init it would
     * still be null at registration. Example: the cursor follows 'а', which is not in the
     * titleless list, and the key with title '1' is tapped; the pair "а1" is a ligature key, so
     * 'а' is replaced by "a".
     */
    private val onTextButtonClicked = OnClickListener { view ->
        input?.let { editText ->
            val button = view.tag as CSimButton
            // Only selectionStart is used; with a selected range the text goes in at the start of
            // the range, and the range itself is not deleted.
            val cursorPos = editText.selectionStart
            // Example: the character before the cursor is 'А' and the '3'/'#' key (ADJUST_CAPS) is
            // tapped; useCaps makes the title '#', the pair "А#" is in ligatures, and 'А' becomes
            // "Ґ" even with caps off.
            val useCaps = button.checkRule(CSimRule.ADJUST_CAPS) && (cursorPos > 0) && editText.text[cursorPos - 1].isTitlelessUpper()
            val textToInsert = button.getTitle(useCaps || isCapsEnabled, isAltsEnabled)
            if (cursorPos > 0) {
                // Char plus String yields a two-character String that is looked up in ligatures.
                val pair = editText.text[cursorPos - 1] + textToInsert
                if (pair in ligatures.keys) {
                    // The preceding character is removed and the mapped string goes into its
                    // place, so the cursor ends up after the replacement.
                    editText.text.delete(cursorPos - 1, cursorPos)
                    editText.text.insert(cursorPos - 1, ligatures[pair])
                } else {
                    editText.text.insert(cursorPos, textToInsert)
                }
            } else {
                // At position 0 there is no preceding character, so no ligature can apply.
                editText.text.insert(0, textToInsert)
            }
            // The indicator shows the typed title, not the ligature that may have replaced it.
            indicator?.splash(textToInsert)
            // FLAG_IGNORE_VIEW_SETTING gives feedback even when this view has haptic feedback
            // turned off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
        }
    }

    /**
     * Removes the single character before the cursor; at position 0 nothing is deleted and there
     * is no haptic feedback.
     */
    private val onDeleteButtonClicked = OnClickListener {
        input?.let { editText ->
            val cursorPos = editText.selectionStart
            if (cursorPos > 0) {
                editText.text.delete(cursorPos - 1, cursorPos)
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
            }
        }
    }

    /**
     * Order matters: colors come first because the switcher setters use them, the layout must be
     * inflated before any findViewById, both switchers are assigned before anything toggles the
     * flags, and key labels are set only after every key is registered.
     */
    init {
        //Initializing colors
        val attributes = context.theme.obtainStyledAttributes(intArrayOf(R.attr.keyboardTextColor,
                R.attr.keyboardDisabledColor, R.attr.keyboardAccentColor))
        // getColor returns these fallbacks when the theme does not define the attribute.
        colorForeground = attributes.getColor(0, Color.parseColor("#ffffff"))
        colorDisabled = attributes.getColor(1, Color.parseColor("#ffa0a0a0"))
        colorAccent = attributes.getColor(2, Color.parseColor("#ff0091ea"))
        // The TypedArray is recycled only after all three colors have been read.
        attributes.recycle()

        //Initializing base keyboard view
        LayoutInflater.from(context).inflate(R.layout.csim, this, true)
        firstPage = findViewById<View>(R.id.csim_page_first)
        secondPage = findViewById<View>(R.id.csim_page_second)
        // Arguments are regular, caps, alt and alt-caps titles; omitted ones fall back as getTitle
        // describes.
        setupButton(R.id.csim_az, CSimButton('а', 'А'))
        setupButton(R.id.csim_buki, CSimButton('б', 'Б'))
        setupButton(R.id.csim_vedi, CSimButton('в', 'В'))
        setupButton(R.id.csim_glagol, CSimButton('г', 'Г'))
        setupButton(R.id.csim_dobro, CSimButton('д', 'Д'))
        setupButton(R.id.csim_est, CSimButton('е', 'Е', 'є', 'Е'))
        setupButton(R.id.csim_zhivete, CSimButton('ж', 'Ж'))
        setupButton(R.id.csim_zelo, CSimButton('ѕ', 'Ѕ'))
        setupButton(R.id.csim_zemlia, CSimButton('з', 'З'))
        setupButton(R.id.csim_izhe, CSimButton('и', 'И'))
        setupButton(R.id.csim_izhe_short, CSimButton('й', 'Й'))
        setupButton(R.id.csim_i, CSimButton('і', 'І', 'i', 'I'))
        setupButton(R.id.csim_kako, CSimButton('к', 'К'))
        setupButton(R.id.csim_ludie, CSimButton('л', 'Л'))
        setupButton(R.id.csim_myslete, CSimButton('м', 'М'))
        setupButton(R.id.csim_nash, CSimButton('н', 'Н'))
        setupButton(R.id.csim_on, CSimButton('о', 'О', 'o', 'O'))
        setupButton(R.id.csim_pokoj, CSimButton('п', 'П'))
        setupButton(R.id.csim_rtsy, CSimButton('р', 'Р'))
        setupButton(R.id.csim_slovo, CSimButton('с', 'С'))
        setupButton(R.id.csim_tverdo, CSimButton('т', 'Т'))
        setupButton(R.id.csim_uk, CSimButton('у', 'У', 'u', 'U'))
        setupButton(R.id.csim_fert, CSimButton('ф', 'Ф'))
        setupButton(R.id.csim_her, CSimButton('х', 'Х'))
        setupButton(R.id.csim_ot, CSimButton('t', 'T'))
        setupButton(R.id.csim_tsy, CSimButton('ц', 'Ц'))
        setupButton(R.id.csim_cherv, CSimButton('ч', 'Ч'))
        setupButton(R.id.csim_sha, CSimButton('ш', 'Ш'))
        setupButton(R.id.csim_shia, CSimButton('щ', 'Щ'))
        setupButton(R.id.csim_er_hard, CSimButton('ъ', 'Ъ'))
        setupButton(R.id.csim_ery, CSimButton('ы', 'Ы'))
        setupButton(R.id.csim_er_soft, CSimButton('ь', 'Ь'))
        setupButton(R.id.csim_jat, CSimButton('э', 'Э'))
        setupButton(R.id.csim_ju, CSimButton('ю', 'Ю'))
        setupButton(R.id.csim_ja, CSimButton('я', 'Я'))
        setupButton(R.id.csim_jus, CSimButton('z', 'Z'))
        setupButton(R.id.csim_omega, CSimButton('w', 'W', 'q', 'Q'))
        setupButton(R.id.csim_ksi, CSimButton('x', 'X'))
        setupButton(R.id.csim_psi, CSimButton('p', 'P'))
        setupButton(R.id.csim_fita, CSimButton('f', 'F'))
        setupButton(R.id.csim_izhitsa, CSimButton('v', 'V', 'm', 'M'))
        // With ADJUST_CAPS, typing after a character from the titleless list gives 'C' even while
        // caps is off.
        setupButton(R.id.csim_title_slovo, CSimButton('c', 'C').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_title_dobro, CSimButton('d'))
        setupButton(R.id.csim_title_glagol, CSimButton('g'))
        setupButton(R.id.csim_title_pokoj, CSimButton('+'))
        setupButton(R.id.csim_title_on, CSimButton('b'))
        setupButton(R.id.csim_title_her, CSimButton('<'))
        setupButton(R.id.csim_title_nash, CSimButton('='))
        setupButton(R.id.csim_title_rtsy, CSimButton('>'))
        setupButton(R.id.csim_title_cherv, CSimButton('?'))
        setupButton(R.id.csim_title_unknown, CSimButton('€'))
        setupButton(R.id.csim_title, CSimButton('7', '&', null, '\\').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_oksia, CSimButton('1', '~').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_varia, CSimButton('2', '@').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_pridyhanie, CSimButton('3', '#').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_iso, CSimButton('4', '$').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_apostrof, CSimButton('5', '%').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_kamora, CSimButton('6', '^').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_accent_paerok, CSimButton('8', '_').withRules(CSimRule.ADJUST_CAPS))
        setupButton(R.id.csim_uk_number, CSimButton('µ'))
        setupButton(R.id.csim_punct_dot, CSimButton('.'))
        setupButton(R.id.csim_punct_comma, CSimButton(','))
        setupButton(R.id.csim_punct_colon, CSimButton(':'))
        setupButton(R.id.csim_punct_semicolon, CSimButton(';'))
        setupButton(R.id.csim_punct_exclamation, CSimButton('!'))
        setupButton(R.id.csim_punct_slash, CSimButton('/'))
        setupButton(R.id.csim_punct_brace_round_left, CSimButton('('))
        setupButton(R.id.csim_punct_brace_round_right, CSimButton(')'))
        setupButton(R.id.csim_punct_brace_square_left, CSimButton('['))
        setupButton(R.id.csim_punct_brace_square_right, CSimButton(']'))
        setupButton(R.id.csim_punct_dash, CSimButton('-'))
        setupButton(R.id.csim_punct_quot_single_open, CSimButton('‘'))
        setupButton(R.id.csim_punct_quot_single_close, CSimButton('’'))
        setupButton(R.id.csim_punct_quot_double_open, CSimButton('“'))
        setupButton(R.id.csim_punct_quot_double_close, CSimButton('”'))
        setupButton(R.id.csim_punct_asterisk, CSimButton('*'))
        setupButton(R.id.csim_punct_kavyka, CSimButton('°'))
        setupButton(R.id.csim_special_thousand, CSimButton('¤'))
        // Caps gives ':', alt gives '(' and both give '['.
        setupButton(R.id.csim_special_dot, CSimButton('.', ':', '(', '['))
        setupButton(R.id.csim_special_space, CSimButton(' '))
        setupButton(R.id.csim_special_space2, CSimButton(' '))
        setupButton(R.id.csim_special_comma, CSimButton(',', ';', ')', ']'))
        // Toggling only tints the switcher through the setter, so the key labels are refreshed
        // here explicitly.
        capsSwitcher = findViewById<ImageView>(R.id.csim_switch_caps).apply {
            setOnClickListener {
                isCapsEnabled = !isCapsEnabled
                updateButtonsState()
            }
        }
        altsSwitcher = findViewById<ImageView>(R.id.csim_switch_alts).apply {
            setOnClickListener {
                isAltsEnabled = !isAltsEnabled
                updateButtonsState()
            }
        }
        // Grows the second page from zero size around the tapped icon's centre, for example left
        // 100 and width 40 give pivot x 120, then clears caps and alt.
        findViewById<ImageView>(R.id.csim_switch_title_on).apply {
            setOnClickListener { view ->
                secondPage.startAnimation(ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.ABSOLUTE, view.left + view.width / 2f,
                        Animation.ABSOLUTE, view.top + view.height / 2f).apply {
                    duration = 100
                    interpolator = DecelerateInterpolator()
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) {}

                        override fun onAnimationStart(animation: Animation) {
                            // The page is made visible at the start so it is drawn while it grows
                            // over the first page.
                            secondPage.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            isCapsEnabled = false
                            isAltsEnabled = false
                            // The first page stays visible under the growing page and is hidden
                            // only once the animation ends.
                            firstPage.visibility = View.INVISIBLE
                            updateButtonsState()
                        }
                    })
                })
            }
        }
        // Shrinks the second page toward the tapped icon's centre and returns to the first page,
        // again clearing caps and alt.
        findViewById<ImageView>(R.id.csim_switch_title_off).apply {
            setOnClickListener { view ->
                secondPage.startAnimation(ScaleAnimation(1f, 0f, 1f, 0f,
                        Animation.ABSOLUTE, view.left + view.width / 2f,
                        Animation.ABSOLUTE, view.top + view.height / 2f).apply {
                    duration = 100
                    interpolator = DecelerateInterpolator()
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) {}

                        override fun onAnimationStart(animation: Animation) {
                            // The first page appears at once so it sits behind the shrinking
                            // second page.
                            firstPage.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            isCapsEnabled = false
                            isAltsEnabled = false
                            secondPage.visibility = View.INVISIBLE
                            updateButtonsState()
                        }
                    })
                })
            }
        }
        // Both delete keys share one listener, so they behave the same.
        listOf(R.id.csim_command_delete, R.id.csim_command_delete2).map { findViewById<ImageView>(it) }.forEach {
            it.setOnClickListener(onDeleteButtonClicked)
        }
        findViewById<ImageView>(R.id.csim_command_left).apply {
            setOnClickListener {
                input?.let {
                    if (it.selectionStart > 0) {
                        // setSelection with one index collapses any selection and moves the cursor
                        // one step back; at 0 nothing changes.
                        it.setSelection(it.selectionStart - 1)
                    }
                }
            }
        }
        findViewById<ImageView>(R.id.csim_command_right).apply {
            setOnClickListener {
                input?.let {
                    // The upper bound is the text length, so the cursor cannot move past the end.
                    if (it.selectionStart < it.text.length) {
                        it.setSelection(it.selectionStart + 1)
                    }
                }
            }
        }
        findViewById<ImageView>(R.id.csim_command_hide).apply {
            setOnClickListener { close() }
        }
        // Both submit keys pass the full text to the submit listener and then close; without an
        // attached input neither happens.
        listOf(R.id.csim_command_submit, R.id.csim_command_submit2).map { findViewById<ImageView>(it) }.forEach {
            it.setOnClickListener {
                input?.let {
                    onSubmitListener?.invoke(it.text.toString())
                    close()
                }
            }
        }

        // Sets the first labels from the initial flags, which are both false.
        updateButtonsState()
    }

    private fun setupButton(viewId: Int, button: CSimButton) {
        (findViewById<TextView>(viewId) to button).let {
            // The tag carries the model that onTextButtonClicked reads back with view.tag as
            // CSimButton.
            it.first.tag = it.second
            it.first.setOnClickListener(onTextButtonClicked)
            buttons.add(it)
        }
    }

    /**
     * The flag setters only tint the switchers, so any change to isCapsEnabled or isAltsEnabled
     * needs this call afterwards to relabel the keys.
     */
    internal fun updateButtonsState() {
        buttons.forEach { it.first.text = it.second.getTitle(isCapsEnabled, isAltsEnabled) }
    }

    /**
     * Replaces any focus listener already on the view; it opens the keyboard only when the field
     * gains focus while the keyboard is closed.
     */
    fun attachInputView(view: CSimEditText) {
        input = view
        view.onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (hasFocus && !isOpen) {
                open()
            }
        }
    }

    fun attachIndicator(indicator: CSimIndicator) {
        this.indicator = indicator
    }

    fun setOnSubmitListener(listener: (String) -> Unit) {
        onSubmitListener = listener
    }

    fun setOnStateChangedListener(listener: (Boolean) -> Unit) {
        onStateChangedListener = listener
    }

    /**
     * The setter tints the alt switcher with colorAccent when on and colorDisabled when off; it
     * does not relabel the keys.
     */
    internal var isAltsEnabled: Boolean = false
        set(value) {
            field = value
            ImageViewCompat.setImageTintList(
                    altsSwitcher, ColorStateList.valueOf(if (isAltsEnabled) colorAccent else colorDisabled))
        }

    /**
     * Same as isAltsEnabled, for the caps switcher.
     */
    internal var isCapsEnabled: Boolean = false
        set(value) {
            field = value
            ImageViewCompat.setImageTintList(
                    capsSwitcher, ColorStateList.valueOf(if (isCapsEnabled) colorAccent else colorDisabled))
        }

    /**
     * Snapshots the open state, both flags and the visible page.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return InstanceState(super.onSaveInstanceState(), this)
    }

    override fun onRestoreInstanceState(data: Parcelable?) {
        // Other Parcelable types are ignored, and super is not called for them.
        if (data is InstanceState) {
            super.onRestoreInstanceState(data.superState)
            // The open or close runs first because changeStateToShown resets the flags and the
            // page; the saved values below then override that reset.
            if (data.isOpen) {
                openInstantly()
            } else if (!data.isOpen) {
                closeInstantly()
            }
            isCapsEnabled = data.isCapsEnabled
            isAltsEnabled = data.isAltsEnabled
            // Values other than 0 or 1 leave page visibility as it is.
            when (data.currentPage) {
                0 -> {
                    firstPage.visibility = View.VISIBLE
                    secondPage.visibility = View.INVISIBLE
                }
                1 -> {
                    firstPage.visibility = View.INVISIBLE
                    secondPage.visibility = View.VISIBLE
                }
            }
            updateButtonsState()
        }
    }

    /**
     * Saves only this view's own state, not each child's; InstanceState already records what the
     * pages need.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchThawSelfOnly(container)
    }

    /**
     * Starts true, so close or closeInstantly does the first hide; the flag is changed only inside
     * this class.
     */
    var isOpen = true
        private set

    /**
     * Does nothing while isOpen is true. changeStateToShown runs first so the children are visible
     * and the height is wrap-content; then measuring gives the slide-in start offset, for example
     * measuredHeight 600 slides up from 600 px to 0.
     */
    fun open() {
        if (!isOpen) {
            changeStateToShown()
            measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            startAnimation(TranslateAnimation(0f, 0f, measuredHeight.toFloat(), 0f).apply {
                duration = 250
                interpolator = AccelerateInterpolator()
            })
            // isOpen becomes true at once, before the animation finishes.
            isOpen = true
        }
    }

    /**
     * Hides the view only once the slide-out ends, so the keyboard stays visible while it moves
     * down.
     */
    private val hideAnimationListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            changeStateToHidden()
        }
    }

    /**
     * isOpen becomes false at once, while the real hiding waits for hideAnimationListener.
     */
    fun close() {
        if (isOpen) {
            startAnimation(TranslateAnimation(0f, 0f, 0f, height.toFloat()).apply {
                setAnimationListener(hideAnimationListener)
                duration = 250
                interpolator = AccelerateInterpolator()
            })
            isOpen = false
        }
    }

    /**
     * Same state change as open, with no animation; the state listener is still told through
     * changeStateToShown.
     */
    fun openInstantly() {
        if (!isOpen) {
            changeStateToShown()
            isOpen = true
        }
    }

    /**
     * Hides at once with no animation; the state listener is still told through
     * changeStateToHidden.
     */
    fun closeInstantly() {
        if (isOpen) {
            changeStateToHidden()
            isOpen = false
        }
    }

    /**
     * Sets the height to 0 and makes every child GONE, then reports false.
     */
    internal fun changeStateToHidden() {
        layoutParams.height = 0
        (0 until childCount).map { getChildAt(it) }.forEach { it.visibility = View.GONE }
        onStateChangedListener?.invoke(false)
    }

    /**
     * Each show resets to the first page with caps and alt off and brings this view in front of
     * its siblings.
     */
    private fun changeStateToShown() {
        (0 until childCount).map { getChildAt(it) }.forEach { it.visibility = View.VISIBLE }
        bringToFront()
        layoutParams.height = LayoutParams.WRAP_CONTENT
        isCapsEnabled = false
        isAltsEnabled = false
        firstPage.visibility = View.VISIBLE
        secondPage.visibility = View.INVISIBLE
        updateButtonsState()
        onStateChangedListener?.invoke(true)
    }

    /**
     * Fields are written and read in the same order: isOpen, caps, alt, page.
     */
    protected class InstanceState : BaseSavedState {

        val isOpen: Boolean
        val isCapsEnabled: Boolean
        val isAltsEnabled: Boolean
        val currentPage: Int

        constructor(superState: Parcelable?, keyboard: CSimKeyboard) : super(superState) {
            this.isOpen = keyboard.isOpen
            this.isCapsEnabled = keyboard.isCapsEnabled
            this.isAltsEnabled = keyboard.isAltsEnabled
            // 1 means the second page was visible; anything else is saved as 0.
            this.currentPage = if (keyboard.secondPage.visibility == View.VISIBLE) 1 else 0
        }

        constructor(parcel: Parcel) : super(parcel) {
            // Reads must follow the order used in writeToParcel, or the values shift into the
            // wrong fields.
            this.isOpen = parcel.readBooleanComp()
            this.isCapsEnabled = parcel.readBooleanComp()
            this.isAltsEnabled = parcel.readBooleanComp()
            this.currentPage = parcel.readInt()
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            super.writeToParcel(dest, flags)
            // With a null destination only super's write runs.
            if (dest != null) {
                dest.writeBooleanComp(isOpen)
                dest.writeBooleanComp(isCapsEnabled)
                dest.writeBooleanComp(isAltsEnabled)
                dest.writeInt(currentPage)
            }
        }

        /**
         * Booleans are stored as ints; on reading, only 1 means true, so any other value gives
         * false.
         */
        private fun Parcel.writeBooleanComp(data: Boolean) {
            writeInt(if (data) 1 else 0)
        }

        private fun Parcel.readBooleanComp(): Boolean {
            return readInt() == 1
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Parcel uses to
         * rebuild this state.
         */
        companion object CREATOR : Parcelable.Creator<InstanceState> {

            override fun createFromParcel(parcel: Parcel): InstanceState {
                return InstanceState(parcel)
            }

            override fun newArray(size: Int): Array<InstanceState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
