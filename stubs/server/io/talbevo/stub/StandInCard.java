/*
 * Stand-in for a UAE ID card, a device that can't be had under Robolectric: it answers the APDUs
 * that the SDK's IdService sends through IsoDep. It selects its two applets, runs BAC from the
 * document number and the dates of birth and expiry it was made with (a terminal with other data
 * is refused), and serves its data files under secure messaging. Tests put it in the field with
 * {@link #tap()} and let Robolectric use {@link Shadow} for IsoDep.
 */
package io.talbevo.stub;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Emulates an ISO 7816 card in memory: transceive takes raw APDUs and answers them. In plain mode
 * it handles SELECT by AID for two applets, GET CHALLENGE and MUTUAL AUTHENTICATE, which runs BAC
 * with 3DES keys that JMRTD derives from the document number and dates. After that, commands with
 * the class byte's secure-messaging bits set are checked by MAC against the send sequence counter,
 * then select a file by applet and file id and read it in chunks of at most Le bytes. tap() sets
 * the static inField card that Shadow routes to, and loseAfter makes a later APDU throw
 * TagLostException.
 */
public class StandInCard {

    /** The applets and files as IdService names them: applet n holds elementary files 0x0n01.. */
    static final byte[] APPLET_1 = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x71, 0x00, 0x01};
    static final byte[] APPLET_2 = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x71, 0x00, 0x02};

    private static StandInCard inField;

    private final SecretKey kEnc;
    private final SecretKey kMac;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int applet;
    private byte[] selectedFile;
    private byte[] challenge;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private int apdusUntilLost = -1;

    /**
     * A card whose chip holds the holder's zone (90 characters, as printed on the card) in DG1 and
     * a little data in each other file; BAC runs on the document number and dates given here.
     */
    public StandInCard(String documentNumber, String dateOfBirth, String dateOfExpiry, String zone) throws GeneralSecurityException {
        byte[] seed = new BACKey(documentNumber, dateOfBirth, dateOfExpiry).getKey();
        kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        kMac = Util.deriveKey(seed, Util.MAC_MODE);
        files.put(0x0101, tlv(0x61, tlv(0x5F1F, zone.getBytes(StandardCharsets.US_ASCII))));
        files.put(0x0102, tlv(0x75, "photo".getBytes(StandardCharsets.US_ASCII)));
        files.put(0x0103, tlv(0x63, "non-modifiable data".getBytes(StandardCharsets.US_ASCII)));
        files.put(0x0105, tlv(0x65, "modifiable data".getBytes(StandardCharsets.US_ASCII)));
        files.put(0x0106, tlv(0x66, "root certificate".getBytes(StandardCharsets.US_ASCII)));
        files.put(0x0202, tlv(0x70, "home address".getBytes(StandardCharsets.US_ASCII)));
        files.put(0x0203, tlv(0x71, "work address".getBytes(StandardCharsets.US_ASCII)));
    }

    /** Holds this card to the phone: IsoDep talks to it from now on. */
    public StandInCard tap() {
        inField = this;
        applet = 0;
        ksEnc = null;
        return this;
    }

    /** The card leaves the field after [count] more APDUs, once. */
    public StandInCard loseAfter(int count) {
        apdusUntilLost = count;
        return this;
    }

    synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (apdusUntilLost-- == 0) {
            throw new TagLostException("Tag was lost.");
        }
        try {
            if ((apdu[0] & 0x0C) == 0x0C) {
                return secure(apdu);
            }
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            return plain(apdu[1], apdu[2], data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] plain(byte ins, byte p1, byte[] data) throws GeneralSecurityException {
        switch (ins) {
            case (byte) 0xA4:
                return p1 == 0x04 ? status(selectApplet(data)) : status(0x6982);
            case (byte) 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, status(0x9000));
            case (byte) 0x82:
                return mutualAuthenticate(data);
            default:
                return status(0x6D00);
        }
    }

    private int selectApplet(byte[] aid) {
        applet = Arrays.equals(aid, APPLET_1) ? 1 : Arrays.equals(aid, APPLET_2) ? 2 : applet;
        return Arrays.equals(aid, APPLET_1) || Arrays.equals(aid, APPLET_2) ? 0x9000 : 0x6A82;
    }

    /** BAC: the terminal proves it knows the keys from the card's printed data, then both derive session keys. */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] cryptogram = Arrays.copyOf(data, 32);
        if (challenge == null || !Arrays.equals(mac(kMac, pad(cryptogram)), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6982);
        }
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, cryptogram);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return status(0x6982);
        }
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] answer = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, Arrays.copyOf(s, 8), kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = 0;
        for (byte b : concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))) {
            ssc = ssc << 8 | (b & 0xFF);
        }
        return concat(answer, mac(kMac, pad(answer)), status(0x9000));
    }

    /** A command under secure messaging: check its MAC, decrypt it, answer under secure messaging. */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        if (ksEnc == null) {
            return status(0x6982);
        }
        ssc++;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] encrypted = null;
        int le = 0;
        int macAt = 0;
        for (int at = 0; at < body.length; ) {
            int tag = body[at] & 0xFF;
            int length = body[at + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(body, at + 2, at + 2 + length);
            if (tag == 0x87) {
                encrypted = Arrays.copyOfRange(value, 1, value.length);
            } else if (tag == 0x97) {
                le = value[0] & 0xFF;
            } else if (tag == 0x8E) {
                macAt = at;
            }
            at += 2 + length;
        }
        byte[] macInput = concat(counter(), pad(new byte[]{apdu[0], apdu[1], apdu[2], apdu[3]}), Arrays.copyOf(body, macAt));
        if (!Arrays.equals(mac(ksMac, pad(macInput)), Arrays.copyOfRange(body, macAt + 2, macAt + 10))) {
            return status(0x6988);
        }
        byte[] data = encrypted == null ? new byte[0] : unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, encrypted));
        byte[] answer = new byte[0];
        int sw;
        switch (apdu[1]) {
            case (byte) 0xA4:
                if (apdu[2] == 0x04) {
                    sw = selectApplet(data);
                } else {
                    selectedFile = files.get(applet << 8 | (data[1] & 0xFF));
                    sw = selectedFile == null ? 0x6A82 : 0x9000;
                }
                break;
            case (byte) 0xB0:
                int offset = (apdu[2] & 0x7F) << 8 | (apdu[3] & 0xFF);
                int count = Math.min(le == 0 ? 256 : le, selectedFile.length - offset);
                answer = Arrays.copyOfRange(selectedFile, offset, offset + count);
                sw = 0x9000;
                break;
            default:
                sw = 0x6D00;
        }
        ssc++;
        byte[] dataObject = answer.length == 0 ? new byte[0]
                : tlv(0x87, concat(new byte[]{0x01}, crypt(Cipher.ENCRYPT_MODE, ksEnc, pad(answer))));
        byte[] statusObject = {(byte) 0x99, 0x02, (byte) (sw >> 8), (byte) sw};
        byte[] check = mac(ksMac, pad(concat(counter(), dataObject, statusObject)));
        return concat(dataObject, statusObject, new byte[]{(byte) 0x8E, 0x08}, check, status(0x9000));
    }

    private byte[] counter() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3: single DES over the blocks with the key's first half, then DES-EDE on the last. */
    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] k = key.getEncoded();
        Cipher first = Cipher.getInstance("DES/ECB/NoPadding");
        first.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
        byte[] h = new byte[8];
        for (int at = 0; at < data.length; at += 8) {
            for (int i = 0; i < 8; i++) {
                h[i] ^= data[at + i];
            }
            h = first.doFinal(h);
        }
        Cipher second = Cipher.getInstance("DES/ECB/NoPadding");
        second.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 8, 8, "DES"));
        return first.doFinal(second.doFinal(h));
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Robolectric's IsoDep, wired to the card in the field. */
    @Implements(IsoDep.class)
    public static class Shadow extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // This answers whether or not connect() was called, unlike Android's IsoDep, whose
            // transceive throws IllegalStateException on a tag that isn't connected; with no card
            // tapped it throws TagLostException.
            if (inField == null) {
                throw new TagLostException("No card in the field.");
            }
            return inField.transceive(data);
        }
    }
}
