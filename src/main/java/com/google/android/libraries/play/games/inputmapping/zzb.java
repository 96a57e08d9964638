/*
 * Helpers for the input-mapping code: one shared instance, usage counts for an InputMap's groups
 * and actions, the app's version name and code, and the Application behind a Context. zze builds
 * on zzf. It takes zzf's counts over the input groups, then adds the reserved-controls count and a
 * checked remapping option. Lookups that fail return null instead of throwing, after a message is
 * recorded through zza.
 */
package com.google.android.libraries.play.games.inputmapping;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.internal.ae;
import com.google.android.libraries.play.games.internal.be;
import com.google.android.libraries.play.games.internal.ee;
import com.google.android.libraries.play.games.internal.k8;
import com.google.android.libraries.play.games.internal.n8;

import java.util.List;

final class zzb {
    private static final n8 zza = n8.j("com/google/android/libraries/play/games/inputmapping/InputMappingUtils");
    private static zzb zzb;

    private zzb() {}

    /**
     * Created on the first call and reused on every later one.
     */
    static zzb zza() {
        if (zzb == null) {
            zzb = new zzb();
        }
        return zzb;
    }

    static be zze(InputMap inputMap) {
        int inputRemappingOption = ee.a(inputMap.inputRemappingOption());
        // A converted option of 0 counts as invalid. The raw value is reported in a message, and
        // the option falls back to 1.
        if (inputRemappingOption == 0) {
            ((k8) ((k8) zza.b()).c("com/google/android/libraries/play/games/inputmapping/InputMappingUtils", "getInputMapStats", 114, "InputMappingUtils.java")).a("Inputmapping: found InputMap with invalid remapping option: %d", inputMap.inputRemappingOption());
            inputRemappingOption = 1;
        }
        // Group and action counts come from zzf, and the reserved-control count and the option are
        // set on that same builder.
        ae builder = (ae) zzf(inputMap.inputGroups()).e();
        builder.u(inputMap.reservedControls().size());
        builder.v(inputRemappingOption);
        return (be) builder.zzw();
    }

    // Counts key, mouse and remapping usage over all groups and their actions
    static be zzf(List<InputGroup> inputGroups) {
        int singleKeyActions = 0;
        int multiKeyActions = 0;
        int mouseActions = 0;
        int remappableActions = 0;
        int remappableGroups = 0;
        int totalActions = 0;
        // Example: group G1 (option 1) holds action A with one keycode (option 1) and action B
        // with three keycodes plus a mouse action (option 2), and group G2 (option 2) is empty.
        // That gives single 1, multi 1, mouse 1, remappable actions 1, remappable groups 1, total
        // actions 2 and 2 groups.
        for (InputGroup inputGroup : inputGroups) {
            totalActions += inputGroup.inputActions().size();
            for (InputAction action : inputGroup.inputActions()) {
                InputControls inputControls = action.inputControls();
                // An action with no keycodes falls in neither key tally. The mouse tally is
                // separate, so one action can count in both.
                if (inputControls.keycodes().size() == 1) {
                    singleKeyActions++;
                } else if (inputControls.keycodes().size() > 1) {
                    multiKeyActions++;
                }
                if (!inputControls.mouseActions().isEmpty()) {
                    mouseActions++;
                }
                // Every option other than 2 counts as remappable, including 0 or unknown values.
                if (action.inputRemappingOption() != 2) {
                    remappableActions++;
                }
            }
            if (inputGroup.inputRemappingOption() != 2) {
                remappableGroups++;
            }
        }
        ae builder = be.D();
        builder.n(singleKeyActions);
        builder.o(multiKeyActions);
        builder.q(mouseActions);
        builder.r(inputGroups.size());
        builder.s(remappableGroups);
        builder.p(remappableActions);
        builder.t(totalActions);
        return (be) builder.zzw();
    }

    /**
     * Asks PackageManager for this app's own package with no extra flags. A NameNotFoundException
     * becomes null.
     */
    private static final PackageInfo zzg(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ((k8) ((k8) zza.c()).c("com/google/android/libraries/play/games/inputmapping/InputMappingUtils", "getPackageInfo", 105, "InputMappingUtils.java")).zzr("Inputmapping: can not find PackageInfo");
            return null;
        }
    }

    /**
     * Returns null when the package info can't be found.
     */
    final String zzb(Context context) {
        PackageInfo packageInfo = zzg(context);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.versionName;
    }

    /**
     * Returns null when the package info can't be found; the int versionCode is boxed.
     */
    final Integer zzc(Context context) {
        PackageInfo packageInfo = zzg(context);
        if (packageInfo == null) {
            return null;
        }
        return Integer.valueOf(packageInfo.versionCode);
    }

    final Application zzd(Context context) {
        if (context instanceof Application) {
            return (Application) context;
        }
        // Unwrap context wrappers until the application is found
        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Application) {
                return (Application) context;
            }
        }
        k8 logSite = (k8) ((k8) zza.b()).c("com/google/android/libraries/play/games/inputmapping/InputMappingUtils", "getApplication", 90, "InputMappingUtils.java");

        logSite.zzr("Inputmapping: can not find Application from context");
        return null;
    }
}
