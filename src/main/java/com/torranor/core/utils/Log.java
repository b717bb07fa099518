package com.torranor.core.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Prove a funcionalidade de grava&ccedil;&atilde;o do log do sistema
 *
 */
public class Log {

    private Logger logger;
    private static Log instance = null;

    /**
     * An empty file name adds no handler, so records go to the parent handlers. With a file,
     * output goes only to that file.
     */
    private Log(Level level, String fileName) {
        // Loggers are shared by name, so every instance works on the same logger.
        logger = Logger.getLogger(getClass().getName());
        logger.setLevel(level);
        // Se tiver o nome do arquivo de LOG
        // ja seta os handlers
        if (!fileName.isEmpty()) {
            try {
                // The file of an earlier instance is closed and replaced by this one.
                for (Handler handler : logger.getHandlers()) {
                    logger.removeHandler(handler);
                    handler.close();
                }
                FileHandler fileHandler = new FileHandler(fileName);
                logger.addHandler(fileHandler);
                SimpleFormatter formatter = new SimpleFormatter();
                fileHandler.setFormatter(formatter);
                logger.setUseParentHandlers(false);
            } catch (IOException e) {
                // Grava a stack trace em um arquivo alternativo
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String stackTraceStr = stringWriter.toString();

                // Used when the log file cannot be opened. Any error while writing this fallback
                // is ignored.
                try {
                    PrintWriter writer = new PrintWriter("GXCDigitalSignLog.txt", "UTF-8");
                    writer.println(stackTraceStr);
                    writer.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Cria a instancia (Singleton) do Log para todo e qualquer uso posterior.
     *
     * @param level Nivel do "problema" do evento
     * @param fileName Nome do arquivo onde o log sera gravado
     */
    public static void createInstance(Level level, String fileName) {
        instance = new Log(level, fileName);
    }

    /**
     * Retorna a instancia do Log.
     *
     * @return A instancia do Log.
     */
    public static Log getInstance() {
        if (instance == null) {
            // The default instance has level OFF, so nothing is logged until createInstance is
            // called.
            instance = new Log(Level.OFF, "");
        }
        return instance;
    }

    /**
     * Logar a stack trace de uma exce&ccedil;&atilde;o.
     *
     * @param throwable Exce&ccedil;&atilde;o a ser rastreada.
     */
    public void logStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String stackTraceStr = stringWriter.toString();
        // Stack traces are logged at FINEST and appear only when the level is FINEST or ALL.
        log(Level.FINEST, stackTraceStr);
    }

    /**
     * Logar uma mensagem.
     *
     * @param level N&iacute;vel de gravidade do evento.
     * @param message Mensagem a ser gravada.
     */
    public void log(Level level, String message) {
        logger.log(level, message);
    }

}
