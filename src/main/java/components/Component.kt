/*
 * An open, empty class that other code can subclass or create.
 */
package components

open class Component
