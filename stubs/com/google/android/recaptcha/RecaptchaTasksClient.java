/*
 * Stand-in for the reCAPTCHA service's client (not served anywhere, and its server cannot be
 * reached). executeTask answers with a real Task whose token is made from the site key, the
 * action and a random nonce.
 */
package com.google.android.recaptcha;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class RecaptchaTasksClient {
    private final String siteKey;

    RecaptchaTasksClient(String siteKey) {
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action, long timeout) {
        String claims = siteKey + "|" + action.getAction() + "|" + UUID.randomUUID();
        return Tasks.forResult(Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }
}
