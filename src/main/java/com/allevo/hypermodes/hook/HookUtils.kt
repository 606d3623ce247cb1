package com.allevo.hypermodes.hook

import io.github.libxposed.api.XposedInterface

/**
 * 辅助工具类，用于兼容不同版本的 Hooker Chain API
 */
object HookUtils {
    /**
     * 通用方法：从 Chain 获取 this 对象
     */
    fun getThisObject(chain: XposedInterface.Chain): Any? {
        // Resolved by name at run time; any lookup or invocation failure gives null instead of
        // throwing.
        return try {
            val method = chain.javaClass.getMethod("getThisObject")
            method.invoke(chain)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 通用方法：从 Chain 获取参数列表
     */
    fun getArgs(chain: XposedInterface.Chain): Array<Any?> {
        // Any failure, including a null or non-array result, gives an empty array.
        return try {
            val method = chain.javaClass.getMethod("getArgs")
            @Suppress("UNCHECKED_CAST")
            method.invoke(chain) as Array<Any?>
        } catch (_: Exception) {
            emptyArray()
        }
    }
}

/** Typed form of the framework's `Chain.getArg(index): Any?`, for callers that name the type. */
@Suppress("UNCHECKED_CAST")
internal fun <T> XposedInterface.Chain.getArg(index: Int): T = getArg(index) as T
