/*
 * Two static helpers that build an event through ulexLogger of the given dk type and return the
 * built zzao. zza passes clearcutLogTypes through zzao.a. zzb uses zzao.a(null) and also attaches
 * the given inputMapStats under the extension key xd.zza. Both catch any RuntimeException, record
 * a message with the cause, and return zzao.a(null) instead of rethrowing.
 */
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.internal.be;
import com.google.android.libraries.play.games.internal.dk;
import com.google.android.libraries.play.games.internal.k8;
import com.google.android.libraries.play.games.internal.lg;
import com.google.android.libraries.play.games.internal.t4;
import com.google.android.libraries.play.games.internal.v3;
import com.google.android.libraries.play.games.internal.wd;
import com.google.android.libraries.play.games.internal.xd;
import com.google.android.libraries.play.games.internal.y3;
import com.google.android.libraries.play.games.internal.zzao;

final class zzh {

    static zzao zza(y3 ulexLogger, dk type, zzao clearcutLogTypes) {
        try {
            // The same chain as in zzb, with no extension added.
            v3 builder = (v3) ulexLogger.b(zzao.a(clearcutLogTypes)).a(type);
            return (zzao) builder.g();
        } catch (RuntimeException e) {
            ((k8) ((k8) ((k8) zzi.zzb_2.b()).b(e)).c("com/google/android/libraries/play/games/inputmapping/UlexLoggerFactoryImpl$InputSdkUlexLogger", "logWithCause", 150, "UlexLoggerFactoryImpl.java"))
                    .zzr("Runtime exception found when attempting to log ulex event");
            // Callers get a fallback value here even for a null ulexLogger, because the
            // NullPointerException it causes is a RuntimeException and is caught.
            return zzao.a(null);
        }
    }

    static zzao zzb(y3 ulexLogger, dk type, be inputMapStats) {
        try {
            t4 builder = (v3) ulexLogger.b(zzao.a(null)).a(type);
            lg extension = xd.zza;
            wd statsBuilder = xd.D();
            statsBuilder.n(inputMapStats);
            // The stats, wrapped in xd, are attached under extension xd.zza before the event is
            // built.
            v3 eventWithStats = (v3) builder.b(extension, (xd) statsBuilder.zzw());
            return (zzao) eventWithStats.g();
        } catch (RuntimeException e) {
            ((k8) ((k8) ((k8) zzi.zzb_2.b()).b(e)).c("com/google/android/libraries/play/games/inputmapping/UlexLoggerFactoryImpl$InputSdkUlexLogger", "logInputMapStats", 174, "UlexLoggerFactoryImpl.java"))
                    .zzr("Runtime exception found when attempting to log ulex event");
            return zzao.a(null);
        }
    }
}
