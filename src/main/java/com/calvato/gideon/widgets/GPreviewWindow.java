package com.calvato.gideon.widgets;

import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GTemporaryFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.toolbar.GToolbar;
import com.calvato.gideon.toolbar.GToolbarItem;
import com.calvato.tabkit.GTabBarItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Builds the content and logic for the Gideon image preview window.
 *
 */
public class GPreviewWindow extends GFrame implements ActionListener {

	GImageView gpwImageView 			= null;
	GTemporaryFileItem gpwTempFile 		= null;

	GToolbarItem saTBI 					= null;

	GFileItem gpwFile 					= null;

	GBrowserPanelCommandInterface gpwBrowser	= null;

	Image gpwImg = null;

	public GPreviewWindow(GFrameManager fm, GBrowserPanelCommandInterface browser) {

		super(fm);

		int lowerGap = 0;

		gpwBrowser = browser;
	}

	@Override
	public HashMap getFrameSettings() {

		HashMap settings = new HashMap();

		// These minimums match the lower bounds used when sizing to an image in previewFileItem.
		settings.put("MINIMUM_WIDTH", Integer.valueOf(500));
		settings.put("MINIMUM_HEIGHT", Integer.valueOf(400));

		return settings;
	}

	@SuppressWarnings("deprecation")
	@Override
	public JComponent getContentView(GTabBarItem tbi) {

		int lowerGap = 0;

		// Master Container
		JPanel masterPanel = new JPanel(new BorderLayout(0, 0));

		// The extra bottom gap is added on macOS only.
		if (GLocalized.onMacOSX) {
			lowerGap = 10;
		}

		masterPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, lowerGap, 5));

		gpwImageView = new GImageView();

		masterPanel.add(gpwImageView,BorderLayout.CENTER);

		return masterPanel;
	}

	@Override
	public boolean windowWillClose() {

		// Only a downloaded temporary copy is deleted on close. Files opened through show() are
		// left alone.
		if (gpwTempFile != null) {
			gpwTempFile.delete();
		}

		return true;
	}

	public void setFileItem(GFileItem fi) {
		gpwFile = fi;
	}

	public GFileItem getFileItem() {
		return gpwFile;
	}

	public void show(GFileItem fItem) {

		setFileItem(fItem);
		// previewFileItem uses gpwImageView, which is created in getContentView.
		super.show();

		setTitle(GLocalized.PREVIEWING + " \"" + fItem.getName() + "\"");
		previewFileItem(fItem);
	}

	public void showDownloaded(GFileItem fItem, GTemporaryFileItem tempFile) {

		setFileItem(fItem);

		// The temporary copy is kept so that saving copies from it and closing deletes it.
		gpwTempFile = tempFile;

		super.show();

		setTitle(GLocalized.PREVIEWING + " \"" + fItem.getName() + "\"");
		previewFileItem(tempFile);
	}

	private void previewFileItem(GFileItem fItem) {

		try {
			BufferedImage bImg = ImageIO.read(new File(fItem.getCompletePath()));
			// ImageIO.read returns null when no reader handles the file. The view and window size
			// then stay as they were, and read errors are only logged.
			if (bImg != null) {
				gpwImg = bImg;
				gpwImageView.setImage(gpwImg);
				gpwImageView.update();

				int imgW = bImg.getWidth();
				int imgH = bImg.getHeight();

				// Example: a 1200×300 image gives width max(500, min(1220, 800)) = 800 and height
				// max(400, min(400, 800)) = 400.
				int winW = Math.max(500, Math.min(imgW + 20, 800));
				int winH = Math.max(400, Math.min(imgH + 100, 800));

				setSize(winW, winH);
			}
		} catch (IOException e) {
			System.err.println("Error loading image: " + e.getMessage());
		}
	}

	public void imageLoaded() {
		// Dimensions are set in previewFileItem.
	}


	/* Toolbar */

	@Override
	public GToolbar getToolbar() {

		GToolbar toolBar = new GToolbar("Gideon TB");

		GUIAction action = new GUIAction(GLocalized.SAVELOCALCOPY, new GDownloadCircleIcon(18), GLocalized.SAVEACOPY_TOOLTIP);
		saTBI = new GToolbarItem(action);

		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(saTBI);

		saTBI.addActionListener(this);

		return toolBar;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		/* Determine source */

		GToolbarItem tbi = (GToolbarItem) e.getSource();

		// Events from any other source are ignored.
		if (!tbi.equals(saTBI)) {
			return;
		}

		if (gpwFile == null) {
			return;
		}

		// Reads the downloaded temporary copy when there is one, otherwise the item's own path.
		final File sourceFile = new File(gpwTempFile != null ? gpwTempFile.getCompletePath() : gpwFile.getCompletePath());
		File saveLocation = getSavePath(GLocalized.SAVELOCALCOPY, gpwFile.getName());

		// A null location means the save dialog was cancelled.
		if (saveLocation == null) {
			return;
		}
		// Off macOS the chooser returns a folder: the copy keeps the file's name there.
		if (saveLocation.isDirectory()) {
			saveLocation = new File(saveLocation, gpwFile.getName());
		}

		/* Save-As: if the chosen name carries a different image extension, encode
		 * the pixels in that format instead of copying the bytes verbatim. A
		 * same-extension save, or one without an extension, keeps the raw-byte copy. */
		try {
			final String targetExt = extensionOf(saveLocation.getName());
			// The extension is taken from the item's name, not from the temporary file.
			final String sourceExt = extensionOf(gpwFile.getName());

			// Example: "photo.png" saved as "photo.PNG" is a byte copy, while "photo.jpg" is
			// re-encoded. When the source has no extension, equalsIgnoreCase(null) is false and
			// re-encoding is attempted.
			if (targetExt == null || targetExt.equalsIgnoreCase(sourceExt)) {
				Files.copy(sourceFile.toPath(), saveLocation.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				return;
			}

			/* Decode with ImageIO, then re-encode with the target writer. Formats
			 * without a writer in the running JVM are reported as an error. */
			BufferedImage src = ImageIO.read(sourceFile);

			if (src == null) {
				throw new IOException("Could not read image.");
			}

			String format = targetExt.toLowerCase();
			// Formats other than JPEG and BMP receive the decoded image unchanged, alpha included.
			BufferedImage out = src;

			/* JPEG and BMP cannot carry alpha - flatten onto white and use an
			 * opaque image type for them */
			if (format.equals("jpg") || format.equals("jpeg") || format.equals("bmp")) {
				out = new BufferedImage(src.getWidth(), src.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = out.createGraphics();
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, src.getWidth(), src.getHeight());
				g2.drawImage(src, 0, 0, null);
				g2.dispose();
			}

			// ImageIO.write returns false when no writer exists for the format name.
			if (ImageIO.write(out, format, saveLocation) == false) {
				throw new IOException("Unsupported image format: " + targetExt);
			}
		} catch (IOException ioe) {
			// Copy, decode and encode failures all end up in this dialog.
			JOptionPane.showMessageDialog(this, ioe.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the extension of a filename, or {@code null} when there
	 * is none.
	 * 
	 * @param name the filename
	 * @return extension without the dot, or {@code null}
	 */
	private static String extensionOf(String name) {

		int dot = name.lastIndexOf('.');
		// Examples: "a.tar.gz" gives "gz". ".bashrc" gives null because the dot is at index 0, and
		// "a." gives null because nothing follows the dot.
		return ((dot > 0) && (dot < name.length() - 1)) ? name.substring(dot + 1) : null;
	}
}
