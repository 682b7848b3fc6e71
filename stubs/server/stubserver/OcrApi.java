/*
 * Part of the replacement server (see StubServer): the invoice OCR service (ocr.example:8089). It reads the
 * invoice in the posted picture through the QR code printed on it (ZXing: 01,<type>,<code>,<no>,<amount>,
 * <yyyyMMdd>,<check code>,...) and answers in the OCR service's shape: status, and _增值税发票 with each field
 * as {"#text": value}. A picture without a readable invoice QR gets status "failure" and errMsg.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

final class OcrApi {
    private OcrApi() {
    }

    static void register() {
        StubServer.route("/api/Ocr/PostOcrResult", OcrApi::postOcrResult);
    }

    private static void postOcrResult(Exchange ex) throws Exception {
        BufferedImage image = null;
        try {
            byte[] picture = Base64.getMimeDecoder().decode(String.valueOf(ex.form("picStream")));
            image = ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IllegalArgumentException e) {
            // not Base64: answered below as no picture
        }
        if (image == null) {
            ex.json(failure("图片格式错误"));
            return;
        }
        String qr = readQr(image);
        String[] f = qr == null ? new String[0] : qr.split(",", -1);
        if (f.length < 8 || !f[5].matches("\\d{8}")) {
            ex.json(failure("未识别到发票"));
            return;
        }
        JSONObject invoice = new JSONObject()
                .put("_InvoiceCode", text(f[2]))
                .put("_InvoiceNo", text(f[3]))
                .put("_InvoiceDate", text(f[5].substring(0, 4) + "年" + f[5].substring(4, 6) + "月" + f[5].substring(6) + "日"))
                .put("_Sum", text(f[4]))
                .put("_CheckCode", text(f[6]));
        ex.json(new JSONObject().put("status", "success").put("_增值税发票", invoice));
    }

    private static String readQr(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static JSONObject text(String value) throws Exception {
        return new JSONObject().put("#text", value);
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("status", "failure").put("errMsg", message);
    }
}
