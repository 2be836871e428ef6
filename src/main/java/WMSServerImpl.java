/*
 * Implements a WMS front end that accepts GetMap, GetFeatureInfo and GetCapabilities requests and
 * answers them by calling a local webclient or script URL and relaying the bytes it returns.
 * execute must run first: it stores the request, creates the configuration and copies the
 * environment and parameters under upper-case keys, and every other method reads those fields.
 * GetMap and GetFeatureInfo check access, resolve the client SRS, convert the BBOX into the server
 * SRS and build a webclient query URL. getURLContent then loads the reply into contentbuffer,
 * which saveImage and sendURLContent both read. Each failure is reported to the client as a WMS
 * ServiceExceptionReport through sendError.
 */
import ch.infogrips.appserver.http.HTTPMessage;
import ch.infogrips.appserver.module.Request;
import ch.infogrips.appserver.util.StringUtil;
import ch.infogrips.geoshop.server.IServerUser;
import ch.infogrips.gps.GPSPoint;
import ch.infogrips.gps.GPSTrans;
import ch.infogrips.io.SerialInputStream;
import ch.infogrips.io.SerialOutputStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of one request: execute overwrites every field, so an instance handles requests
 * one after another, never two at once.
 */
public class WMSServerImpl {

    /**
     * Source of the output stream that receives every response, whether map data, XML or an error
     * report.
     */
    private Request          request       = null;
    /**
     * Sequence number from ConfigDB.getNextRequestId; it only ties together the log lines written
     * for one request.
     */
    private int              RequestId     = 0;
    /**
     * Request environment with upper-cased keys, so lookups such as "USER" or "QUERY-STRING" match
     * however the client spelled them.
     */
    private Hashtable<String, Object>         env           = null;
    /**
     * Query parameters with upper-cased keys, so "bbox", "Bbox" and "BBOX" all resolve under
     * "BBOX".
     */
    private Hashtable<String, Object>         params        = null;
    private String           rhost;
    /**
     * Body of the last upstream reply, sized to its Content-Length. getURLContent fills it,
     * saveImage and sendURLContent read it, and the request handlers clear it when done.
     */
    private byte[]           contentbuffer = null;
    private ConfigDB         myconfigdb;

	/**
	 * Credentials supplied with the request take precedence; when the environment has no USER, the
	 * configured WMS user is used for both the access check and the upstream URL.
	 */
	private String getUser(){
		// Userauthentifizierung ?
		if (env.get("USER") != null){
			return ((String)env.get("USER"));
		}else{
			return myconfigdb.getWMSUser();
		}
	}

	/**
	 * Mirrors getUser: a request PASSWORD wins over the configured WMS password. sendError and the
	 * log lines also call this to find the text to mask.
	 */
	private String getPassword(){
		// Userauthentifizierung ?
		if (env.get("PASSWORD") != null){
			return ((String)env.get("PASSWORD"));
		}else{
			return myconfigdb.getWMSPassword();
		}
	}

	/**
	 * Returns true when no privilege check is configured. Otherwise the user must exist as a
	 * serialized user file, give a matching password and hold the "wms" privilege. On any failure
	 * it has already sent the error report, so callers only need to return.
	 */
	private boolean checkWMSAccess(){
		// WMSService mit Userauthentifizierung?
		if (! myconfigdb.checkPrivilege())	return true;
		// Userauthentifizierung gefordert.
		// Userobjekt einlesen
		String usersDir = myconfigdb.getUserDir()+"\\users\\";
		// The user name is joined into a file path here, which is why isInDirectory must confirm
		// the result stays inside the users directory before anything is loaded.
		String userFile = usersDir+getUser()+".usr";
		IServerUser u = null;
		// A user that resolves outside the users directory is treated like an unknown one: u stays
		// null and the same invalid user / password report is sent.
		if (isInDirectory(usersDir, userFile)) {
			u = (IServerUser)SerialInputStream.loadObject(userFile);
		}
		if(u==null){
			// User existiert nicht
			sendError("invalid user / password");
			return false;
		}else{
			// getestetes Passwort ?
			if ( ! u.getPassword().equals( getPassword() ) ){
				// getestetes Passwort falsch
				sendError("invalid user / password");
				return false;
			}else{
				// User / Passwort stimmen
				// hat User Privileg fuer WMS ?
				if (! u.hasPrivilege("wms") ){
					sendError("user "+u.getName()+" has no privilege to access WMS");
					return false;
				}
			}

		}
		// alls OK
		return true;
	}

