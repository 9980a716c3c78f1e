/*
 * Shows a small progress window as soon as it is constructed: a bar whose maximum is fixed at
 * creation, and a label for the latest loss. Callers push progress and loss values as work
 * advances, then call close to hide and release the frame.
 */
package zenneLio.lstmStuff.gui;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressBarWindow {

	private JFrame frame = new JFrame("Progress");
	private JProgressBar progressBar;
	private JLabel lblCurrentLoss;
	
	public ProgressBarWindow(int maximum){
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		
		frame.getContentPane().setPreferredSize(new Dimension(500,43));
		
		progressBar = new JProgressBar();
		progressBar.setBounds(10, 11, 480, 14);
		progressBar.setMaximum(maximum);
		frame.getContentPane().add(progressBar);
		
		lblCurrentLoss = new JLabel("");
		lblCurrentLoss.setBounds(10, 25, 480, 14);
		frame.getContentPane().add(lblCurrentLoss);
		
		frame.pack();
		
		frame.setVisible(true);
	}
	
	public void setLoss(float loss){
		lblCurrentLoss.setText(Float.toString(loss));
	}
	
	public void close(){
		frame.setVisible(false);
		frame.dispose();
	}
	
	public void setProgress(int val){
		// Values above the maximum are clamped; with maximum 100, a value of 130 shows as 100,
		// while lower values pass through unchanged.
		if(val > progressBar.getMaximum()){
			progressBar.setValue(progressBar.getMaximum());
		}else{
			progressBar.setValue(val);
		}
	}
	
}
