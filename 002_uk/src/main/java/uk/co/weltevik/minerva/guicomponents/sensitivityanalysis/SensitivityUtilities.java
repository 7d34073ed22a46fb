package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * File and image helpers of the sensitivity analysis report.
 */
public class SensitivityUtilities {

	/** The text with every character that is not a letter, digit, '-' or '_' made '_'. */
	public static String changeFilenameOutputSuitable(String text) {
		// Dots and spaces are replaced too, so pass a name without its extension: "a.b c" gives
		// "a_b_c".
		return text.replaceAll("[^A-Za-z0-9_\\-]", "_");
	}

	public static void copy(String from, String to) throws IOException {
		// An existing file at the destination is overwritten.
		Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Saves the chart as a JPEG image of the given size and quality (0 to 1). */
	public static void saveToFile(JFreeChart chart, String fileName, int width, int height, double quality) throws IOException {
		// The quality is narrowed to a float, as the chart library takes it.
		ChartUtilities.saveChartAsJPEG(new File(fileName), (float) quality, chart, width, height);
	}

	/**
	 * The text drawn in black on white, turned to read upwards when vertical; its size is put in
	 * the dimension.
	 */
	public static BufferedImage drawTextImage(String text, boolean vertical, Dimension size) {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		// A 1x1 image supplies a graphics context just to measure the text before the real image
		// size is known.
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = probe.getFontMetrics(font);
		probe.dispose();
		// This pads by 4 pixels on each side across and 2 above and below, so a text 60 pixels
		// wide gives an image 68 wide.
		int w = fm.stringWidth(text) + 8, h = fm.getHeight() + 4;
		size.setSize(vertical ? h : w, vertical ? w : h);
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (vertical) {
			// After turning by -90 degrees, x runs up the image from its bottom. The shift by -w
			// keeps the text inside the h-wide, w-tall image.
			g.rotate(-Math.PI / 2);
			g.translate(-w, 0);
		}
		g.drawString(text, 4, fm.getAscent() + 2);
		g.dispose();
		return image;
	}
}
