/*
 * Stand-in for play-services-vision's BarcodeDetector (com.google.android.gms.vision.barcode), whose
 * detector needs Google Play services on the device. This one decodes each frame with zxing
 * (RGBLuminanceSource, HybridBinarizer, MultiFormatReader) and reports the barcodes found to the
 * processor that JobFragment sets.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes each frame with zxing's multiple-barcode reader, limited to the formats chosen in the
 * Builder, and keeps one Barcode per distinct format and text. Each result gets its format
 * constant, raw and display text, and email results also fill Barcode.Email, with the first
 * recipient shown as displayValue.
 */
public final class BarcodeDetector extends Detector<Barcode> {
    // Barcode's format constants and the zxing formats they stand for, index by index.
    private static final int[] FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> wanted = new ArrayList<BarcodeFormat>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & FORMATS[i]) != 0) {
                wanted.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Every barcode of the chosen formats found in the frame, keyed 0, 1, ...; empty when there is
     * none.
     */
    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        RGBLuminanceSource source = new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), frame.getArgbPixels());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result[] results = new GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints);
            // The same code can be found again in another part of the image.
            Set<String> seen = new HashSet<String>();
            for (Result result : results) {
                if (seen.add(result.getBarcodeFormat() + ":" + result.getText())) {
                    found.append(found.size(), toBarcode(result));
                }
            }
        } catch (NotFoundException e) {
            // No barcode in this frame.
        } finally {
            reader.reset();
        }
        return found;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                barcode.format = FORMATS[i];
            }
        }
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();

        ParsedResult parsed = ResultParser.parseResult(result);
        if (parsed.getType() == ParsedResultType.EMAIL_ADDRESS) {
            EmailAddressParsedResult emailResult = (EmailAddressParsedResult) parsed;
            String[] to = emailResult.getTos();
            Barcode.Email email = new Barcode.Email();
            email.address = to != null && to.length > 0 ? to[0] : null;
            email.subject = emailResult.getSubject();
            email.body = emailResult.getBody();
            barcode.email = email;
            if (email.address != null) {
                barcode.displayValue = email.address;
            }
        }
        return barcode;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored here, unlike play-services-vision, whose Builder keeps it and
         * uses it when building the detector.
         */
        public Builder(Context context) {
        }

        /**
         * A sum of Barcode format constants, or Barcode.ALL_FORMATS.
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
