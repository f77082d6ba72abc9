/*
 * Wraps the Bundle of arguments that one remote call sends.
 */
package requests

import android.os.Bundle

class RemoteRequest(val arguments: Bundle)
