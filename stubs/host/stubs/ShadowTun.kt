// Stand-in for the device's TUN: under Robolectric VpnService.Builder.establish() returns null.
// This shadow gives the service a real fd to read (one end of ParcelFileDescriptor.createPipe()) and
// keeps the other end as appSide, where a test or the example writes what apps would send.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTun {
    companion object {
        /** The apps' end of the last TUN established. */
        @JvmStatic
        var appSide: ParcelFileDescriptor? = null
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        // The read end goes to the service, so its writes fail, unlike a device TUN.
        val (tun, apps) = ParcelFileDescriptor.createPipe()
        appSide = apps
        return tun
    }
}
