/*
 * Adapts an InputRemappingListener to InputMappingManager.RemappingListener. On each remap it
 * records an event through zzh.zza, then decodes the given bytes into an InputMap for the
 * listener.
 */
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.internal.dk;
import com.google.android.libraries.play.games.internal.y3;
import com.google.android.libraries.play.hpe.InputMappingManager;

final class zzd implements InputMappingManager.RemappingListener {
    private final InputRemappingListener zza;
    private final y3 zzb;

    /**
     * A null listener fails here at construction and not later during a callback; ulexLogger isn't
     * checked.
     */
    zzd(InputRemappingListener inputRemappingListener, y3 ulexLogger) {
        if (inputRemappingListener == null) {
            throw new NullPointerException("InputRemappingListener cannot be null.");
        } else {
            this.zza = inputRemappingListener;
            this.zzb = ulexLogger;
        }
    }

    @Override
    public final void onInputMapRemapped(byte[] protoBytes) {
        // The event is recorded before decoding, so it is recorded even if InputMap.zza throws.
        zzh.zza(zzb, dk.BATTLESTAR_INPUT_SDK_REMAPPING_LISTENER_NOTIFIED, null);
        zza.onInputMapChanged(InputMap.zza(protoBytes));
    }
}
