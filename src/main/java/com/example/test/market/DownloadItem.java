/*
 * Holds a download's source URL, local path, progress value and file name.
 */
package com.example.test.market;

public class DownloadItem {
    public String url;
    public String filePath;
    public long percent;
    public String fileName;
}
