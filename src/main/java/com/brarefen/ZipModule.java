/*
 * Extracts a zip archive into a directory for JavaScript after checking that no entry name would
 * land outside that directory. The promise resolves true after extraction, and false when an entry
 * escapes or zip4j or file I/O throws.
 */
package com.brarefen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ZipModule extends ReactContextBaseJavaModule {

    public ZipModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ZipManager";
    }

    @ReactMethod
    public void unZip(String zipFilePath, String destDirectory, String password, Promise promise) {
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            if (zipFile.isEncrypted()) {
                // The password is applied only to encrypted archives.
                zipFile.setPassword(password);
            }
            if (!entriesStayInside(zipFile, destDirectory)) {
                promise.resolve(false);
                return;
            }
            zipFile.extractAll(destDirectory);
            promise.resolve(true);
        } catch (ZipException e) {
            e.printStackTrace();
            promise.resolve(false);
        } catch (IOException e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    private static boolean entriesStayInside(ZipFile zipFile, String destDirectory) throws ZipException, IOException {
        File baseDir = new File(destDirectory).getCanonicalFile();
        String basePath = baseDir.getPath();
        // The trailing separator keeps a sibling such as /data/appx from passing as inside
        // /data/app.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        List headers = zipFile.getFileHeaders();
        // A null header list leaves nothing to check.
        if (headers == null) {
            return true;
        }
        for (Object header : headers) {
            String name = ((FileHeader) header).getFileName();
            // Canonical paths resolve .. and symbolic links. For example, with destination
            // /data/app, an entry named ../evil resolves to /data/evil, and the whole archive is
            // refused before anything is written.
            String entryPath = new File(baseDir, name).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                return false;
            }
        }
        return true;
    }
}
