package vn.valbetia.shopadmin.task.print.print_text.tools;

import java.util.ArrayList;

public class PrintTextEpsonControl extends PrintTextControl {

    /*
         * Viết hàm  đặt khoảng cách dòng (ESC 3 n) rồi gửi text.
         * input   String , byte
         * output  ArrayList byte[]
    */

    public ArrayList<byte[]> sendSpaceRowEpson(String lineSpacing , byte end) {
        ArrayList<byte[]> arrAllByte = new ArrayList<>();


        if (end > 0 && end < 100) {
            arrAllByte.add(new byte[]{0x1B, 0x33, end});
        } else {

            arrAllByte.add(new byte[]{});
        }


        arrAllByte.add(lineSpacing.getBytes());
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

    public String printSafeAreaWithSize(String text, int width, int porter , byte end, Boolean isVNId) {
        String result = text;
        ArrayList<String> listString;
        if (text.length() <= width + porter + 1) {
            result = changeTextSuportUnicode(text, isVNId);
        } else {
            text = text.replace('\n', ' ');
            listString = splitString(text, width + porter);

            String temp = "";
            for (String x : listString) {
                x = changeTextSuportUnicode(x , isVNId);
                temp += x + "\n";
            }

            result = temp;

        }



        return result;
    }

}
