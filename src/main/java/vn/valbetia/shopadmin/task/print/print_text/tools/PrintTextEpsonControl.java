/*
 * Builds text for Epson receipt printers on top of the shared helpers. One method puts a
 * line-spacing command and text into byte chunks. The other fits a string to a width by wrapping
 * it at spaces, and strips accents when Unicode printing is off.
 */
package vn.valbetia.shopadmin.task.print.print_text.tools;

import java.util.ArrayList;

public class PrintTextEpsonControl extends PrintTextControl {

    /*
         * Viết hàm  đặt khoảng cách dòng (ESC 3 n) rồi gửi text.
         * input   String , byte
         * output  ArrayList byte[]
    */

    public ArrayList<byte[]> sendSpaceRowEpson(String text , byte lineSpacing) {
        ArrayList<byte[]> arrAllByte = new ArrayList<>();


        if (lineSpacing > 0 && lineSpacing < 100) {
            // ESC 3 n is sent only for values 1 to 99; otherwise an empty chunk takes its place,
            // so the list always has three entries.
            arrAllByte.add(new byte[]{0x1B, 0x33, lineSpacing});
        } else {

            arrAllByte.add(new byte[]{});
        }


        arrAllByte.add(text.getBytes());
        arrAllByte.add(new byte[]{});



        return arrAllByte;

    }


    /*
         * Viết hàm  printSafeAreaWithSize
         * input
         *  String
         *  int
         *  int
         * output  String
    */

    public String printSafeAreaWithSize(String text, int width, int extraWidth , byte end, Boolean textFormatUnicode) {
        String result = text;
        ArrayList<String> listString;
        // With width 30 and extraWidth 2, text of up to 33 characters only gets accent handling;
        // longer text is split into lines of at most 32, each ending in a newline.
        if (text.length() <= width + extraWidth + 1) {
            result = changeTextSuportUnicode(text, textFormatUnicode);
        } else {
            text = text.replace('\n', ' ');
            listString = splitString(text, width + extraWidth);

            String wrapped = "";
            for (String line : listString) {
                line = changeTextSuportUnicode(line , textFormatUnicode);
                wrapped += line + "\n";
            }

            result = wrapped;

        }



        return result;
    }

}
