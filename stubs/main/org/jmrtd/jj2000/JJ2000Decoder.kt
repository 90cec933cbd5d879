// Stand-in: JMRTD's JPEG 2000 decoder, which no registry serves (see README). It hands the decoding
// on to the JJ2000 library (edu.ucar:jj2000) and returns the image as ARGB pixels.
package org.jmrtd.jj2000

import colorspace.ColorSpace
import java.io.InputStream
import jj2000.j2k.codestream.HeaderInfo
import jj2000.j2k.codestream.reader.BitstreamReaderAgent
import jj2000.j2k.codestream.reader.HeaderDecoder
import jj2000.j2k.decoder.Decoder
import jj2000.j2k.fileformat.reader.FileFormatReader
import jj2000.j2k.image.BlkImgDataSrc
import jj2000.j2k.image.Coord
import jj2000.j2k.image.DataBlkInt
import jj2000.j2k.image.ImgDataConverter
import jj2000.j2k.image.invcomptransf.InvCompTransf
import jj2000.j2k.util.ISRandomAccessIO
import jj2000.j2k.util.ParameterList
import jj2000.j2k.wavelet.synthesis.InverseWT

object JJ2000Decoder {

    /** Decodes a JP2 file or a bare JPEG 2000 code stream. */
    fun decode(input: InputStream): Bitmap {
        val defaults = ParameterList()
        for (p in Decoder.getAllParameters()) if (p[3] != null) defaults[p[0]] = p[3]
        val pl = ParameterList(defaults)

        val io = ISRandomAccessIO(input)
        val ff = FileFormatReader(io)
        ff.readFileFormat()
        if (ff.JP2FFUsed) io.seek(ff.firstCodeStreamPos)

        val hi = HeaderInfo()
        val hd = HeaderDecoder(io, pl, hi)
        val specs = hd.decoderSpecs
        val depth = IntArray(hd.numComps) { hd.getOriginalBitDepth(it) }
        val reader = BitstreamReaderAgent.createInstance(io, hd, pl, specs, false, hi)
        val entropy = hd.createEntropyDecoder(reader, pl)
        val roi = hd.createROIDeScaler(entropy, pl, specs)
        val dequantizer = hd.createDequantizer(roi, depth, specs)
        val wavelet = InverseWT.createInstance(dequantizer, specs)
        wavelet.setImgResLevel(reader.imgRes)
        var image: BlkImgDataSrc = InvCompTransf(ImgDataConverter(wavelet, 0), specs, depth, pl)
        if (ff.JP2FFUsed) {
            val cs = ColorSpace(io, hd, pl)
            image = hd.createChannelDefinitionMapper(image, cs)
            image = hd.createResampler(image, cs)
            image = hd.createPalettizedColorSpaceMapper(image, cs)
            image = hd.createColorSpaceMapper(image, cs)
        }
        return toBitmap(image)
    }

    private fun toBitmap(src: BlkImgDataSrc): Bitmap {
        val width = src.imgWidth
        val height = src.imgHeight
        val comps = minOf(src.numComps, 3)
        val pixels = IntArray(width * height) { 0xFF shl 24 }
        val tiles = src.getNumTiles(Coord())
        for (ty in 0 until tiles.y) for (tx in 0 until tiles.x) {
            src.setTile(tx, ty)
            for (c in 0 until comps) {
                val x0 = src.getCompULX(c) - src.imgULX
                val y0 = src.getCompULY(c) - src.imgULY
                val blk = DataBlkInt(0, 0, src.getTileCompWidth(src.tileIdx, c), src.getTileCompHeight(src.tileIdx, c))
                val data = src.getInternCompData(blk, c) as DataBlkInt
                val bits = src.getNomRangeBits(c)
                val fixed = src.getFixedPoint(c)
                val max = (1 shl bits) - 1
                for (y in 0 until data.h) for (x in 0 until data.w) {
                    val v = ((data.data[data.offset + y * data.scanw + x] shr fixed) + (1 shl (bits - 1)))
                        .coerceIn(0, max).let { if (bits > 8) it shr (bits - 8) else it shl (8 - bits) }
                    val i = (y0 + y) * width + x0 + x
                    pixels[i] = if (comps == 1) pixels[i] or (v shl 16) or (v shl 8) or v
                    else pixels[i] or (v shl (8 * (2 - c)))
                }
            }
        }
        return Bitmap(pixels, width, height)
    }
}
