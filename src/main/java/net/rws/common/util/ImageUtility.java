package net.rws.common.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

/**
 * Checks, resizing and conversion of uploaded images.
 */
public class ImageUtility {

	private static final Logger log = Logger.getLogger(ImageUtility.class);
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

	/** The image and the name of its format ("png", "jpeg", ...). */
	private static Object[] read(byte[] bytes) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("not an image");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return new Object[] { reader.read(0), reader.getFormatName().toLowerCase(Locale.US) };
			} finally {
				reader.dispose();
			}
		}
	}

	private static byte[] write(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("no writer for " + format);
		}
		return out.toByteArray();
	}

	private static BufferedImage copy(BufferedImage image, int width, int height, int type) {
		BufferedImage copy = new BufferedImage(width, height, type);
		Graphics2D g = copy.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		if (type == BufferedImage.TYPE_INT_RGB) {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return copy;
	}

	/**
	 * The image shrunk to fit maxHeight x maxWidth, its proportions kept, in its own format (JPEG
	 * for formats that cannot be written). An image that already fits, or bytes that are no image,
	 * are given back unchanged.
	 */
	public static byte[] sizeImage(byte[] image, int maxHeight, int maxWidth) {
		try {
			Object[] read = read(image);
			BufferedImage original = (BufferedImage) read[0];
			String format = (String) read[1];
			double scale = Math.min((double) maxWidth / original.getWidth(), (double) maxHeight / original.getHeight());
			if (scale >= 1) {
				return image;
			}
			int width = Math.max(1, (int) Math.round(original.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(original.getHeight() * scale));
			boolean keepsAlpha = original.getColorModel().hasAlpha() && !"jpeg".equals(format);
			BufferedImage resized = copy(original, width, height, keepsAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			if (!"png".equals(format) && !"gif".equals(format) && !"bmp".equals(format)) {
				format = "jpeg";
			}
			return write(resized, format);
		} catch (IOException e) {
			log.warn("Image left as it is: " + e);
			return image;
		}
	}

	/** {width, height}, or null when the stream holds no image. */
	public static Integer[] getImageDimensions(InputStream image) {
		try {
			BufferedImage read = ImageIO.read(image);
			return read == null ? null : new Integer[] { read.getWidth(), read.getHeight() };
		} catch (IOException e) {
			return null;
		}
	}

	/** True for a file name ending in .jpg, .jpeg, .png, .gif or .bmp. */
	public static boolean isValidImageFile(String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return false;
		}
		return IMAGE_EXTENSIONS.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
	}

	/** The image redrawn in the color space ("RGB": as a JPEG on white; otherwise ARGB as a PNG). */
	public static byte[] convertColorSpace(byte[] image, String colorSpace) throws IOException {
		BufferedImage original = (BufferedImage) read(image)[0];
		boolean rgb = "RGB".equalsIgnoreCase(colorSpace);
		BufferedImage converted = copy(original, original.getWidth(), original.getHeight(),
				rgb ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		return write(converted, rgb ? "jpeg" : "png");
	}

	/** An uploaded logo as a PNG (transparency kept); throws IOException for bytes that are no image. */
	public static byte[] processImage(byte[] image) throws IOException {
		BufferedImage original = (BufferedImage) read(image)[0];
		return write(copy(original, original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB), "png");
	}
}