    /**
     * Resolves the directory canonically by way of a dummy child name, then requires the canonical
     * target path to begin with that directory plus a separator. For example, a user name
     * containing ".." segments that leads out of the users directory yields false, and so does an
     * I/O failure while resolving.
     */
    private static boolean isInDirectory(String dirPrefix, String file) {
        try {
            File base = new File(dirPrefix + "user.usr").getCanonicalFile().getParentFile();
            if (base == null) {
                return false;
            }
            String target = new File(file).getCanonicalPath();
            // The trailing separator stops a sibling directory whose name only begins with the
            // same text, such as "users2" next to "users", from passing the prefix test.
            return target.startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a WMS 1.3.0 ServiceExceptionReport with HTTP status 200 and logs the message.
     * Failures while writing are swallowed, so an error report that cannot be sent leaves the
     * client with no response at all.
     */
    private void sendError(String message) {

        // Masking happens first, so the configured or supplied password never reaches the response
        // or the log even when the message contains a full webclient URL.
        message = message.replace("&password=" + getPassword(), "&password=***");
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();

            b.write("<?xml version =\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            b.write("<ServiceExceptionReport version=\"1.3.0\"\n".getBytes());
            b.write("  xmlns=\"http://www.opengis.net/ogc\"\n".getBytes());
            b.write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n".getBytes());
            b.write("  xsi:SchemaLocation=\"http://schemas.opengis.net/wms/1.3.0/exceptions_1_3_0.xsd\">\n".getBytes());
            b.write("  <ServiceException>\n".getBytes());
            // split any CDATA terminator contained in the message
            b.write(("    <![CDATA["+message.replace("]]>", "]]]]><![CDATA[>")+"]]>").getBytes());
            b.write("  </ServiceException>\n".getBytes());
            b.write("</ServiceExceptionReport>".getBytes());

            OutputStream out = request.getOutputStream();
            byte[] buffer = b.toByteArray();
            HTTPMessage.writeResponseHeader(out, 200, ".xml", System.currentTimeMillis(), buffer.length);
            out.write(buffer);
            out.flush();

            Log.error(message);

        } catch (Exception e) {
        }
    }

    /**
     * Opens the URL, forwards the client's authorization, user, password, host, protocol and
     * service path as request headers, and reads exactly Content-Length bytes into contentbuffer.
     * Returns true only when the whole body arrived; on every false return an error report has
     * already been sent and contentbuffer is null. The format argument is not used here.
     */
    private boolean getURLContent(String url, String format) {

        contentbuffer = null;
        try {
            URLConnection uc = (new URL(url)).openConnection();

            String authorization = (String)env.get("AUTHORIZATION");
            if(authorization != null){
                uc.setRequestProperty("Authorization", authorization);
            }
            String user = (String)env.get("USER");
            if(user != null){
                uc.setRequestProperty("user", user);
            }
            String password = (String)env.get("PASSWORD");
            if(password != null){
                uc.setRequestProperty("password", password);
            }
            String host = (String)env.get("HOST");
            if(host != null){
                uc.setRequestProperty("Host", host);
                uc.setRequestProperty("wms_host", host);
            }
            String protocol = (String)env.get("REQUEST-PROTOCOL");
            if(protocol != null){
                uc.setRequestProperty("Request-Protocol", protocol);
            }
            // Without a service path the headers still carry fixed defaults, so the upstream side
            // always receives both wms_url and wms_options.
            String wms_url = (String)env.get("URL");
            if(wms_url != null){
                uc.setRequestProperty("wms_url", wms_url);
            }else
                uc.setRequestProperty("wms_url", "WMS");
            String wms_options = (String)WMSServer.WMSServiceOptionsName.get(env.get("URL"));
            if(wms_options != null){
                uc.setRequestProperty("wms_options", wms_options);
            }else
                uc.setRequestProperty("wms_options", "WMSServer");

            // The length and type are read before any body is consumed because both decide whether
            // the reply is usable at all.
            int length = uc.getContentLength();
            String type = uc.getContentType();
            if(type == null)
                type = "unknown";

            // A map request (reqid=image1) answered with a text content type carries a message in
            // place of an image, so it is reported as "no map generated" rather than relayed as
            // picture data.
            if((url.toLowerCase().indexOf("reqid=image1") >= 0) && (type.toLowerCase().startsWith("text"))){
                sendError("no map generated for "+url);
                return false;
            }
            // A missing Content-Length (reported as -1) or an empty body counts as no data,
            // because the buffer below is sized from this value.
            if(length <= 0){
                sendError("no data found for "+url);
                return false;
            }

            InputStream in = uc.getInputStream();
            int l;
            int lengthr = 0;
            contentbuffer = new byte[length];
            try{
                // read may return fewer bytes than asked, so the loop advances lengthr until the
                // buffer is full or the stream ends. For example, with a length of 1000 it might
                // read 600 and then 400.
                while(lengthr < length && (l = in.read(contentbuffer, lengthr, length - lengthr)) >= 0){
                    lengthr += l;
                }
                // A stream that ends early is turned into an exception so the same catch clause
                // reports it and drops the partial buffer.
                if (lengthr < length) throw new IOException(lengthr + " of " + length + " bytes");
            }catch(Exception ee){
                sendError("unexpected end of data for "+url+" "+ee.toString());
                contentbuffer = null;
            }
            in.close();
            return contentbuffer != null;

        } catch (Exception e) {
            sendError("no data found for "+url+" "+e.toString());
            return false;
        }
    }

    /**
     * Relays contentbuffer unchanged under the given format, with its length as the content
     * length. It expects getURLContent to have succeeded; any exception while writing is
     * swallowed.
     */
    private void sendURLContent(String format) {

        try {

            OutputStream out = request.getOutputStream();
            HTTPMessage.writeResponseHeader(out, 200, format, System.currentTimeMillis(), contentbuffer.length);
            out.write(contentbuffer);
            out.flush();

        } catch (Exception e) {
        }
    }

    /**
     * Accepts only "EPSG:<number>", compared case-insensitively, and returns the number after the
     * first colon. So "epsg:2056" gives 2056, while null, "CRS:84" or "EPSG:abc" all return
     * default_srs.
     */
    private int parseSRS(String srs, int default_srs) {

        int coordsys = default_srs;
        if ((srs != null) && srs.toLowerCase().startsWith("epsg:")) {
            try {
                coordsys = Integer.parseInt(srs.substring(srs.indexOf(":") + 1));
            } catch (Exception e) {
            }
        }
        return coordsys;
    }

    /**
     * Expands the path with FileUtil.expandPath before testing it, so callers pass a path in
     * FileUtil's notation, such as "/www" plus a script path.
     */
    private boolean IGSFileExists(String file) {

        String f = ch.infogrips.appserver.util.FileUtil.expandPath(file);
        if (ch.infogrips.appserver.util.FileUtil.fileExists(f)) {
            return true;
        }
        return false;
    }

    /**
     * Expands each requested layer through the configuration and joins the results with commas,
     * dropping duplicates but keeping the order in which each layer first appears. For example, if
     * a maps to [x, y] and b maps to [y, z], then "a,b" becomes "x,y,z".
     */
    private String translateLayers(String layers) {

        Vector<String> ls = StringUtil.toVector(layers);
        Vector<String> translated_layers = new Vector<String>(ls.size());
        // Used only as a set of layers already emitted; the "on" value itself is never read.
        Hashtable<String, String> tls = new Hashtable<String, String>(ls.size());
        for (int i = 0; i < ls.size(); i++) {
            Vector<String> tl = myconfigdb.translateLayer(ls.elementAt(i));
            for (int j = 0; j < tl.size(); j++) {
                String layer = tl.elementAt(j);
                if (tls.get(layer) == null) {
                    translated_layers.add(layer);
                    tls.put(layer, "on");
                }
            }
        }
        // Joins by hand, so an empty result (no requested layer translated to anything) comes back
        // as "".
        String result = "";
        for (int i = 0; i < translated_layers.size(); i++) {
            if (result.equals("")) {
                result = translated_layers.elementAt(i);
            } else {
                result = result + "," + translated_layers.elementAt(i);
            }
        }
        return result;
    }

    /**
     * MediaTracker requires a Component to construct; this empty anonymous one exists only to
     * satisfy that.
     */
    final Component mComponent = new Component() {};

    /** MediaTracker used to wait for images created from byte buffers */
    final MediaTracker mTracker = new MediaTracker (mComponent);

    /**
     * Keeps a copy of the map in contentbuffer under a numbered file name in the configured image
     * directory, optionally stamped with the file name, date and time. It uses the width and
     * height from the request and does nothing when no image directory can be found.
     */
    public void saveImage(String format, int width, int height, boolean transparent) {

    	String dir = myconfigdb.getWMSImageDir();
    	// A configured directory that does not exist as given is tried again relative to the
    	// application's data directory; without one, "images" under that data directory is used.
    	if (dir == null ){
            dir = WMSServer.app.getDataDir()+ "\\images";
    	}else
    		if (! ch.infogrips.appserver.util.FileUtil.directoryExists(dir) )	dir = WMSServer.app.getDataDir() + dir;

    	if (! ch.infogrips.appserver.util.FileUtil.directoryExists( dir) ){
            Log.error("WMS Image directory "+dir+" exists not.");
            Log.error("Image can not be created.");
            return;
    	}

        // The last image number is kept as a serialized Integer in "wmslastimage" inside the image
        // directory, so numbering carries on across requests and restarts.
        Integer imageid = new Integer(0);
        if (ch.infogrips.appserver.util.FileUtil.fileExists(dir + "\\wmslastimage")) {
            imageid = (Integer) SerialInputStream.loadObject(dir + "\\wmslastimage");
            if (imageid == null) {
                imageid = new Integer(0);
            }
        }
        Integer imageidmax = myconfigdb.getWMSImageMaxCount();
        // The counter wraps once it reaches the configured maximum. With a maximum of 100 and 100
        // stored, it resets to 0 and the increment below yields 1, so names run from wms1 to
        // wms100 and older files are overwritten.
        if ((imageidmax != null) && (imageid.intValue() >= imageidmax.intValue())) {
            imageid = new Integer(0);
        }
        imageid = new Integer(imageid.intValue() + 1);
        // The new number is saved before the image is written, so a failure later on still uses
        // that number up.
        SerialOutputStream.saveObject(dir + "\\wmslastimage", imageid);

        // Any format other than .gif, .jpg or .jpeg is stored as PNG, and .jpeg is saved with the
        // .jpg extension.
        String fmt = ".png";
        if (format.equals(".gif")) {
            fmt =  format;
        }else
            if (format.equals(".jpg")){
                fmt =  format;
            }else
                if (format.equals(".jpeg")){
                    fmt =  ".jpg";
                }
        String fname = "wms"+Integer.toString(imageid.intValue()) + fmt;

        // Builds "dd.MM.yyyy" and "HH:mm:ss" from the Date getters, padding single digits with a
        // leading zero. getMonth is zero-based and getYear counts from 1900, hence the added 1 and
        // 1900.
        String fdate = "";
        String ftime = "";
        Date d = new Date();
        String s = "" + d.getDate();
        if (s.length() < 2) s = "0" + s;
        fdate = s;
        s = "" + (1 + d.getMonth());
        if (s.length() < 2) s = "0" + s;
        fdate += "." + s;
        s = "" + (1900 + d.getYear());
        fdate += "." + s;
        s = "" + d.getHours();
        if (s.length() < 2) s = "0" + s;
        ftime = s;
        s = "" + d.getMinutes();
        if (s.length() < 2) s = "0" + s;
        ftime += ":" + s;
        s = "" + d.getSeconds();
        if (s.length() < 2) s = "0" + s;
        ftime += ":" + s;

        	// Create the buffer for the image
        Image img = null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    	Graphics2D g = (Graphics2D) image.getGraphics();
        if (transparent) {
    		g.setBackground(new Color(255, 255, 255, 0));
	    	g.clearRect(0, 0, width, height);
		}

        // Create image from byte buffers
        try {
    		// Toolkit decodes the upstream bytes asynchronously, so the MediaTracker wait is
    		// needed before drawing; without it the image could be drawn before it has loaded.
    		// Exceptions here are ignored and drawing goes ahead.
    		img = Toolkit.getDefaultToolkit().createImage(contentbuffer);
			// wait until image is loaded
			mTracker.addImage (img, 1);
			mTracker.waitForID (1);
		} catch (Exception eee) {
		}

        // The decoded map is scaled to the requested width and height onto the RGB buffer.
        g.drawImage(img, 0, 0, width, height, null);

        String annotation = myconfigdb.getWMSImageAnnotation();
        // Any setting other than "OFF" draws a label. The four corner names are accepted with or
        // without an underscore, and any other value falls through to the lower-right corner.
        if (! annotation.equals("OFF")){
            int ath = 12;
            g.setFont(new Font("Arial", Font.PLAIN, ath));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            String atext = fname + " " + fdate + " " + ftime;
            int atw = g.getFontMetrics().stringWidth(atext);
            // The label box is 2 pixels wider than the text on each side and 16 pixels tall for
            // the 12-pixel font. For example, a 400-pixel-wide image with text 100 pixels wide
            // places a right-hand box at x = 296.
            int abw = atw + 4;
            int abh = ath + 4;
            int abx, aby;
            if (annotation.equals("UPPER_LEFT") || annotation.equals("UPPERLEFT") ){
                abx = 0;
                aby = 0;
            }else
                if (annotation.equals("UPPER_RIGHT") || annotation.equals("UPPERRIGHT")){
                    abx = width - abw;
                    aby = 0;
                }else
                    if (annotation.equals("LOWER_LEFT") || annotation.equals("LOWERLEFT")){
                        abx = 0;
                        aby = height - abh;
                    }else{
                        abx = width - abw;
                        aby = height - abh;
                    }
            int atx = abx + 2;
            // drawString positions the text by its baseline, so the baseline sits 2 pixels above
            // the bottom of the box.
            int aty = aby + abh - 2;

            g.setColor( new Color(250,250,250));
            g.fillRect( abx, aby, abw, abh ) ;
            g.setColor( java.awt.Color.black);
            g.drawString(atext, atx, aty);

        }

        byte[] imagebuffer;
        // Encodes with the same format rules used for the file name above: GIF, JPEG at quality
        // 0.75, or PNG otherwise.
        if (fmt.equals(".gif")) {
            imagebuffer = RasterUtil.saveGIF(image, java.awt.Color.white);
        } else
            if (fmt.equals(".jpg")) {
                imagebuffer = RasterUtil.saveJPEG(image, 0.75f);
            } else {
                imagebuffer = RasterUtil.savePNG(image, java.awt.Color.white,false);
            }

        // Write errors are ignored. The log line below is still written, so it can name a file
        // that was never stored.
        try (FileOutputStream out = new FileOutputStream(dir + "\\" + fname)) {
            out.write(imagebuffer);
            out.flush();
        } catch (Exception e) {
        }
        if (myconfigdb.getWMSImageLog()) {
            Log.message("WMS request " + RequestId + " Image saved: "+ fname + " "+fdate + " "+ ftime + ". Remote host: " + rhost);
        }
    }

    /**
     * Entry point for one request: resets all per-request state, then dispatches on the REQUEST
     * parameter, compared case-insensitively. "capabilities" is accepted as an alias for
     * GetCapabilities, and anything else gets an error report.
     */
    public void execute(Request rqst) {

        request = rqst;

        // A fresh ConfigDB per request, so configuration changes take effect on the next request.
        myconfigdb = new ConfigDB();
        RequestId = ConfigDB.getNextRequestId();
        // Read from the original environment with its original key spelling, before the
        // upper-cased copy exists.
        rhost =   (String) request.getEnv().get("Remote-Host");

        Hashtable<String,Object> en = request.getEnv();
        // Keys are upper-cased while copying. Two keys that differ only in case collapse into one
        // entry, and the value read last in the enumeration wins.
        env = new Hashtable<String, Object>(en.size());
        Enumeration<String> e = en.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            env.put(key.toUpperCase(), en.get(key));
        }

        Hashtable<String,Object> p = request.getParams();
        params = new Hashtable<String, Object>(p.size());
        Enumeration<String> e1 = p.keys();
        while (e1.hasMoreElements()) {
            String key = e1.nextElement();
            params.put(key.toUpperCase(), p.get(key));
        }

        if (myconfigdb.logWMSRequests()) {
            Log.message("WMS request "+ RequestId + " " + myconfigdb.getGlobalURL()+ "/"+ env.get("URL") +"?" + env.get("QUERY-STRING") + " received. Remote host: " + rhost);
        }

		// identify WMS service options class name
        String optionsname = (String) WMSServer.WMSServiceOptionsName.get( env.get("URL"));
		// The options class name is looked up by the request's service path and must be set before
		// any handler queries the configuration.
		myconfigdb.setOptionsName( optionsname );

        String wmsrequest = (String)params.get("REQUEST");
        if (wmsrequest == null) {
            sendError("parameter REQUEST is missing !");
            return;
        }
        if (wmsrequest.toLowerCase().equals("getmap")) {
            getMap();
        } else
            if (wmsrequest.toLowerCase().equals("getfeatureinfo")) {
                getFeatureInfo();
            } else
                if (wmsrequest.toLowerCase().equals("getcapabilities")){
                    getCapabilities();
                } else
                	if (wmsrequest.toLowerCase().equals("capabilities")){
                    	getCapabilities();
	        		}else {
                            sendError("unsupported REQUEST "+ wmsrequest);
                        }
    }

