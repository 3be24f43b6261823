// Stand-in for the Cocos2d-x engine's plug-in registry (the host program, not rebuilt here):
// the game activity hands each dialog answer on to the registered listeners.
package org.cocos2dx.plugin;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static final List<PluginListener> listeners = new ArrayList<>();

    public static void addListener(PluginListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        listeners.remove(listener);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : new ArrayList<>(listeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : new ArrayList<>(listeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
