/*
 * Builds a fixed 400×100 window titled Debug with three empty 16-point text rows that callers fill
 * through the public labels.
 */
package zenneLio.lstmStuff.gui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class DebugInformationDisplay extends JFrame {

	public JLabel lblLine;
	public JLabel lblLine_1;
	public JLabel lblLine_2;
	
	public DebugInformationDisplay(){
		super("Debug");
		// With no layout manager, each label sits at its absolute bounds, so pack() sizes the
		// window from the preferred size set next.
		getContentPane().setLayout(null);
		getContentPane().setPreferredSize(new Dimension(400,100));
		
		lblLine = new JLabel("");
		lblLine.setFont(new Font("Tahoma", Font.PLAIN, 16));
		lblLine.setBounds(10, 11, 380, 20);
		getContentPane().add(lblLine);
		
		lblLine_1 = new JLabel("");
		lblLine_1.setFont(new Font("Tahoma", Font.PLAIN, 16));
		lblLine_1.setBounds(10, 42, 380, 20);
		getContentPane().add(lblLine_1);
		
		lblLine_2 = new JLabel("");
		lblLine_2.setFont(new Font("Tahoma", Font.PLAIN, 16));
		lblLine_2.setBounds(10, 71, 380, 20);
		getContentPane().add(lblLine_2);
		this.setResizable(false);
		// The window's close button is ignored; the frame stays open until code hides or disposes
		// it.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.pack();
	}
	
}
