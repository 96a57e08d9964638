/*
 * Checks that the reCAPTCHA plugin reports each Execute result to the named Unity object as one
 * tab-separated message. The message holds the action, then "ok" with a token or "ng" with an
 * error text. Tasks complete through the main looper, so results() idles it before reading what
 * was sent.
 */
package com.galnenia.plugin.recaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnenia.Launch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecaptchaPluginTest {
    private final RecaptchaPlugin plugin = new RecaptchaPlugin();

    /** The results sent to Receiver once the tasks have completed, without the method name. */
    private static List<String> results() {
        // Runs pending main-looper work so finished task callbacks have sent their messages;
        // "Receiver.OnRecaptchaResult(login\tok\tabc)" becomes "login\tok\tabc".
        shadowOf(Looper.getMainLooper()).idle();
        return Launch.sentToUnity().stream().filter(m -> m.startsWith("Receiver.OnRecaptchaResult("))
                .map(m -> m.substring("Receiver.OnRecaptchaResult(".length(), m.length() - 1)).collect(Collectors.toList());
    }

    @Test
    public void executeSendsAToken() {
        Launch.activity(null);
        plugin.Execute("Receiver", "site-key", "login", "LOGIN", 10000);
        assertEquals(1, results().size());
        assertTrue(results().get(0), results().get(0).matches("login\tok\t[\\w-]+"));
    }

    @Test
    public void preparedClientIsReused() {
        Launch.activity(null);
        plugin.Prepare("Receiver", "site-key");
        assertEquals(List.of(), results());
        // The empty site key still succeeds here only because the client made by Prepare is used.
        plugin.Execute("Receiver", "", "buy", "PURCHASE", 10000);
        assertTrue(results().get(0), results().get(0).startsWith("buy\tok\t"));
    }

    @Test
    public void failuresAreSentAsNg() {
        Launch.activity(null);
        plugin.Execute("Receiver", " ", "login", "LOGIN", 10000);
        assertEquals(List.of("login\tng\tfetchTaskClient : site key is blank"), results());

        // With no current activity, the next Execute is reported as a failure.
        UnityPlayer.currentActivity = null;
        plugin.Execute("Receiver", "site-key", "retry", "LOGIN", 10000);
        // Index 1, since the recorded messages still hold the blank-key failure from above.
        assertEquals("retry\tng\tactivity is null", results().get(1));
    }
}
