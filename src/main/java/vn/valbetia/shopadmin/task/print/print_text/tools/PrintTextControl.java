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

    public ArrayList<String> splitString(String result, int space) {

        result = result.replace('\n', ' ');

        ArrayList<String> list = new ArrayList<>();


        String[] listTemp = result.split(" ");

        for (int i = 0; i < listTemp.length; i++) {
            String temp = listTemp[i];

            if (temp.length() > space) {
                list.add(temp.substring(0, space));

                listTemp[i] = temp.substring(space);
                i--;
                continue;
            }

            try {
                if (i == listTemp.length - 1) {
                    list.add(temp);
                    break;
                }

                for (int j = i + 1; j < listTemp.length; j++) {
                    if (temp.length() + listTemp[j].length() + 1 <= space) {
                        temp = temp + " " + listTemp[j];
                        i = j;
                    } else {
                        break;
                    }
                }
                list.add(temp);
            } catch (Exception e) {
            }
        }

        return list;
    }


    /*
       * Viết hàm  Hàm này dùng để chia string dài ra nhỏ , chia ở vị trí các dấu cách bao nhiêu chữ sẽ phân tách.
       * moreMacro: số ký tự cộng thêm khi ghép từ tiếp theo vào dòng.
       * input    String,int,int
       * output   ArrayList(String)
  */

    public ArrayList<String> splitStringFontLarge(String result, int space , int moreMacro) {

        result = result.replace('\n', ' ');

        ArrayList<String> list = new ArrayList<>();


        String[] listTemp = result.split(" ");

        for (int i = 0; i < listTemp.length; i++) {
            String temp = listTemp[i];

            if (temp.length() > space) {
                list.add(temp.substring(0, space));

                listTemp[i] = temp.substring(space);
                i--;
                continue;
            }

            try {
                if (i == listTemp.length - 1) {
                    list.add(temp);
                    break;
                }

                for (int j = i + 1; j < listTemp.length; j++) {
                    if (temp.length() + listTemp[j].length() + moreMacro <= space) {
                        temp = temp + " " + listTemp[j];
                        i = j;
                    } else {
                        break;
                    }
                }
                list.add(temp);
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
    public byte[] convertListColectionToByte(ArrayList<byte[]> arrAll) {
        ArrayList<Byte> listByte = new ArrayList<>();
        for (byte[] model : arrAll) {
            for (byte i : model)
                listByte.add(i);
        }

        byte[] buffer = new byte[listByte.size()];

        for (int i = 0; i < listByte.size(); i++) {
            buffer[i] = listByte.get(i);

        }
        return buffer;
    }


}
