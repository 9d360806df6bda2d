// Stand-in of the host platform (kd.bos): fills a log message's "{}" placeholders.
package kd.bos.logging;

final class Logs {
    private Logs() {
    }

    static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
