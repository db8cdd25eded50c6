package vn.valbetia.shopadmin.task.print.print_text.tools;

import java.util.ArrayList;

public abstract class PrintTextControl {

    public byte[] initPrintFormat(byte[] data ){
        return data;
    }


    public String setPadding(int value){
        String resultPadding = "";
        switch (value){
            case 0:
                resultPadding = "";
                break;
            case 1:
                resultPadding = " ";
                break;
            case 2:
                resultPadding = "  ";
                break;
            case 3:
                resultPadding = "   ";
                break;
            case 4:
                resultPadding = "    ";
                break;
            case 5:
                resultPadding = "     ";
                break;
        }

        return resultPadding;
    }



    /*
        * Chuyển string thành byte[], bỏ dấu nếu không in unicode
        * input          :String , Boolean
        * output         :byte[]
    * */

    public byte[] changeTextToByte(String text,Boolean textFormatUnicode){
        if(textFormatUnicode){
            return text.getBytes();
        }else {
            text = VNCharacterUtils.removeAccent(text);
            return text.getBytes();
        }
    }

    /*
       * Viết hàm  dùng để chuyển sang không dấu phục vụ cho in VN
       * input          :String , Boolean
       * output         :String
       * */

    public String changeTextSuportUnicode(String text,Boolean textFormatUnicode){
        if(textFormatUnicode){
            return text;
        }else {
            text = VNCharacterUtils.removeAccent(text);
            return text;
        }
    }

    /*
         * Viết hàm addSpaceRight
         * input:  String
         * output: String
     */

    public String addSpaceRight(String result, int length) {// thêm dấu cách vào phải chữ

        int n = length - result.length();// tính ra vị trí cần canh chỉnh

        for (int i = 0; i < n; i++)//tạo ra một chuỗi có vị trí cần canh chỉnh dấu cách.
        {
            result += " ";
        }

        return result;
    }


    /*
         * Viết hàm addSpaceLeft
         * input:  String
         * output: String
    */

    public String addSpaceLeft(String result, int length) {// thêm dấu cách vào trái chữ

        int n = length - result.length();// tính ra vị trí cần canh chỉnh

        String space = "";
        for (int i = 0; i < n; i++)//tạo ra một chuỗi có vị trí cần canh chỉnh dấu cách.
        {
            space += " ";
        }

        result = space + result;
        return result;

    }

    /*
         * Viết hàm alignTextCenter
         * input    String
         * output   String
    */

    public String alignTextCenter(String text, int width) {

        int n = (width - text.length()) / 2;

        String space = "";

        for (int i = 0; i < n; i++) {
            space += " ";
        }

        return space + text;
    }

    /*
         * Viết hàm  Hàm này dùng để chia string dài ra nhỏ , chia ở vị trí các dấu cách bao nhiêu chữ sẽ phân tách.
         * input    String,int
         * output   ArrayList(String)
    */

    public ArrayList<String> splitString(String text, int maxLength) {

        text = text.replace('\n', ' ');

        ArrayList<String> list = new ArrayList<>();


        String[] words = text.split(" ");

        for (int i = 0; i < words.length; i++) {
            String line = words[i];

            if (line.length() > maxLength) {
                list.add(line.substring(0, maxLength));

                words[i] = line.substring(maxLength);
                i--;
                continue;
            }

            try {
                if (i == words.length - 1) {
                    list.add(line);
                    break;
                }

                for (int j = i + 1; j < words.length; j++) {
                    if (line.length() + words[j].length() + 1 <= maxLength) {
                        line = line + " " + words[j];
                        i = j;
                    } else {
                        break;
                    }
                }
                list.add(line);
            } catch (Exception e) {
            }
        }

        return list;
    }


    /*
       * Viết hàm  Hàm này dùng để chia string dài ra nhỏ , chia ở vị trí các dấu cách bao nhiêu chữ sẽ phân tách.
       * separatorLength: số ký tự cộng thêm khi ghép từ tiếp theo vào dòng.
       * input    String,int,int
       * output   ArrayList(String)
  */

    public ArrayList<String> splitStringFontLarge(String text, int maxLength , int separatorLength) {

        text = text.replace('\n', ' ');

        ArrayList<String> list = new ArrayList<>();


        String[] words = text.split(" ");

        for (int i = 0; i < words.length; i++) {
            String line = words[i];

            if (line.length() > maxLength) {
                list.add(line.substring(0, maxLength));

                words[i] = line.substring(maxLength);
                i--;
                continue;
            }

            try {
                if (i == words.length - 1) {
                    list.add(line);
                    break;
                }

                for (int j = i + 1; j < words.length; j++) {
                    if (line.length() + words[j].length() + separatorLength <= maxLength) {
                        line = line + " " + words[j];
                        i = j;
                    } else {
                        break;
                    }
                }
                list.add(line);
            } catch (Exception e) {
            }
        }

        return list;
    }

    /*
         * Viết hàm  convertListColectionToByte
         * input    ArryList<byte[]>
         * output   byte[]
    */
    public byte[] convertListColectionToByte(ArrayList<byte[]> chunks) {
        ArrayList<Byte> listByte = new ArrayList<>();
        for (byte[] chunk : chunks) {
            for (byte b : chunk)
                listByte.add(b);
        }

        byte[] buffer = new byte[listByte.size()];

        for (int i = 0; i < listByte.size(); i++) {
            buffer[i] = listByte.get(i);

        }
        return buffer;
    }


}
