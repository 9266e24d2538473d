/*
 * Reads a text asset into a list of its distinct trimmed lines, using an insertion-ordered set so
 * duplicates drop out while file order is kept.
 */
package org.cocos2dx.lib.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class TxtFileReader {
    // The asset's distinct non-blank lines, trimmed, in file order, at most maxCount of them.
    public static List<String> getUniqueUrls(Context context, String assetName, int maxCount) throws IOException {
        LinkedHashSet<String> lines = new LinkedHashSet<String>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            // The size check comes before readLine, so reading stops as soon as maxCount lines are
            // kept; a maxCount of zero or less gives an empty list.
            while (lines.size() < maxCount && (line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return new ArrayList<String>(lines);
    }
}
