/*
 * Part of the stub server (stubs/), standing in for the OCR service: it reads a document's
 * machine-readable zone from the text layer of an uploaded PDF, checks its check digits, and takes
 * the holder's photo from the images embedded in the PDF.
 */
package io.talbevo.stub;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class MrzReader {

    /** The zone's fields, named as the SDK's scan result names them. */
    final Map<String, Object> fields = new LinkedHashMap<>();
    /** False when a check digit of the zone fails. */
    boolean valid = true;
    /** The first embedded image as Base64 PNG, or null. */
    String faceImage;

    /** Null when the file is no PDF or holds no machine-readable zone. */
    static MrzReader read(byte[] file) throws IOException {
        if (file.length < 4 || !new String(file, 0, 4).equals("%PDF")) {
            return null;
        }
        try (PDDocument pdf = Loader.loadPDF(file)) {
            List<String> lines = new ArrayList<>();
            for (String line : new PDFTextStripper().getText(pdf).split("\\R")) {
                String compact = line.replaceAll("\\s", "");
                if ((compact.length() == 30 || compact.length() == 44) && compact.matches("[A-Z0-9<]+")) {
                    lines.add(compact);
                }
            }
            MrzReader reader = parse(lines);
            if (reader != null) {
                reader.faceImage = firstImage(pdf);
            }
            return reader;
        }
    }

    /** The zone's lines: three of 30 (ID cards) or two of 44 (passports); null for anything else. */
    static MrzReader parse(List<String> lines) {
        MrzReader reader = new MrzReader();
        if (lines.size() >= 3 && lines.get(0).length() == 30) {
            reader.td1(lines.get(0), lines.get(1), lines.get(2));
        } else if (lines.size() >= 2 && lines.get(0).length() == 44) {
            reader.td3(lines.get(0), lines.get(1));
        } else {
            return null;
        }
        return reader;
    }

    /** ID cards: three lines of 30. */
    private void td1(String l1, String l2, String l3) {
        names(l3);
        put("documentNumber", l1.substring(5, 14));
        put("dateOfBirth", l2.substring(0, 6));
        put("sex", l2.substring(7, 8));
        put("dateOfExpiry", l2.substring(8, 14));
        put("nationality", l2.substring(15, 18));
        put("issuer", l1.substring(2, 5));
        valid = check(l1.substring(5, 14), l1.charAt(14)) && check(l2.substring(0, 6), l2.charAt(6))
                && check(l2.substring(8, 14), l2.charAt(14))
                && check(l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29), l2.charAt(29));
    }

    /** Passports: two lines of 44. */
    private void td3(String l1, String l2) {
        names(l1.substring(5));
        put("documentNumber", l2.substring(0, 9));
        put("dateOfBirth", l2.substring(13, 19));
        put("sex", l2.substring(20, 21));
        put("dateOfExpiry", l2.substring(21, 27));
        put("nationality", l2.substring(10, 13));
        put("issuer", l1.substring(2, 5));
        valid = check(l2.substring(0, 9), l2.charAt(9)) && check(l2.substring(13, 19), l2.charAt(19))
                && check(l2.substring(21, 27), l2.charAt(27))
                && check(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43), l2.charAt(43));
    }

    private void names(String zone) {
        String[] parts = zone.split("<<", 2);
        put("primaryId", parts[0]);
        put("secondaryId", parts.length > 1 ? parts[1] : "");
    }

    private void put(String key, String value) {
        fields.put(key, value.replace('<', ' ').trim());
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; letters count 10 to 35, filler 0. */
    static boolean check(String data, char digit) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += value * new int[]{7, 3, 1}[i % 3];
        }
        return sum % 10 == digit - '0';
    }

    private static String firstImage(PDDocument pdf) throws IOException {
        for (PDPage page : pdf.getPages()) {
            for (COSName name : page.getResources().getXObjectNames()) {
                PDXObject object = page.getResources().getXObject(name);
                if (object instanceof PDImageXObject) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(((PDImageXObject) object).getImage(), "png", png);
                    return Base64.getEncoder().encodeToString(png.toByteArray());
                }
            }
        }
        return null;
    }
}
