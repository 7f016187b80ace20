package org.dorbeza.feelingbetter.io;

import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.Config.C;

/**
 * Loads images and resource files from the classpath relative to FeelingBetter. Any image that is
 * missing or unreadable is replaced by an empty image built from the emptypic bytes.
 * getScaledImage caches each scaled image under its URL and size. getImageIcon reads the image
 * again on every call.
 */
public class ImageResource {

	/**
	 * Read from Config once, at class initialisation, with "/icons/" as the default. Only
	 * getResourceFile and getResourceAsInputstream prepend it; the image methods take full
	 * classpath paths.
	 */
	public static String RESOURCE_FOLDER = Config.getString(C.iconFolder, "/icons/");
	
	private ImageResource()
	{
	}
	
	private static final byte[] emptypic = {
		(byte)0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a,0,0,0,
	    0xd,0x49,0x48,0x44,0x52,0,0,0,1,0,0,0,1,8,6,0,0,0,0x1f,0x15,
	    (byte)0xc4,(byte)0x89,0,0,0,6,0x62,0x4b,0x47,0x44,0,(byte)0xff,0,
	    (byte)0xff,0,(byte)0xff,(byte)0xa0,(byte)0xbd,(byte)0xa7,(byte)0x93,
	    0,0,0,9,0x70,0x48,0x59,0x73,0,0,0xb,0x12,0,0,
	    0xb,0x12,1,(byte)0xd2,(byte)0xdd, 0x7e, (byte)0xfc,
	    0,0,0,7,0x74,0x49,0x4d,0x45,7,(byte)0xd4,
	    1,0x1a,0xf,0x25,0x13,0x20,(byte)0xae,(byte)0xbc,(byte)0xd6,
	    0,0,0,0xd,
	    0x49,0x44,0x41,0x54,0x78,
	    (byte)0xda,0x63,0x60,0x60,
	    0x60,0x60,
	    0,0,0,5,
	    0,1, 0x7a,
	    (byte)0xa8,
	    0x57,0x50,
	    0,0,0,0,0x49,0x45,0x4e,0x44,(byte)0xae,0x42,0x60,(byte)0x82};
	
	public static byte[] getOnePixelTransparentPNGImageData() {
		// Returns the shared array itself, so a caller that changes its bytes also changes every
		// later empty image.
		return emptypic;
	}
	
	public static Image getEmptyImage(int width, int height)
	{
		return new ImageIcon(emptypic).getImage().getScaledInstance(width, height, Image.SCALE_FAST);
	}
	
	public static File getResourceFile(String name)
	{
		URL url = FeelingBetter.class.getResource(RESOURCE_FOLDER+name);
		// None for a missing resource or one inside the jar; the URI decodes the URL's %20 and the like
		return url == null || !"file".equals(url.getProtocol()) ? null : new File(URI.create(url.toString()));
	}
	
	public static InputStream getResourceAsInputstream(String name)
	{
		return FeelingBetter.class.getResourceAsStream(RESOURCE_FOLDER+name);
	}
	
	/**
	 * Maps "url-width-height", such as "file:/x/icons/a.png-16-16", to the scaled image. The map
	 * only grows.
	 */
	private static HashMap<String, Image> images = new HashMap<String, Image>(100);
	
	public static Image getScaledImage(String path, int width, int height)
	{
		URL url = FeelingBetter.class.getResource(path);
        
        if (url == null) {
        	logger.logWarning("Image not found "+path, null);
        	return getEmptyImage(width, height);
        }
        
        //Look if an image exists for this width/height pair
        Image image = images.get(url.toString()+"-"+width+"-"+height);
        
        if (image == null) {
        	try
        	{
        		// null when no reader handles the format
        		image = ImageIO.read(url);
        		// Scaling happens once per width and height pair; later calls with the same pair
        		// return the cached instance.
        		if (image != null) image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            }
            catch (IOException e)
            {
            	logger.logWarning("Error fetching scaled image "+path, e);
            }
        	
        	// Read failures give an empty image, as a missing resource does, and are not cached, so
        	// the read is retried next call.
        	if (image == null) return getEmptyImage(width, height);
            images.put(url.toString()+"-"+width+"-"+height, image);
        }
        
        return image;
	}
	
    /** Returns an ImageIcon, or an empty ImageIcon if the path was invalid. */
    public static ImageIcon getImageIcon(String path) {
    	
    	// A null or empty path yields a blank ImageIcon instead of a resource lookup.
    	if (path == null || path.length() == 0)
    	{
    		logger.logWarning("Null imag path", null);
    		return new ImageIcon();
    	}
    	
        URL url = FeelingBetter.class.getResource(path);
        
        if (url == null) {
        	logger.logWarning("Image not found "+path, null);
        	return new ImageIcon();
        }
        
        Image image = null;
        
        try
        {
    	    // No cache is used here, so each call reads and decodes the image again at its full
    	    // size.
    	    image = ImageIO.read(url);
        }
        catch (IOException e)
        {
        	logger.logWarning("Error fetching image "+path, e);
        }
        
        if (image == null) 
        {
        	logger.logWarning("Failed to fetch image "+url, null);
        	return new ImageIcon();
        }
        return new ImageIcon(image);
    }
}