    /**
     * The spherical Mercator radius in metres used by the inverse projection below.
     */
    private static double EARTH_RADIUS = 6378137;

	/**
	 * Inverse spherical (web) Mercator: longitude is x divided by the radius, and latitude is
	 * 2·atan(e^(y/R)) − π/2. Both are returned in degrees, in the order {lon, lat}. For example,
	 * (0, 0) maps to (0, 0).
	 */
	double[] GoogleBingtoWGS84(double x, double y) {
		double lon = Math.toDegrees(x / EARTH_RADIUS);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
		return new double[] { lon, lat };
	}

    /**
     * The server SRS, defaulting to CH LV03, is the fallback. A client SRS parameter overrides it,
     * and a CRS parameter overrides both, so CRS wins when both are present. A client code outside
     * the six supported systems is replaced by the server SRS, and that replacement is logged when
     * request logging is on.
     */
    int getRequestSRS(){
    	int ssrs = parseSRS(myconfigdb.getSRS(), WMSServer.SRS_CH_LV03);  // Server SRS, default CH LV03
        int csrs = parseSRS((String) params.get("SRS"), ssrs);    // Client SRS
        csrs = parseSRS((String) params.get("CRS"), csrs);        // Client CRS

        if (     (csrs != WMSServer.SRS_CH_LV03) && (csrs != WMSServer.SRS_CH_LV95) && (csrs != WMSServer.SRS_LI_LV03)
        		&& (csrs != WMSServer.SRS_WGS84) && (csrs != WMSServer.SRS_GOOGLE_BING) && (csrs != WMSServer.SRS_OPEN_LAYERS) ) {
            if (myconfigdb.logWMSRequests()) {
                Log.message("unsupported client SRS "+ csrs +", SRS "+ ssrs +" will be used for request.");
            }
            csrs = ssrs;
        }
    	return csrs;
	}

