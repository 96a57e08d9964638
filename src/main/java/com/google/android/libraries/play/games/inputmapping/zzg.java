/*
 * Builds the ke value for x4.zza from this app's package name, its version code and name when they
 * can be found, and a fixed version string. Those fields go into a yd builder, which is wrapped in
 * vd and attached to ke under the extension key vd.zza.
 */
package com.google.android.libraries.play.games.inputmapping;

import android.content.Context;

import com.google.android.libraries.play.games.internal.je;
import com.google.android.libraries.play.games.internal.ke;
import com.google.android.libraries.play.games.internal.lg;
import com.google.android.libraries.play.games.internal.ud;
import com.google.android.libraries.play.games.internal.vd;
import com.google.android.libraries.play.games.internal.x4;
import com.google.android.libraries.play.games.internal.yd;
import com.google.android.libraries.play.games.internal.zd;

final class zzg implements x4 {
    private final zzb zzb;
    private final Context zza;

    zzg(Context context, zzb utils) {
        this.zzb = utils;
        this.zza = context;
    }

    @Override
    public final ke zza() {
        zzb utils = this.zzb;
        yd builder = zd.D();
        Integer versionCode = utils.zzc(this.zza);
        // Optional fields are set only when the PackageManager lookup succeeded; otherwise they
        // are left unset.
        if (versionCode != null) {
            builder.p(versionCode);
        }
        String versionName = this.zzb.zzb(this.zza);
        if (versionName != null) {
            builder.o(versionName);
        }
        // A fixed string, not read from the package.
        builder.q("1.1.1-beta");
        builder.n(this.zza.getPackageName());
        je infoBuilder = ke.F();
        lg extension = vd.zza;
        ud builder2 = vd.D();
        builder2.n(builder);
        // The vd built from the filled yd builder is stored under extension vd.zza.
        infoBuilder.o(extension, (vd) builder2.zzw());
        return (ke) infoBuilder.zzw();
    }
}
