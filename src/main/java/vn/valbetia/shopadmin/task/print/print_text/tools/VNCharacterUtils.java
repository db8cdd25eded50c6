package vn.valbetia.shopadmin.task.print.print_text.tools;

import java.text.Normalizer;

/**
 * Vietnamese without accents ("bỏ dấu") for printers that cannot print Unicode.
 */
public class VNCharacterUtils {

    /*
     * Bỏ dấu: tách dấu khỏi chữ (NFD) rồi xoá dấu; đ/Đ không tách được nên đổi riêng.
     */
    public static String removeAccent(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "")
                .replace('đ', 'd')
                .replace('Đ', 'D');
    }
}
