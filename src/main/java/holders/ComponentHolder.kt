/*
 * Holds one nullable Component reference so it can be passed to other code.
 */
package holders

import components.Component

class ComponentHolder(val component: Component?)
