/*
 * Defines a fixed palette of named RGB colours, each building its java.awt.Color only on the first
 * getColor call, and shows constant names as capitalised words.
 */
package uk.co.weltevik.minerva.util.model.color;

import java.awt.Color;

public enum MinervaColor {
	GREY(128, 128, 128), INDIGO(204, 0, 255), BLUE(102, 204, 255),
			LIGHT_GREEN(102, 255, 102), GREEN(51, 204, 0), YELLOW(255, 255, 0),
			ORANGE(255, 153, 0), RED_ORANGE(255, 51, 0), RED(204, 0, 0),
			DARK_RED(153, 0, 0);

	private final int r;
	private final int g;
	private final int b;
	/**
	 * Stays null until getColor first runs, then holds that Color for later calls.
	 */
	private Object color = null;

	private MinervaColor(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public Object getColor() {
		if (color == null) {
			color = new Color(r, g, b);
		}
		return color;
	}

	public String toString() {
		// For example, RED_ORANGE splits into RED and ORANGE and becomes "Red Orange".
		String[] labelParts = super.name().split("_");
		StringBuilder builder = new StringBuilder();
		for (String item : labelParts) {
			item = item.substring(0, 1).toUpperCase() + item.substring(1).toLowerCase();
			builder.append(item + " ");
		}
		return builder.toString().trim();
	}
}
