/*
 * Marks functions and is kept only in source, not at runtime.
 */
package pro.dorlebex.app

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
annotation class BridgeMethod
