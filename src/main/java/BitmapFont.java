import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a font image whose glyphs stand side by side in the order of a character map.
 * A shaded font has a second row of glyphs, used for highlighted text.
 */
public class BitmapFont {

	/**
	 * Spacing is the step from one glyph to the next. It may differ from glyphWidth, so
	 * neighbouring glyphs can overlap or leave gaps.
	 */
	public int glyphWidth;
	public int spacing;
	// Highlighted text is centred on x; large text ends at x; other text starts at x.
	public boolean highlighted;
	public boolean large;

	private String chars;
	private Image image;
	private int glyphHeight;
	private boolean shaded;

	public void load(String chars, Image image, int glyphWidth, int glyphHeight, boolean shaded) {
		this.chars = chars;
		this.image = image;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
		this.shaded = shaded;
		// Loading resets spacing to the glyph width, so set any other spacing after load.
		this.spacing = glyphWidth;
	}

	public void drawText(String text, int x, int y, Graphics g) {
		// The maps hold capitals only.
		text = text.toUpperCase();
		// Example: "AB" at spacing 7 is 14 wide. Centred on x = 20, it starts at 13.
		int width = this.spacing * text.length();
		// When both flags are set, large wins and the text ends at x. Halving rounds down.
		if (this.large) {
			x -= width;
		} else if (this.highlighted) {
			x -= width / 2;
		}
		// A shaded image holds its highlighted glyphs one glyph height below the plain row.
		int row = (this.highlighted && this.shaded) ? this.glyphHeight : 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = this.chars.indexOf(text.charAt(i));
			// A character not in the map leaves a gap.
			if (glyph >= 0) {
				g.drawRegion(this.image, glyph * this.glyphWidth, row, this.glyphWidth, this.glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			}
			x += this.spacing;
		}
	}
}
