package com.mivaria.operate.im.port.api;

/**
 * One message the IM service pushed; its content is handed to the chat page as it is.
 */
public class PushResult {

    private final String content;

    public PushResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
