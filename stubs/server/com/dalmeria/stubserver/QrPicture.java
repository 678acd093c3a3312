/*
 * Part of the stand-in for the app's event server (see StubServer): the picture behind a person's
 * qrCode URL (/qr/<payload>.png, payload "<personID>_0" as the app's scanner reads it). It draws a
 * real QR code with ZXing when ZXing is on the class path (it is in the app's build), found by
 * reflection so the server still compiles and runs with Gson alone; otherwise a plain placeholder.
 */
package com.dalmeria.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

class QrPicture {

    private static final int SIZE = 240;

    static byte[] png(String payload) throws IOException {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        try {
            Class<?> writerClass = Class.forName("com.google.zxing.qrcode.QRCodeWriter");
            Class<?> formatClass = Class.forName("com.google.zxing.BarcodeFormat");
            Object format = formatClass.getField("QR_CODE").get(null);
            Object writer = writerClass.newInstance();
            Method encode = writerClass.getMethod("encode", String.class, formatClass, int.class, int.class);
            Object matrix = encode.invoke(writer, payload, format, SIZE, SIZE);
            Method get = matrix.getClass().getMethod("get", int.class, int.class);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    if ((Boolean) get.invoke(matrix, x, y)) {
                        image.setRGB(x, y, 0x000000);
                    }
                }
            }
        } catch (Exception e) {
            // no ZXing: a grey frame only
            for (int i = 0; i < SIZE; i++) {
                for (int t = 0; t < 8; t++) {
                    image.setRGB(i, t, 0x888888);
                    image.setRGB(i, SIZE - 1 - t, 0x888888);
                    image.setRGB(t, i, 0x888888);
                    image.setRGB(SIZE - 1 - t, i, 0x888888);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
