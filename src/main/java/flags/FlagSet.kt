package flags

/**
 * A set of int flags.
 */
class FlagSet : HashSet<Int>()
