/*
 * Log helpers tagged by class name, from an extension or an explicit object; wLog(obj, msg) needs
 * another JVM name because the extension compiles to the same Java signature.
 */
package com.xyzz.myutils.show

import android.util.Log

/**
 * Anonymous classes have an empty simple name, so the full binary name is used instead.
 */
private fun tagOf(obj: Any): String = obj.javaClass.simpleName.ifEmpty { obj.javaClass.name }

/**
 * Debug log tagged with the receiver's class name, or with [tag] when given.
 */
fun Any.iLog(msg: String, tag: String? = null) {
    Log.i(tag ?: tagOf(this), msg)
}

/**
 * Debug log tagged with [obj]'s class name.
 */
fun iLog(obj: Any, msg: String) {
    Log.i(tagOf(obj), msg)
}

/**
 * Warning log tagged with the receiver's class name.
 */
fun Any.wLog(msg: String) {
    Log.w(tagOf(this), msg)
}

/**
 * Warning log tagged with [obj]'s class name.
 */
@JvmName("wLogFor")
fun wLog(obj: Any, msg: String) {
    Log.w(tagOf(obj), msg)
}
