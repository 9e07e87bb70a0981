/*
 * Extends PassportService with a choice between two applets. Callers set selectedApplet, and
 * sendSelectApplet selects that AID through the wrapper currently in use. getFileContent selects a
 * file inside the chosen applet through its own file system and returns a stream that reads the
 * file in DEFAULT_MAX_BLOCKSIZE chunks.
 */
package io.talbevo.sdk.smartcard.reader.uae

import net.sf.scuba.smartcards.CardFileInputStream
import net.sf.scuba.smartcards.CardService
import org.jmrtd.DefaultFileSystem
import org.jmrtd.PassportService
import org.jmrtd.protocol.ReadBinaryAPDUSender
import java.io.InputStream

/**
 * The UAE ID card's two applets over JMRTD: BAC and secure messaging as for a passport, the applet
 * chosen by AID, and each applet's elementary files at 0x0n01.., n being the applet.
 */
class IdService(service: CardService, maxTranceiveLength: Int, isSFIEnabled: Boolean, shouldCheckMAC: Boolean) :
    PassportService(service, maxTranceiveLength, DEFAULT_MAX_BLOCKSIZE, isSFIEnabled, shouldCheckMAC) {

    private val sender = ReadBinaryAPDUSender(service)
    private val files = DefaultFileSystem(sender, isSFIEnabled)

    var selectedApplet: ByteArray = APPLET_1

    /**
     * Selects selectedApplet; once BAC has run, the command goes under secure messaging.
     */
    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        sender.sendSelectApplet(wrapper, selectedApplet)
    }

    /**
     * Elementary file [fid] of the selected applet; a missing file fails with status 0x6A82.
     */
    fun getFileContent(fid: Int): InputStream {
        // Any applet other than APPLET_2 maps to the 0x0100 range; e.g. fid 0x0D under APPLET_2
        // selects 0x020D.
        val applet = if (selectedApplet.contentEquals(APPLET_2)) 0x0200 else 0x0100
        // Copied on every call so file reads use the service's current wrapper rather than one
        // from an earlier session.
        files.wrapper = wrapper
        files.selectFile((applet or fid).toShort())
        return CardFileInputStream(DEFAULT_MAX_BLOCKSIZE, files)
    }

    companion object {
        val APPLET_1 = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x71, 0x00, 0x01)
        val APPLET_2 = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x71, 0x00, 0x02)
    }
}