	/**
	 * Parses a "minx,miny,maxx,maxy" BBOX and converts both corners from the client SRS into the
	 * server SRS. If the two are equal, or the pair has no branch below, the coordinates come back
	 * unchanged. A BBOX with fewer than four comma-separated numbers throws from the parsing here.
	 */
	double[] transformRequestBox(String bbox, int ssrs, int csrs){
		double p1_x = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
		bbox = bbox.substring(bbox.indexOf(",") + 1);
		double p1_y = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
		bbox = bbox.substring(bbox.indexOf(",") + 1);
		double p2_x = Double.parseDouble(bbox.substring(0, bbox.indexOf(",")));
		bbox = bbox.substring(bbox.indexOf(",") + 1);
		double p2_y = Double.parseDouble(bbox);

		// Invert coordinates if version 1.3.0 is requested in WGS coordinates
        if ( params.containsKey("VERSION") ) {
        	String version = (String) params.get("VERSION");
            if (version.equals("1.3.0")){
	            if (csrs == WMSServer.SRS_WGS84){
		            double tmp_p1x = p1_x;
		            double tmp_p2x = p2_x;

		            p1_x = p1_y;
		            p2_x = p2_y;
		            p1_y = tmp_p1x;
		            p2_y = tmp_p2x;
	            }
            }
        }

	// Each branch converts both corners separately. An exception in any conversion is swallowed,
	// and the values assigned up to that point are returned.
	if (ssrs != csrs){

	    try{
        	if (ssrs == WMSServer.SRS_CH_LV03){
        		// calculate request from requested SRS to LV03
        		if (csrs == WMSServer.SRS_CH_LV95){
        		    // calculate LV95 -> LV03
	                Fineltra.Point p1 = Fineltra.transformPoint(new Fineltra.Point(p1_x,p1_y), WMSServer.SRS_CH_LV95, WMSServer.SRS_CH_LV03);
	                p1_x  = p1.x;
	                p1_y  = p1.y;
                	Fineltra.Point p2 = Fineltra.transformPoint(new Fineltra.Point(p2_x,p2_y), WMSServer.SRS_CH_LV95, WMSServer.SRS_CH_LV03);
	                p2_x = p2.x;
	                p2_y = p2.y;
        		}else if (csrs == WMSServer.SRS_LI_LV03){
        		    // calculate LV03 Liechtenstein -> LV03
	                p1_x = p1_x + 600000;
	                p1_y = p1_y +200000;
	                p2_x = p2_x + 600000;
	                p2_y = p2_y +200000;
        		}else if (csrs ==WMSServer.SRS_WGS84){
		    		// calculate WGS84 -> LV03
	                GPSTrans.init();
	                // The GPS point is built from latitude and then longitude, both in radians.
	                // For example, 8° longitude becomes about 0.1396 rad before being passed on.
	                double x1 = p1_y * (Math.PI/180d);
	                double y1 = p1_x * (Math.PI/180d);
	                GPSPoint p1  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x1,y1,600 ) );
	                p1_x = p1.x;
	                p1_y = p1.y;

	                double x2 = p2_y * (Math.PI/180d);
	                double y2 = p2_x * (Math.PI/180d);
	                GPSPoint p2  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x2,y2,600 ) );
	                p2_x = p2.x;
	                p2_y = p2.y;
        		}else if ((csrs ==WMSServer.SRS_GOOGLE_BING) || (csrs ==WMSServer.SRS_OPEN_LAYERS)) {
                    // GOOGLE/BING/OPENLAYERS -> WGS84
                    double[] v = GoogleBingtoWGS84(p1_x, p1_y);
                    double x1 = v[0];
                    double y1 = v[1];
                    v = GoogleBingtoWGS84(p2_x, p2_y);
                    double x2 = v[0];
                    double y2 = v[1];
                    //WGS84 -> LV03
                    GPSTrans.init();
                    GPSPoint p1 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y1 * (Math.PI / 180d), x1 * (Math.PI / 180d), 600));
                    p1_x = p1.x;
                    p1_y = p1.y;

                    GPSPoint p2 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y2 * (Math.PI / 180d), x2 * (Math.PI / 180d), 600));
                    p2_x = p2.x;
                    p2_y = p2.y;
        		}

        	}else if (ssrs == WMSServer.SRS_CH_LV95){	// calculate request from requested SRS to LV95
        		if (csrs == WMSServer.SRS_CH_LV03){
        		    // calculate LV03 -> LV95
	                Fineltra.Point p1 = Fineltra.transformPoint(new Fineltra.Point(p1_x,p1_y), WMSServer.SRS_CH_LV03, WMSServer.SRS_CH_LV95);
	                p1_x  = p1.x;
	                p1_y  = p1.y;
                	Fineltra.Point p2 = Fineltra.transformPoint(new Fineltra.Point(p2_x,p2_y), WMSServer.SRS_CH_LV03, WMSServer.SRS_CH_LV95);
	                p2_x = p2.x;
	                p2_y = p2.y;

        		}else if (csrs == WMSServer.SRS_LI_LV03){
        		    // calculate LV03 Liechtenstein -> LV95
	                p1_x = p1_x + 2600000;
	                p1_y = p1_y +1200000;
	                p2_x = p2_x + 2600000;
	                p2_y = p2_y +1200000;

        		}else if (csrs ==WMSServer.SRS_WGS84){
		    		// calculate WGS84 -> LV95
	                GPSTrans.init();
	                // WGS84 corners are converted as for LV03 and then moved by a configured shift
	                // pair, whose first element is added to x and second to y.
	                double[] a = myconfigdb.getSRS_SHIFT_21781_2056();
	                double x = p1_y * (Math.PI/180d);
	                double y = p1_x * (Math.PI/180d);
	                GPSPoint p  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x,y,600 ) );
	                p1_x = p.x+a[0];
	                p1_y = p.y+a[1];

	                x = p2_y * (Math.PI/180d);
	                y = p2_x * (Math.PI/180d);
	                p  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x,y,600 ) );
	                p2_x = p.x+a[0];
	                p2_y = p.y+a[1];

        		}else if ((csrs ==WMSServer.SRS_GOOGLE_BING) || (csrs ==WMSServer.SRS_OPEN_LAYERS)){
                    // GOOGLE/BING/OPENLAYERS -> WGS84
                    double[] v = GoogleBingtoWGS84(p1_x, p1_y);
                    double x1 = v[0];
                    double y1 = v[1];
                    v = GoogleBingtoWGS84(p2_x, p2_y);
                    double x2 = v[0];
                    double y2 = v[1];
                    //WGS84 -> LV95
                    GPSTrans.init();
                    double[] a = myconfigdb.getSRS_SHIFT_21781_2056();
                    GPSPoint p1 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y1 * (Math.PI / 180d), x1 * (Math.PI / 180d), 600));
                    p1_x = p1.x + a[0];
                    p1_y = p1.y + a[1];

                    GPSPoint p2 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y2 * (Math.PI / 180d), x2 * (Math.PI / 180d), 600));
                    p2_x = p2.x + a[0];
                    p2_y = p2.y + a[1];
        		}

        	}else if (ssrs == WMSServer.SRS_LI_LV03){	// calculate request from requested SRS to LV03 Liechtenstein
        		if (csrs == WMSServer.SRS_CH_LV03){
		    		// calculate LV03 -> LV03 Liechtenstein
	                p1_x = p1_x - 600000;
	                p1_y = p1_y - 200000;
	                p2_x = p2_x - 600000;
	                p2_y = p2_y - 200000;

        		}else if (csrs == WMSServer.SRS_CH_LV95){
		    		// calculate LV95 -> LV03 Liechtenstein
	                p1_x = p1_x - 2600000;
	                p1_y = p1_y -1200000;
	                p2_x = p2_x - 2600000;
	                p2_y = p2_y -1200000;

        		}else if (csrs ==WMSServer.SRS_WGS84){
		    		// calculate WGS84 -> LV03 Liechtenstein
	                GPSTrans.init();
	                double x = p1_y * (Math.PI/180d);
	                double y = p1_x * (Math.PI/180d);
	                GPSPoint p  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x,y,600 ) );
	                // The GPSTrans result is moved into the Liechtenstein system with the same
	                // fixed offset as the LV03 branch.
	                p1_x = p.x-600000;
	                p1_y = p.y-200000;

	                x = p2_y * (Math.PI/180d);
	                y = p2_x * (Math.PI/180d);
	                p  = GPSTrans.transkoord( 0,  new ch.infogrips.gps.GPSPoint( x,y,600 ) );
	                p2_x = p.x-600000;
	                p2_y = p.y-200000;

        		}else if ((csrs ==WMSServer.SRS_GOOGLE_BING)  || (csrs ==WMSServer.SRS_OPEN_LAYERS)){
                    // calculate GOOGLE/BING/OPENLAYERS -> LI_03
                    double[] v = GoogleBingtoWGS84(p1_x, p1_y);
                    double x1 = v[0];
                    double y1 = v[1];
                    v = GoogleBingtoWGS84(p2_x, p2_y);
                    double x2 = v[0];
                    double y2 = v[1];
                    //WGS84 -> LI_03
                    GPSTrans.init();
                    GPSPoint p1 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y1 * (Math.PI / 180d), x1 * (Math.PI / 180d), 600));
                    p1_x = p1.x - 600000;
                    p1_y = p1.y - 200000;

                    GPSPoint p2 = GPSTrans.transkoord(0, new ch.infogrips.gps.GPSPoint(y2 * (Math.PI / 180d), x2 * (Math.PI / 180d), 600));
                    p2_x = p2.x - 600000;
                    p2_y = p2.y - 200000;
        		}
        	}
		}catch (Exception e){
		}

	}

	return new double[]{p1_x, p1_y, p2_x, p2_y};
	}

    /**
     * Validates the GetMap parameters and converts the BBOX into the server SRS. It then fetches
     * the map from the local webclient (reqid=image1), optionally stores a copy, and relays the
     * image bytes to the client. Every rejection sends an error report and returns before anything
     * is fetched.
     */
    public void getMap() {

		// check WMS Access
		if (! checkWMSAccess()) return;

        // Server SRS, default CH LV03
        int ssrs = parseSRS(myconfigdb.getSRS(), WMSServer.SRS_CH_LV03);
        // Client SRS
        int csrs = getRequestSRS();

        boolean isTransparent = false;

		// check WMS Parameter
        String bbox = (String) params.get("BBOX");
        if (bbox == null) {
            sendError("parameter BBOX is missing !");
            return;
        }
        String width = (String) params.get("WIDTH");
        if (width == null) {
            sendError("parameter WIDTH is missing !");
            return;
        } else{
            // A width or height above the configured maximum pixel count is rejected. A
            // non-numeric value throws NumberFormatException out of this method rather than
            // producing an error report.
            if (java.lang.Integer.parseInt(width) > myconfigdb.getMaxPixels()) {
                sendError("WIDTH is > "+ myconfigdb.getMaxPixels()+"!");
                return;
            }
        }
        String height = (String) params.get("HEIGHT");
        if (height == null) {
            sendError("parameter HEIGHT is missing !");
            return;
        } else{
            if (java.lang.Integer.parseInt(height) > myconfigdb.getMaxPixels()) {
                sendError("HEIGHT is > "+ myconfigdb.getMaxPixels()+"!");
                return;
            }
        }
        String layers = (String) params.get("LAYERS");
        if (layers == null) {
            sendError("parameter LAYERS is missing !");
            return;
        }
        // Translation happens before the special view names are tested, so the comparisons below
        // see configured layer names, not the names the client sent.
        layers = translateLayers(layers);
        String format = (String) params.get("FORMAT");
        if (format == null) {
            sendError("parameter FORMAT is missing !");
            return;
        }
        format = format.toLowerCase();
        String transparent = (String) params.get("TRANSPARENT");
        if (transparent == null) {
            transparent = "FALSE";
        } else {
            transparent = transparent.toUpperCase();
        }
        String bgcolor = (String) params.get("BGCOLOR");

		// transform BBOX according to server SRS and requested SRS
		double[] dbox = transformRequestBox(bbox, ssrs, csrs);

        double p1_x = dbox[0];
        double p1_y = dbox[1];
        double p2_x = dbox[2];
        double p2_y = dbox[3];

        // build image request for the local webclient
        String geoshopurl
            =  myconfigdb.getLocalURL()
             + "/webclient?"
        	 + "reqid=image1";
        geoshopurl += "&user=" + getUser();
        geoshopurl += "&password=" + getPassword();

        // Three layer names are sent as a whole view rather than as a layer list.
        if (layers.equals("av_wms")) {
              geoshopurl += "&view=av_wms";
        }else
            if (layers.equals("cm_wms")) {
                geoshopurl += "&view=cm_wms";
            }else
                if (layers.equals("opendata")) {
                    geoshopurl += "&view=opendata";
                }else
                    geoshopurl += "&layers=" + layers;
        geoshopurl += "&res=" + width + "x" + height;
        geoshopurl += "&p1=" + p1_x + "/" + p1_y;
        geoshopurl += "&p2=" + p2_x + "/" + p2_y;
        // The MIME type is matched by its ending. "image/png8" does not end in "png", so it
        // reaches the png8 branch, and any unrecognised format is requested as JPEG. format is
        // rewritten to the extension that later picks the response content type.
        if (format.endsWith("gif")) {
            geoshopurl += "&image_format=gif";
            format = ".gif";
        }else
            if (format.endsWith("png")) {
                geoshopurl += "&image_format=png";
                format = ".png";
            }else
	            if (format.endsWith("png8")) {
	                geoshopurl += "&image_format=png8";
	                format = ".png";
	            }else{
                geoshopurl += "&image_format=jpg";
                format = ".jpeg";
            }
        // TRANSPARENT=TRUE, in any case, takes precedence; BGCOLOR is only read when transparency
        // is off.
        if (transparent.equals("TRUE")) {
            geoshopurl += "&background_color=transparent";
            isTransparent = true;
        }else
            if (bgcolor != null) {
                int value = 0;
                try {
                    // The first two characters, normally "0x", are skipped and the rest is read as
                    // hexadecimal.
                    value = Integer.parseInt(bgcolor.substring(2), 16);
                } catch (Exception e) {
                    sendError("unable to parse parameter BGCOLOR <" + bgcolor + ">");
                    return;
                }
                // The value is split into bytes from the low end. For example, 0xFF8000 = 16744448
                // gives blue 0, then 65408 gives green 128, leaving red 255.
                int blue = value % 256;
                value = (value - blue) / 256;
                int green = value % 256;
                value = (value - green) / 256;
                int red = value;
                geoshopurl += "&background_color=" + red + "," + green + "," + blue;
            }
        geoshopurl += "&no_annotations&scale_height";

        // The scale is the BBOX width in server units divided by the image width times the
        // configured pixel size, truncated to an int. For example, 1000 units across 500 pixels
        // with a pixel size of 0.5 gives 4.
        int scale = (int)java.lang.Math.abs((p2_x - p1_x) / (java.lang.Integer.parseInt(width) * myconfigdb.getPixelSize()));
        geoshopurl += "&scale=" + scale;

        if (myconfigdb.logWMSRequests()) {
            // The password is masked before logging because it is part of the webclient URL.
            Log.message("WMS request "+ RequestId +" translated to " + geoshopurl.replace("&password=" + getPassword(), "&password=***") + ". Remote host: " + rhost);
        }

        contentbuffer = null;
        if (!getURLContent(geoshopurl, format)) {
            return;
        }

        // The copy is saved from contentbuffer before it is sent, so this must run after
        // getURLContent and before the buffer is cleared.
        if (myconfigdb.saveWMSImage()) {
        	int w = Integer.valueOf(width).intValue();
        	int h = Integer.valueOf(height).intValue();
        	saveImage(format, w, h, isTransparent);
        }

        sendURLContent(format);
        contentbuffer = null;
    }

    /**
     * Turns a GetFeatureInfo pixel query into a webclient link request (reqid=link1) for the point
     * under the clicked pixel and relays the XML reply. When the configured feature-info script
     * exists, the request goes through that script instead.
     */
    public void getFeatureInfo() {

		if (! checkWMSAccess()) return;

        // Server SRS, default CH LV03
        int ssrs = parseSRS(myconfigdb.getSRS(), WMSServer.SRS_CH_LV03);
        // Client SRS
        int csrs = getRequestSRS();

        String bbox = (String) params.get("BBOX");
        if (bbox == null) {
            sendError("parameter BBOX is missing !");
            return;
        }
        String widths = (String) params.get("WIDTH");
        if (widths == null) {
            sendError("parameter WIDTH is missing !");
            return;
        }
        int width = java.lang.Integer.parseInt(widths);
        String heights = (String) params.get("HEIGHT");
        if (heights == null) {
            sendError("parameter HEIGHT is missing !");
            return;
        }
        int height = java.lang.Integer.parseInt(heights);
        // LAYERS is preferred; QUERY_LAYERS is used only when LAYERS is absent.
        String layers = (String) params.get("LAYERS");
        if (layers == null) {
            layers = (String) params.get("QUERY_LAYERS");
            if (layers == null) {
                sendError("parameter QUERY_LAYERS or LAYERS is missing !");
                return;
            }
        }
        layers = translateLayers(layers);
        String xs = (String) params.get("X");
        if (xs == null) {
            sendError("parameter X is missing !");
            return;
        }
        double x = java.lang.Double.parseDouble(xs);
        // The pixel coordinates are clamped to the image. For example, X = −5 becomes 0 and X =
        // 900 on a 800-pixel image becomes 800, so the derived point stays inside the BBOX.
        if (x < 0) {
            x = 0;
        } else
            if (x > width) {
                x = width;
            }
        String ys = (String) params.get("Y");
        if (ys == null) {
            sendError("parameter Y is missing !");
            return;
        }
        double y = java.lang.Double.parseDouble(ys);
        if (y < 0) {
            y = 0;
        } else
            if (y > height) {
                y = height;
            }

		// transform BBOX according to server SRS and requested SRS
		double[] dbox = transformRequestBox(bbox, ssrs, csrs);

        double p1_x = dbox[0];
        double p1_y = dbox[1];
        double p2_x = dbox[2];
        double p2_y = dbox[3];

		// calculate request
        String geoshopurl
            =  myconfigdb.getLocalURL()
             + "/webclient?"
        	 + "reqid=link1";
        geoshopurl += "&user=" + getUser();
        geoshopurl += "&password=" + getPassword();
        geoshopurl += "&layers=" + layers;
        geoshopurl += "&res=" + width + "x" + height;
        geoshopurl += "&p1=" + p1_x + "/" + p1_y;
        geoshopurl += "&p2=" + p2_x + "/" + p2_y;
        // Pixel rows grow downwards while map y grows upwards, hence height − y. For example, with
        // width 200, X 50 and x from 1000 to 1400, the point's x is 1100; with height 100, Y 25
        // and y from 2000 to 2200, its y is 2150.
        geoshopurl += "&p=" + (x / width * (p2_x - p1_x) + p1_x) + "/" + ((height - y) / height * (p2_y - p1_y) + p1_y);

		geoshopurl += "&oclass=*";
		geoshopurl += "&all";

		String igs = myconfigdb.getWMSgetFeatureInfoScript();

        if (IGSFileExists("/www" + igs)) {
         // With a script present, the whole webclient URL built so far, followed by a
         // getFeatureInfo flag and the client's original query string, becomes the script's query
         // string.
         geoshopurl = myconfigdb.getLocalURL() + igs + "?" + geoshopurl + "&getFeatureInfo&" + env.get("QUERY-STRING");
        }

        // Computed as in getMap, and appended after the optional script wrapping so it always ends
        // the URL.
        int scale = (int)java.lang.Math.abs((p2_x - p1_x) / (width * myconfigdb.getPixelSize()));
        geoshopurl += "&scale=" + scale;
        if (myconfigdb.logWMSRequests()) {
            Log.message("WMS request translated to " + geoshopurl.replace("&password=" + getPassword(), "&password=***") + ". Remote host: " + rhost);
        }
        getURLContent(geoshopurl, ".xml");
        sendURLContent(".xml");
        contentbuffer = null;
    }

    /**
     * Produces the capabilities document by calling a server-side script with the client's
     * original query string and relaying its XML reply.
     */
    public void getCapabilities() {

		if (! checkWMSAccess()) return;

    	String geoshopurl = null;

		String igs = myconfigdb.getWMSgetCapabilitiesScript();

		// Script lookup falls back from the configured path to /wms/getCapabilities.igs and then
		// to /wms/capabilities.igs.
		if (! IGSFileExists("/www" + igs)){
			igs = "/wms/getCapabilities.igs";
			if (! IGSFileExists("/www" + igs)){
				igs = "/wms/capabilities.igs";
			}
		}

	   	// If none of the scripts exists, geoshopurl stays null, and getURLContent then fails on it
	   	// and sends an error report.
	   	if(IGSFileExists("/www" + igs))	geoshopurl = myconfigdb.getLocalURL() + igs +"?" + env.get("QUERY-STRING");

        if (myconfigdb.logWMSRequests())	Log.message("WMS request translated to " + geoshopurl + " Remote host: " + rhost);

        getURLContent(geoshopurl, ".xml");
        sendURLContent(".xml");
        contentbuffer = null;
    }
}
