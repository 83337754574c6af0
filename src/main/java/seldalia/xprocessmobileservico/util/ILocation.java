/*
 * Callback that receives a device location, or null when none could be obtained.
 */
package seldalia.xprocessmobileservico.util;

import android.location.Location;

public interface ILocation {
    public void onLocation(Location location);
}
