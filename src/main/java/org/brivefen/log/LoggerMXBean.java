/*
 * Management interface for a logger: it reads display flags and the date format, reads and sets
 * the log file and its size limit, and reads and sets levels by logger name.
 */
package org.brivefen.log;

public interface LoggerMXBean {

    boolean getShowThreadName();

    boolean getShowLogName();

    boolean getShowLogShortName();

    boolean getShowDate();

    String getDateFormat();

    String getLogFile();

    void setLogFile(String logFile);

    long getLogFileSize();

    void setLogFileSize(long size);

    String getLogLevel(String name);

    void setLogLevel(String name, String level);

    /**
     * Both flush and close may throw checked exceptions to the caller.
     */
    void flush() throws Exception;

    void close() throws Exception;
}
