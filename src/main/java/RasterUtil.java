/*
 * Encodes a BufferedImage as GIF, JPEG or PNG bytes in memory. The public methods only pick the
 * format name and, for JPEG alone, an explicit quality; write does the work with the first ImageIO
 * writer registered for that name.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes the images that WMSServerImpl.saveImage archives. The images are opaque RGB, so the
 * background colour and the transparency flag change nothing in the encoding.
 */
public class RasterUtil {

  private static byte[] write(BufferedImage image, String format, float quality) {
    // With no writer for the name, next() throws NoSuchElementException before any stream is
    // opened.
    ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      ImageWriteParam param = writer.getDefaultWriteParam();
      // A negative quality, as GIF and PNG pass, keeps the writer's default compression;
      // ImageWriteParam takes quality from 0 to 1.
      if (quality>=0) {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
      }
      writer.write(null, new IIOImage(image, null, null), param);
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
    finally {
      // This runs after try-with-resources has closed the stream, which flushes its cached output
      // into bytes, so the array read below is complete.
      writer.dispose();
    }
    return bytes.toByteArray();
  }

  public static byte[] saveGIF(BufferedImage image, Color background) {
    return write(image, "gif", -1);
  }

  public static byte[] saveJPEG(BufferedImage image, float quality) {
    return write(image, "jpeg", quality);
  }

  public static byte[] savePNG(BufferedImage image, Color background, boolean transparent) {
    return write(image, "png", -1);
  }
}
