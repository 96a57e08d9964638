/*
 * Bridges Unity to the reCAPTCHA tasks client, turning calls from Unity into reCAPTCHA actions and
 * sending each outcome back through UnitySendMessage. Execute and Prepare record the receiving
 * GameObject, then either use the cached taskClient or fetch one first through
 * fetchClientAndExecute. Task callbacks are bound to the current Activity and end in sendResult.
 * sendResult delivers one tab-separated string of tag, "ok" or "ng", and a token or error text.
 */
package com.galnenia.plugin.recaptcha;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.unity3d.player.UnityPlayer;

public class RecaptchaPlugin {

    /**
     * Receiver of every result, overwritten by each Execute or Prepare call; while it is null,
     * sendResult drops every outcome.
     */
    private String gameObjectName = null;

    /**
     * Cached after a successful fetch and cleared when a fetch fails, so a later Execute either
     * reuses it or fetches again.
     */
    private RecaptchaTasksClient taskClient = null;

    private void executeTask(String tag, String action, long timeout) {
        Activity activity = UnityPlayer.currentActivity;
        RecaptchaTasksClient client = taskClient;
        // Either missing piece ends the request at once with an "ng" result instead of a callback.
        if (activity == null || client == null) {
            sendResult(tag, "ng", "client is not ready");
            return;
        }
        Task<String> result = client.executeTask(RecaptchaAction.custom(action), timeout);

        // Listeners registered with an Activity are removed when that Activity stops, so a result
        // arriving afterwards is never delivered.
        result.addOnSuccessListener(activity, (token) -> onTaskSuccess(tag, token));
        result.addOnFailureListener(activity, (e) -> onTaskFailure(tag, e));
    }

    private void fetchClientAndExecute(String siteKey, String tag, String action, long timeout) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendResult(tag, "ng", "activity is null");
            return;
        }

        // The client is fetched with the Application context, not the Activity.
        Task<RecaptchaTasksClient> result = Recaptcha.fetchTaskClient(activity.getApplication(), siteKey);

        result.addOnSuccessListener(activity, (client) -> onClientReady(tag, action, timeout, client));

        result.addOnFailureListener(activity, (e) -> onClientFetchFailure(tag, e));
    }

    private void sendResult(String tag, String status, String result) {
        // A null tag marks a prepare-only request, which never reports back.
        if (tag == null) return;

        if (gameObjectName == null) return;

        // For tag "login", status "ok" and token "abc" this sends "login\tok\tabc"; a null result
        // leaves the third field empty.
        String resultParam = tag + "\t" + status + "\t" + (result != null ? result : "");
        UnityPlayer.UnitySendMessage(gameObjectName, "OnRecaptchaResult", resultParam);
    }

    private void onTaskSuccess(String tag, String token) {
        sendResult(tag, "ok", token);
    }

    private void onTaskFailure(String tag, Exception e) {
        sendResult(tag, "ng", "executeTask : " + e.getMessage());
    }

    private void onClientReady(String tag, String action, long timeout, RecaptchaTasksClient client) {
        // Cached before the tag check, so a prepare-only fetch still fills the cache.
        taskClient = client;
        // A null tag means the client was only being prepared
        if (tag != null) {
            executeTask(tag, action, timeout);
        }
    }

    private void onClientFetchFailure(String tag, Exception e) {
        taskClient = null;
        sendResult(tag, "ng", "fetchTaskClient : " + e.getMessage());
    }

    public void Execute(String gameObjectName, String siteKey, String tag, String action, long timeout) {
        this.gameObjectName = gameObjectName;
        if (this.taskClient != null) {
            executeTask(tag, action, timeout);
        } else {
            fetchClientAndExecute(siteKey, tag, action, timeout);
        }
    }

    public void Prepare(String gameObjectName, String siteKey) {
        this.gameObjectName = gameObjectName;
        if (this.taskClient != null) return;

        // Passes a null tag and action with timeout 0; onClientReady then only stores the client.
        fetchClientAndExecute(siteKey, null, null, 0);
    }
}
