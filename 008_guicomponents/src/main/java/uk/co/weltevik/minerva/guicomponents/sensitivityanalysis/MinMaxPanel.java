/*
 * Wraps any child component in a panel with a title bar that can hide and show it. The child fills
 * the centre, and a header strip holds a bold title on the left and a small toggle button on the
 * right. The button's state is not stored anywhere: both the click handler and the hover handlers
 * read the child's current visibility to choose the next icon. The four icons are static, so they
 * are loaded once and shared by every panel.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MinMaxPanel extends JPanel {

	JLabel panelTitle = new JLabel();

	static ImageIcon maxHover = new ImageIcon(
			MinMaxPanel.class.getResource("images/maximize_h.png"));
	static ImageIcon maxNorm = new ImageIcon(
			MinMaxPanel.class.getResource("images/maximize_n.png"));
	static ImageIcon minHover = new ImageIcon(
			MinMaxPanel.class.getResource("images/minimize_h.png"));
	static ImageIcon minNorm = new ImageIcon(
			MinMaxPanel.class.getResource("images/minimize_n.png"));

	public MinMaxPanel(String labelText, final JComponent child) {
		setLayout(new BorderLayout());

		add(child, BorderLayout.CENTER);

		final JButton minimize = new JButton();
		// Applied to all four size properties below, so the toggle stays 20 by 15 pixels whichever
		// size a layout manager consults.
		Dimension d = new Dimension(20, 15);
		minimize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// A visible child becomes hidden and shows the minimise icon. A hidden child
				// becomes visible again and shows the maximise icon.
				if (child.isVisible()) {
					child.setVisible(false);
					minimize.setIcon(minNorm);
				} else {
					child.setVisible(true);
					minimize.setIcon(maxNorm);
				}
			}
		});

		minimize.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0) {
				
			}

			// Hover shows the highlighted icon for the current state, and exit restores the plain
			// one. Both must use the same icon pairs as the click handler.
			public void mouseEntered(MouseEvent arg0) {
				if (child.isVisible()){
					minimize.setIcon(maxHover);
				}
				else{
				 minimize.setIcon(minHover);
				}
				
			}

			public void mouseExited(MouseEvent arg0) {
				if (child.isVisible()){
					minimize.setIcon(maxNorm);
				}
				else{
				 minimize.setIcon(minNorm);
				}				
			}

			public void mousePressed(MouseEvent arg0) {
				
			}

			public void mouseReleased(MouseEvent arg0) {
				
			}
			
		});
		
		minimize.setSize(d);
		minimize.setMaximumSize(d);
		minimize.setMinimumSize(d);
		minimize.setPreferredSize(d);

		final JPanel top = new JPanel(new BorderLayout());

		panelTitle = new JLabel(labelText);

		top.setBorder(new EmptyBorder(0, 5, 0, 5));

		panelTitle.setForeground(Color.black);
		panelTitle.setFont(new Font("", Font.BOLD, 12));

		top.add(panelTitle, BorderLayout.WEST);
		top.add(minimize, BorderLayout.EAST);
		
		// The button starts with the plain icon for the shown state.
		minimize.setIcon(maxNorm);

		this.add(top, BorderLayout.NORTH);
	}

}
