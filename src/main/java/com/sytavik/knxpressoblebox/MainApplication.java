package com.sytavik.knxpressoblebox;

import android.app.Application;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Richtet das Logging (SLF4J über logback-android) ein: die Logdatei liegt im Ordner LOG_HOME,
 * dessen Pfad unter dem Namen aus R.string.key_LogHome als System-Property steht.
 */
public class MainApplication extends Application {

    /**
     * Created at class load, before onCreate runs; the tests show it follows the root logger's
     * level.
     */
    public static org.slf4j.Logger Logger = LoggerFactory.getLogger("");

    @Override
    public void onCreate() {
        super.onCreate();
        String log_Home = new File(getFilesDir(), "Logger").getAbsolutePath();
        // Set before the appender exists, so other code and tests can find the folder through this
        // property.
        System.setProperty(getString(R.string.key_LogHome), log_Home);

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() drops any earlier logback configuration, so only the file appender below writes.
        context.reset();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %msg%n");
        // The encoder must be started before the appender that uses it.
        encoder.start();
        FileAppender<ILoggingEvent> datei = new FileAppender<>();
        datei.setContext(context);
        datei.setFile(log_Home + File.separator + "sytaVik_Blebox.log");
        datei.setEncoder(encoder);
        // FileAppender creates the missing Logger folder itself when it starts.
        datei.start();
        context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(datei);
    }

    /**
     * Level des gesamten Loggings setzen (TRACE, DEBUG, INFO, WARN, ERROR, OFF); unbekannt = DEBUG.
     */
    public static void setLoggerLevel(String level) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.toLevel(level));
    }
}
