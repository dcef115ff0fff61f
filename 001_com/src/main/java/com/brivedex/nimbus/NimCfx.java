/*
 * Reads configuration like NimConfig, but getParser supplies NimCfxParser, whose unmatched-key
 * hook quietly skips the tokens clear, delete and overwrite and any text beginning with #.
 * Everything else goes to the base parser's handling.
 */
package com.brivedex.nimbus;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/* Like NimConfig but tolerates some CFX tokens and comment lines. */
public class NimCfx extends NimConfig {
    private static final Set<String> cfxTokens = new HashSet<String>(3) {

        private static final long serialVersionUID = 1L;

        {
            add("clear");
            add("delete");
            add("overwrite");
            add("#");
        }
    };

    @Override
    protected NimConfigParser getParser(String content) {
        return new NimCfxParser(this, content);
    }

    public static class NimCfxParser extends NimConfigParser {

        public NimCfxParser(NimCfx probeCfx, String content) {
            super(probeCfx, content);
        }

        @Override
        protected void handleUnmatchedKey(StringBuilder keyvalue) throws NimException {
            // The key is trimmed and lowercased first, so " Clear " still matches the token set.
            String token = keyvalue.toString().trim().toLowerCase(Locale.ENGLISH);
            if (cfxTokens.contains(token)) {
                return;
            }
            if (token.startsWith("#")) {
                return;
            }

            // Any other unmatched key falls back to the NimConfigParser handling.
            super.handleUnmatchedKey(keyvalue);
        }
    }
}
