/*
 * Login window that starts the program. Clicking the button, pressing Enter in either field or
 * pressing any key while the button has focus all go through loginButton, whose listener runs this
 * frame's run method on a new thread. run shows a waiting text and calls login, which checks both
 * fields and asks LoginService for an access token. On success, login opens PrilanixScanUpload
 * with that token and closes this window. LoginService receives the same status label the window
 * shows.
 */
package com.prilanix.view;

import com.prilanix.service.login.LoginService;
import com.prilanix.service.scan.MacScanService;
import com.prilanix.util.PrilanixStatusMessages;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Login dialog.
 */
public class Login extends JFrame implements Runnable {

    private JPanel contentPane;

    private JTextField loginField;

    private JPasswordField passwordField;

    private JLabel statusMessage;

    private JButton loginButton;

    private LoginService loginService;

    /**
     * Starts the program with the login window.
     */
    public static void main(String[] args) {
        new Login().setVisible(true);
    }

    public Login() {
        initPanel();

        // Must follow initPanel, which creates the status label handed to the service; before that
        // call the field is still null.
        loginService = new LoginService(statusMessage);
    }

    /**
     * Initialize all visual components.
     */
    private void initPanel() {
        contentPane = new JPanel(new GridBagLayout());

        // login
        contentPane.add(new JLabel("Login"), new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // 20 is the column count that sets the field's preferred width.
        loginField = new JTextField(null, 20);
        contentPane.add(loginField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.5
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // password
        contentPane.add(new JLabel("Password"), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        passwordField = new JPasswordField(null, 20);
        contentPane.add(passwordField, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.5
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // status message
        statusMessage = new JLabel("");
        contentPane.add(statusMessage,
                new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER
                        , GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // login button
        loginButton = new JButton("Login");
        contentPane.add(loginButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // set window attributes
        getContentPane().add(contentPane, BorderLayout.CENTER);
        setSize(350, 230);
        setContentPane(contentPane);
        setTitle("Prilanix Scan&Upload");
        setLocationRelativeTo(null);
        setResizable(false);
        // Closing this window exits the JVM; Swing runs the windowClosing listener below before
        // that exit.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // add listeners
        loginButton.addActionListener(new ActionListener() {
            @Override
            public synchronized void actionPerformed(ActionEvent e) {
                // The login runs on its own thread so the event thread stays free; synchronized
                // covers only starting the thread, not the login it runs, so each click starts
                // another attempt.
                new Thread(Login.this).start();
            }
        });

        loginButton.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Every key pressed while the button has focus counts as a click, not only Enter.
                loginButton.doClick();
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        loginField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pressing Enter in the login field submits through the button, the same path as a
                // click.
                loginButton.doClick();
            }
        });

        passwordField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loginButton.doClick();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Called on every platform, not only on Mac, as a static call that needs no scan
                // service instance.
                MacScanService.closeManager();
            }
        });
    }

    @Override
    public void run() {
        statusMessage.setText(PrilanixStatusMessages.loginStarted);
        login();
    }

    private void login() {
        // Only an empty string is refused; a login made of spaces is passed on.
        if (loginField.getText().equals("")) {
            statusMessage.setText(PrilanixStatusMessages.loginEmpty);
            return;
        }

        // getPassword returns a char array, turned into a String for the service call.
        String password = new String(passwordField.getPassword());
        if (password.equals("")) {
            statusMessage.setText(PrilanixStatusMessages.passwordEmpty);
            return;
        }

        String accessToken = loginService.login(loginField.getText(), password);
        // A null token means login failed; the service is left to report why, and the "logging in"
        // text is cleared unless the service's reason replaced it.
        if (accessToken != null) {
            // The login name is passed on to label the logout button of the main window.
            PrilanixScanUpload prilanixScanUpload = new PrilanixScanUpload(accessToken, loginField.getText());
            prilanixScanUpload.setVisible(true);
            // dispose closes only this frame; the program keeps running in the new window.
            dispose();
        } else if (statusMessage.getText().equals(PrilanixStatusMessages.loginStarted)) {
            statusMessage.setText("");
        }
    }
}
