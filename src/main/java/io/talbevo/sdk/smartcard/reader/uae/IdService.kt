package io.talbevo.sdk.smartcard.reader.uae

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.PassportService
import java.io.InputStream

/**
 * The UAE ID card's two applets over JMRTD: BAC and secure messaging as for a passport, with the
 * applet chosen by AID and each applet's elementary files at 0x0n01.., n being the applet.
 */
class IdService(service: CardService, maxTranceiveLength: Int, isSFIEnabled: Boolean, shouldCheckMAC: Boolean) :
    PassportService(service, maxTranceiveLength, DEFAULT_MAX_BLOCKSIZE, isSFIEnabled, shouldCheckMAC) {

    var selectedApplet: ByteArray = APPLET_1

    /**
     * Selects selectedApplet; once BAC has run, the command goes under secure messaging.
     */
    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        val command = CommandAPDU(ISO7816.CLA_ISO7816.toInt(), ISO7816.INS_SELECT_FILE.toInt(), 0x04, 0x0C, selectedApplet)
        val response = wrapper?.let { it.unwrap(transmit(it.wrap(command))) } ?: transmit(command)
        if (response.sw != 0x9000) {
            throw CardServiceException("Selecting the applet failed", response.sw)
        }
    }

    /**
     * Elementary file [fid] of the selected applet; a missing file fails with status 0x6A82.
     */
    fun getFileContent(fid: Int): InputStream {
        val applet = if (selectedApplet.contentEquals(APPLET_2)) 0x0200 else 0x0100
        return getInputStream((applet or fid).toShort())
    }

    companion object {
        val APPLET_1 = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x71, 0x00, 0x01)
        val APPLET_2 = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x71, 0x00, 0x02)
    }
}
