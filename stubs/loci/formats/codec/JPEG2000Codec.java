// Stand-in for the outside library's loci.formats.codec.JPEG2000Codec, which cannot be had here.
// It hands on to jai-imageio-jpeg2000's J2KImageWriter and J2KImageReader.
package loci.formats.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import loci.formats.FormatException;

/** Compresses planar 8- or 16-bit samples as JPEG-2000. */
public class JPEG2000Codec {

  /**
   * Compresses at options.quality bits per pixel unless lossless. The
   * writer's own IllegalArgumentException, such as a bitrate too low for
   * the headers, is passed on.
   */
  public byte[] compress(byte[] data, CodecOptions options)
    throws FormatException
  {
    JPEG2000CodecOptions j2k = (JPEG2000CodecOptions) options;
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
    J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
    param.setLossless(j2k.lossless);
    if (!j2k.lossless) {
      param.setFilter(J2KImageWriteParam.FILTER_97);
      param.setEncodingRate(j2k.quality);
    }
    param.setNumDecompositionLevels(j2k.numDecompositionLevels);
    param.setWriteCodeStreamOnly(!j2k.writeBox);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(stream);
      writer.write(null,
        new IIOImage(JPEGCodec.toImage(data, options), null, null), param);
    }
    catch (IOException e) {
      throw new FormatException(e);
    }
    finally {
      writer.dispose();
    }
    return out.toByteArray();
  }

  public byte[] decompress(byte[] data, CodecOptions options)
    throws FormatException
  {
    // javax.imageio chooses the JPEG-2000 reader from the data itself
    return new JPEGCodec().decompress(data, options);
  }

}
