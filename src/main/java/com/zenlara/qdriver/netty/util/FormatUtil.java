/*
 * Pretty-prints a JSON string through NLog; the parse runs even with DEBUG off, and malformed JSON
 * throws JsonSyntaxException.
 */
package com.zenlara.qdriver.netty.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenlara.qdriver.netty.NLog;

public class FormatUtil {
    /**
     * Logs the json indented.
     */
    public static void printJson(String json) {
        NLog.e(new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json)));
    }
}
