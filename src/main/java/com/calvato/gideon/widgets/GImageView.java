/*
 * Shows a centred status label until update is called, then paints the stored image. setImage only
 * stores the image, so callers follow it with update, which removes the label and repaints.
 */
package com.calvato.gideon.widgets;

import com.calvato.gideon.core.GLocalized;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GImageView extends JPanel {

	Image img = null;
	
	private JLabel statusLabel;
	
	public GImageView() {

		super();
		
		setLayout(new GridBagLayout());
		
		statusLabel = new JLabel(GLocalized.OMP);
		statusLabel.setIcon(GLocalized.PREVIEW_ICON);
		
		add(statusLabel,new GridBagConstraints());
	}
	
	public void setImage(Image i) {
		img = i;
	}
	
	public void update() {
		
		hideStatus();
		repaint();
	}
	
	public void hideStatus() {
		remove(statusLabel);
	}
	
	@Override
	public void paintComponent(Graphics g) {

		super.paintComponent(g);
	
		if (img != null) {
			
			int vW = this.getWidth();
			int vH = this.getHeight();
			
			int iW = img.getWidth(null);
			int iH = img.getHeight(null);
			
			int fW = 0;
			int fH = 0;
			int fX = 0;
			int fY = 0;
			
			// The image is stretched to fill the panel only when it is at least as large in both
			// dimensions; otherwise it is drawn at natural size and centred, so a 300x200 image in
			// a 600x400 panel is drawn at (150,100).
			if ((iW >= vW) && (iH >= vH)) {
				
				fW = this.getWidth();
				fH = this.getHeight();
				
				fX = 0;
				fY = 0;
			
			} else {
				fW = img.getWidth(null);
				fH = img.getHeight(null);
				
				fX = (vW - fW) / 2;
				fY = (vH - fH) / 2;
			}
			
			
			g.drawImage(img, fX, fY, fW, fH, null);
		}
	}
	
}
