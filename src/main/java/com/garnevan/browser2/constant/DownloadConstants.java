/*
 * Integer codes for download task states and error kinds, plus the default number of chunks per
 * download and the name of the folder that holds chunk files.
 */
package com.garnevan.browser2.constant;

public class DownloadConstants {
    public static final int INIT = 0;
    public static final int READY = 1;
    public static final int DOWNLOADING = 2;
    public static final int PAUSED = 3;
    public static final int DOWNLOAD_FINISHED = 4;
    public static final int END = 5;
    public static final int ERROR_INVALID_URL = 6;
    public static final int ERROR_IO_GENERAL = 1;
    public static final int ERROR_LINK_BROKEN = 2;
    public static final int ERROR_UNHANDLED_HTTP_RESPONSE_CODE = 3;
    public static final int ALL = 7;
    public static final int STARTING = 8;

    public static final int DEFAULT_CHUNKS = 4;
    /**
     * The leading dot makes the folder hidden by convention in file listings.
     */
    public static final String CHUNK_FOLDER = ".temp";
}
