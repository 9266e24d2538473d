package org.cocos2dx.lib.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Common {
    // Copies an asset to filePath, replacing the file. IOException when the asset is missing.
    public static void copyAssetResource2File(Context context, String assetName, String filePath) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
