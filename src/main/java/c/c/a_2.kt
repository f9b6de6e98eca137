@file:JvmName("a_2")

package c.c

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Primitive classes are swapped for their boxed wrappers, for example int becomes Integer, so the
 * returned Class can hold boxed values.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> a(kClass: KClass<T>): Class<T> {
    var result: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
    if (result.isPrimitive) {
        result = when (result.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> java.lang.Void::class.java
            else -> result
        }
    }
    return result as Class<T>
}
