/*
 * Declares file-access hooks that an implementer supplies, working on local paths and URIs and
 * converting between the two.
 */
package com.baidu.library;

public interface FileCallback {
    int onOpenFile(String file_path, String open_mode);
    boolean onFileExist(String localPath, boolean is_uri);
    int onRemoveFile(String localPath, boolean is_uri);
    long onDiskSpareSpace(String localPath);
    String onFilesystemName(String localPath);
    String onConvertUri2Path(String uri);
    String onConvertPath2Uri(String localpath, boolean is_uri);
}
