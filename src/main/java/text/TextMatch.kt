/*
 * Compiles a regular expression on every call and tests the text against it.
 */
package text

import java.util.regex.Pattern

object TextMatch {
    // True when the pattern is found anywhere in the text.
    fun matches(text: String, pattern: String): Boolean = Pattern.compile(pattern).matcher(text).find()
}
