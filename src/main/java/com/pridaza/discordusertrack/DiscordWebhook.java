/*
 * Sends one message as a JSON HTTP POST to the URL given at construction. The setters only store
 * content, username and avatar URL. execute joins them into the body, writes it as UTF-8 and turns
 * any reply status of 400 or above into an IOException, so the setters must run before it.
 */
package com.pridaza.discordusertrack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a message to a Discord webhook
 */
public class DiscordWebhook {

    private final String url;
    private String content;
    private String username;
    private String avatarUrl;

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /** The values go into the JSON as they are, so the caller's escapes such as \n stay */
    public void execute() throws IOException {
        // A field that was never set joins as the word null inside quotes, so the post carries
        // that text rather than a JSON null.
        String json = "{\"content\": \"" + this.content + "\", \"username\": \"" + this.username + "\", \"avatar_url\": \"" + this.avatarUrl + "\"}";

        HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "DiscordUserTrack");
        // Without doOutput, getOutputStream refuses to give a body stream.
        connection.setDoOutput(true);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
        }

        if (connection.getResponseCode() >= 400) {
            throw new IOException("Discord answered " + connection.getResponseCode());
        }
    }
}
