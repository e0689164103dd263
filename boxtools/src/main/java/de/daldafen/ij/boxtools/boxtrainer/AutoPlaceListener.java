package de.daldafen.ij.boxtools.boxtrainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AutoPlaceListener implements ActionListener {

	public AutoPlaceListener(int boxsize) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		throw new UnsupportedOperationException("skeleton");
	}
}
