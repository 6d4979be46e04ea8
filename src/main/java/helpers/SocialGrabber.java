/*
 * Posts a message to the caller's own wall on Facebook or Vkontakte through the networks' HTTP
 * APIs. The post runs as a future on the social network pool, so when the network refuses it or
 * cannot be reached, callers get a failed future rather than a thrown exception. setting picks
 * each base URL from the environment, which lets the tests aim the calls at stub servers. encode
 * form-encodes every value.
 */
package helpers;

import akka.dispatch.Futures;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import constants.SocialNetworks;

import executors.BigBird;

import identity.Token;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

/**
 * Calls the APIs of the social networks, at the base URLs of the settings FACEBOOK_API_URL and
 * VKONTAKTE_API_URL.
 */
public class SocialGrabber {
    private static final Logger logger = LoggerFactory.getLogger(SocialGrabber.class);
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Sent as the v parameter; only the Vkontakte branch adds it.
     */
    private static final String VKONTAKTE_API_VERSION = "5.131";

    /**
     * Posts one message with the event code, the rank and the scores on the owner's wall.
     */
    public static Future<Void> shareOnOwnWall(final SocialNetworks network, final String eventCode, final String locale,
                                              final String socialAccessToken, final String rank, final int scores, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                logger.info("shareOnOwnWall : network : " + network.name() + " : locale : " + locale);

                // Example: event level-up, rank Apprentice and scores 149 give the message
                // level-up : Apprentice : 149.
                String message = eventCode + " : " + rank + " : " + scores;
                // Both networks read the token and the message from the same form body; a null
                // token is sent as an empty value.
                String form = "access_token=" + encode(socialAccessToken) + "&message=" + encode(message);

                String url;
                if (network == SocialNetworks.Facebook)
                    url = setting("FACEBOOK_API_URL", "https://graph.facebook.com") + "/me/feed";
                else if (network == SocialNetworks.Vkontakte) {
                    url = setting("VKONTAKTE_API_URL", "https://api.vk.com") + "/method/wall.post";
                    form = form + "&v=" + VKONTAKTE_API_VERSION;
                } else
                    throw new IllegalArgumentException("Error : shareOnOwnWall : There is no such network : " + network.name());

                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form))
                        .build();
                // send blocks this pool thread until the response arrives, and a connection error
                // fails the future.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Facebook refuses with an HTTP error, Vkontakte with an error object.
                JsonNode answer = new ObjectMapper().readTree(response.body());
                // A reply that is not JSON already fails in readTree above, which also ends the
                // future with an error.
                if (response.statusCode() >= 400 || answer.has("error"))
                    throw new IllegalStateException("Error : shareOnOwnWall : " + network.name() + " refused the post : " + response.body());

                return null;
            }
        }, BigBird.socialNetworkExecutionContext());
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private static String encode(String value) {
        // Example: a space becomes + and a colon becomes %3A, the encoding a form body expects.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
