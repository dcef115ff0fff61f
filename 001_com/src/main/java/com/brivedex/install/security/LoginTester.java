package com.brivedex.install.security;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class LoginTester{
	static void loginToHost(){
		// The host is a setting, login.host, whose default is the address the tester was written for.
		String sessionId = Security.performLogin(System.getProperty("login.host", "10.0.1.59"), "");
		//if for some reason you want to have an initial sessionId, you can add it in between the two double-quotes
	}

	static void createAndShowUI() {
		LoginPanel panel = new LoginPanel();

		while(true){
			int result = JOptionPane.showConfirmDialog(null, panel, "Brivedex Login",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			if (result == JOptionPane.OK_OPTION) {
				String name = panel.getName();
				String pWord = panel.getPassword();
				if (name.equals("Fubar") && pWord.equals("Snafu")){
					JFrame frame = new JFrame("Main Application");
					JLabel label = new JLabel("Main Application", SwingConstants.CENTER);
					label.setPreferredSize(new Dimension(400, 300));
					frame.getContentPane().add(label);

					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					frame.pack();
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
					break;
				}
				else JOptionPane.showMessageDialog(null, "Incorrect Login, Please Try Again", "Brivedex Login", JOptionPane.OK_CANCEL_OPTION);
			}
			else break;
		}
	}

	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				loginToHost();
			}
		});
	}
}
