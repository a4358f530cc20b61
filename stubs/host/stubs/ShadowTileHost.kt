// Stand-in for the system UI that hosts Quick Settings tiles: under Robolectric
// TileService.startActivityAndCollapse(PendingIntent) reaches no host. This shadow sends the
// PendingIntent, so the activity starts as on a device.
package stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileHost : ShadowTileService() {
    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        // Only sends the intent, whereas on a device the Quick Settings panel also collapses.
        pendingIntent.send()
    }
}
