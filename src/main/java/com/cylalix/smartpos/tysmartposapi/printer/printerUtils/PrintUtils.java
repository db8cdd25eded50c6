package com.cylalix.smartpos.tysmartposapi.printer.printerUtils;

/**
 * Print scripts for the printer service's template printing.
 */
public class PrintUtils {

    /**
     * A script is one command per line; the template takes them "\n"-separated, without blank
     * lines or surrounding spaces.
     */
    public static String convertCmdToTemplateFormat(String cmd) {
        StringBuilder template = new StringBuilder();
        for (String line : cmd.split("\r?\n")) {
            if (line.trim().length() > 0)
                template.append(line.trim()).append('\n');
        }
        return template.toString();
    }
}
