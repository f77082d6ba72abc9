/*
 * Wraps one nullable value of any type in a read-only property.
 */
package holder

class ValueHolder(val value: Any?)
