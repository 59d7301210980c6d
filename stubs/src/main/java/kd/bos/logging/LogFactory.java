// Stand-in for the host platform's log factory: messages go to standard error.
package kd.bos.logging;

/**
 * Each {} takes the next argument's text; a Throwable argument is appended instead.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            private void write(String level, String message, Object... args) {
                String text = String.valueOf(message);
                for (Object arg : args) {
                    text = arg instanceof Throwable ? text + " " + arg : text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + name + ": " + text);
            }
        };
    }
}
