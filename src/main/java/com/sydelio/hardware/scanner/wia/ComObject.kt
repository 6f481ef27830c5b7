/*
 * Wraps a COM IDispatch object so callers can read typed properties, call methods and set
 * properties by name through JNA late binding. Every call goes through the private Binding, which
 * turns the arguments into VARIANTs and returns a new result VARIANT. The typed getters clear that
 * VARIANT once they have read it. Returned COM objects are wrapped in new instances, and any
 * instance created while runInScope runs on the same thread is released when that block ends.
 */
package com.sydelio.hardware.scanner.wia

import com.sun.jna.platform.win32.COM.COMBindingBaseObject
import com.sun.jna.platform.win32.COM.COMException
import com.sun.jna.platform.win32.COM.IDispatch
import com.sun.jna.platform.win32.OleAuto
import com.sun.jna.platform.win32.OleAuto.DISPATCH_METHOD
import com.sun.jna.platform.win32.OleAuto.DISPATCH_PROPERTYGET
import com.sun.jna.platform.win32.OleAuto.DISPATCH_PROPERTYPUT
import com.sun.jna.platform.win32.Variant

internal class ComObject private constructor(private val binding: Binding) {

    constructor(progId: String) : this(Binding(progId))
    constructor(dispatch: IDispatch) : this(Binding(dispatch))

    /**
     * Reads the property, then clears the returned VARIANT in finally, so it is freed even when
     * the conversion throws.
     */
    fun getInt(property: String, vararg args: Any): Int =
        invoke(property, args).let { variant ->
            try {
                variant.intValue()
            } finally {
                OleAuto.INSTANCE.VariantClear(variant)
            }
        }

    fun getString(property: String, vararg args: Any): String =
        invoke(property, args).let { variant ->
            try {
                variant.stringValue()
            } finally {
                OleAuto.INSTANCE.VariantClear(variant)
            }
        }

    /**
     * Reads a property expected to hold an IDispatch: an empty result fails the !! with a
     * NullPointerException, and any other kind of value fails the cast.
     */
    fun getDispatch(property: String, vararg args: Any): ComObject =
        ComObject(invoke(property, args).value!! as IDispatch)

    fun runMethod(method: String, vararg args: Any) {
        val variant = binding.invoke(DISPATCH_METHOD, method, args)
        try {
        } finally {
            OleAuto.INSTANCE.VariantClear(variant)
        }
    }

    /**
     * Calls the member with DISPATCH_METHOD rather than a property get, then clears the result
     * after reading it.
     */
    fun getBoolean(property: String, vararg args: Any): Boolean {
        val variant = binding.invoke(DISPATCH_METHOD, property, args)
        return try {
            variant.booleanValue()
        } finally {
            OleAuto.INSTANCE.VariantClear(variant)
        }
    }

    /**
     * Uses the same lookup as getOptionalObject, but turns a missing object into a COMException
     * that names the member.
     */
    fun getRequiredObject(property: String, vararg args: Any): ComObject =
        getOptionalObject(property, *args) ?: throw COMException("$property returned nothing")

    /**
     * When the result is not an IDispatch, for example an empty VARIANT, it is cleared and null is
     * returned; otherwise the object is wrapped.
     */
    fun getOptionalObject(property: String, vararg args: Any): ComObject? {
        val variant = binding.invoke(DISPATCH_METHOD, property, args)
        val value = variant.value as? IDispatch
        if (value == null) {
            OleAuto.INSTANCE.VariantClear(variant)
            return null
        }
        return ComObject(value)
    }

    private fun invoke(property: String, args: Array<out Any>): Variant.VARIANT.ByReference =
        binding.invoke(DISPATCH_PROPERTYGET, property, args)

    /**
     * Sends the value as the only argument of a property put.
     */
    fun setProperty(property: String, value: Any) {
        binding.invoke(DISPATCH_PROPERTYPUT, property, arrayOf(value))
    }

    fun release() = binding.release()

    private class Binding : COMBindingBaseObject {
        // The false tells the JNA base class to create a new instance instead of attaching to an
        // already running one.
        constructor(progId: String) : super(progId, false)
        constructor(dispatch: IDispatch) : super(dispatch)

        // Converts each argument with toVariant and sends null instead of an empty array. It then
        // fills and returns a new result VARIANT that the caller must clear.
        fun invoke(type: Int, property: String, args: Array<out Any>): Variant.VARIANT.ByReference {
            val result = Variant.VARIANT.ByReference()
            val variants = args.map { toVariant(it) }.toTypedArray()
            val variantParams = if (variants.isEmpty()) null else variants
            oleMethod(type, result, property, variantParams)
            return result
        }
    }

    companion object ComScope {
        /**
         * Holds this thread's list of wrappers for the innermost active scope, or null when no
         * scope is active.
         */
        private val scopeObjects = ThreadLocal<MutableList<ComObject>?>()

        /**
         * Scopes nest: the parent list is saved and restored, so an inner block releases only its
         * own objects and leaves the outer list unchanged.
         */
        fun <T> runInScope(block: () -> T): T {
            val parent = scopeObjects.get()
            val current = mutableListOf<ComObject>()
            scopeObjects.set(current)
            return try {
                block()
            } finally {
                scopeObjects.set(parent)
                // Releases the newest object first, so creating A and then B releases B and then
                // A.
                current.asReversed().forEach {
                    try {
                        it.release()
                    } catch (_: Exception) {
                        // Release failures are ignored during scope cleanup.
                    }
                }
            }
        }

        /**
         * Only Int, String and Boolean are accepted; a Long, for instance, throws
         * IllegalArgumentException before any COM call.
         */
        private fun toVariant(value: Any): Variant.VARIANT = when (value) {
            is Int -> Variant.VARIANT(value)
            is String -> Variant.VARIANT(value)
            is Boolean -> Variant.VARIANT(value)
            else -> throw IllegalArgumentException("Unsupported COM argument: ${value::class}")
        }
    }

    init {
        // Outside a scope nothing records the wrapper, so the caller must call release itself.
        scopeObjects.get()?.add(this)
    }
}
