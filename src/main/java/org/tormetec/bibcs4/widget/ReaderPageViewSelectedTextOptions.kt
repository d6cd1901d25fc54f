package org.tormetec.bibcs4.widget

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.tormetec.bibcs4.model.ReaderSettings

/**
 * Bound mutable reference to the options property of the given ReaderPageView. get and set act on
 * that receiver.
 */
internal class ReaderPageViewSelectedTextOptions(view: ReaderPageView): MutablePropertyReference0(view) {

    override fun get(): Any? {
        return (receiver as ReaderPageView).options
    }

    /**
     * A null value or a value of any other type fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ReaderPageView).options = value as ReaderSettings
    }

    override val name: String
        get() = "options"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderPageView::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the getter: no arguments, returns ReaderSettings.
        return "getOptions()Lorg/tormetec/bibcs4/model/ReaderSettings;"
    }

}
