/*
 * Stand-in for the reCAPTCHA service's entry point (not served anywhere, and its server cannot be
 * reached). fetchTaskClient answers with a real Task: a blank site key fails it, any other gives
 * a client for that key.
 */
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {
    public static Task<RecaptchaTasksClient> fetchTaskClient(Application application, String siteKey) {
        if (siteKey == null || siteKey.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("site key is blank"));
        }
        return Tasks.forResult(new RecaptchaTasksClient(siteKey));
    }
}
