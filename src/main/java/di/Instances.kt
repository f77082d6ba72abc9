/*
 * Two single-method functional interfaces, each returning some object on demand.
 */
package di

fun interface InstanceFactory {
    fun get(): Any?
}

fun interface InstanceProvider {
    fun get(): Any?
}
