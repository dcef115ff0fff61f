package com.brivedex.install.security;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The user name and password fields that Security.performLogin shows in its login dialog.
 */
public class LoginPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JTextField nameField = new JTextField(15);
    private final JPasswordField passwordField = new JPasswordField(15);

    public LoginPanel() {
        super(new GridLayout(2, 2, 5, 5));
        add(new JLabel("User name:"));
        add(nameField);
        add(new JLabel("Password:"));
        add(passwordField);
    }

    /** The user name entered. */
    @Override
    public String getName() {
        return nameField.getText();
    }

    public String getPassword() {
        return new String(passwordField.getPassword());
    }
}
