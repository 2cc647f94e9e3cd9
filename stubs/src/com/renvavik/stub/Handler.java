package com.renvavik.stub;

/**
 * Stand-in server: answers one action; a JSONObject becomes JSON, a String an HTML page, a byte[]
 * a download.
 */
public interface Handler {
    Object handle(Req req) throws Exception;
}
