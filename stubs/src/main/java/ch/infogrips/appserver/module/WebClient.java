// Stand-in for the host's map renderer (not rebuilt here): answers the host's /webclient requests
// from what the request itself says. reqid=image1: an image of the size res ("WxH") in
// image_format (png and png8 as PNG, gif, jpg as JPEG), filled with background_color ("r,g,b" or
// "transparent"; white otherwise). reqid=link1: a small XML document naming the queried point p and
// the layers. Anything else: 404 with no content.
package ch.infogrips.appserver.module;

import ch.infogrips.appserver.http.HTTPMessage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.imageio.ImageIO;

class WebClient {

  static void execute(Request request) throws IOException {
    Hashtable<String, Object> params = request.getParams();
    OutputStream out = request.getOutputStream();
    String extension;
    byte[] content;
    if ("image1".equals(params.get("reqid"))) {
      String[] res = ((String)params.get("res")).split("x");
      int width = Integer.parseInt(res[0]);
      int height = Integer.parseInt(res[1]);
      String format = (String)params.getOrDefault("image_format", "png");
      extension = format.equals("gif") ? ".gif" : format.equals("jpg") ? ".jpeg" : ".png";
      String[] rgb = ((String)params.getOrDefault("background_color", "")).split(",");
      boolean transparent = rgb[0].equals("transparent") && !extension.equals(".jpeg");
      BufferedImage image = new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      if (!transparent) {
        Graphics2D g = image.createGraphics();
        g.setColor(rgb.length==3 ? new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])) : Color.white);
        g.fillRect(0, 0, width, height);
        g.dispose();
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, extension.substring(1), bytes);
      content = bytes.toByteArray();
    }
    else if ("link1".equals(params.get("reqid"))) {
      extension = ".xml";
      content = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FeatureInfo point=\""+params.get("p")+"\" layers=\""
          +params.get("layers")+"\"/>\n").getBytes(StandardCharsets.UTF_8);
    }
    else {
      extension = "";
      content = new byte[0];
    }
    HTTPMessage.writeResponseHeader(out, content.length>0 ? 200 : 404, extension, System.currentTimeMillis(), content.length);
    out.write(content);
  }
}
