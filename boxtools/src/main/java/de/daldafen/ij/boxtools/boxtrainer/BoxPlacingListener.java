package de.daldafen.ij.boxtools.boxtrainer;

import ij.ImagePlus;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;

public class BoxPlacingListener extends MouseAdapter implements KeyListener {

	public BoxPlacingListener(ImagePlus imp, int boxsize) {
	}

	public void setBoxsize(int boxsize) {
	}

	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	public void keyPressed(java.awt.event.KeyEvent e) {
	}

	public void keyReleased(java.awt.event.KeyEvent e) {
	}
}
