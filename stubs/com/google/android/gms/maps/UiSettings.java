// Stand-in for the maps SDK's UiSettings: the stand-in map shows no toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
