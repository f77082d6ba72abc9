/*
 * Writes a request's argument Bundle into a Parcel behind a leading 1. The test's binder reads
 * that int and unparcels the Bundle only when it is 1.
 */
package parcels

import android.os.Parcel
import requests.RemoteRequest

object ParcelCodec {
    // As AIDL writes a non-null Parcelable argument: a 1, then its contents.
    fun write(parcel: Parcel, request: RemoteRequest) {
        parcel.writeInt(1)
        request.arguments.writeToParcel(parcel, 0)
    }
}
