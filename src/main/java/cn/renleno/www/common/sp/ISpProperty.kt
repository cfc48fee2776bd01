/*
 * Read and write contract for a property delegate whose value can be persisted, where writing may
 * throw IOException.
 */
package cn.renleno.www.common.sp

import java.io.IOException

import kotlin.reflect.KProperty

// sp 属性委托接口
interface ISpProperty<R, T>{
    operator fun getValue(ref: R, pro: KProperty<*>): T
    @Throws(IOException::class)
    operator fun setValue(thisRef: R, property: KProperty<*>, value: T)
}
