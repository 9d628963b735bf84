/*
 * Each test starts the test service and shows a fresh Login window on the event thread; teardown
 * disposes all windows and stops the service. Credentials go into the first text and password
 * fields and are sent with the Login button. The tests cover the empty-field messages, a wrong
 * password showing the service's own error text, login opening the main window with the first
 * in-tray, and logout.
 */
package com.prilanix;

import com.prilanix.view.Login;
import com.prilanix.view.PrilanixScanUpload;

import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.assertEquals;

/**
 * Logging in through the Login window, and logging out.
 */
public class LoginTest {

    private TestService service;
    private Login login;

    @Before
    public void setUp() throws Exception {
        service = TestService.start();
        SwingUtilities.invokeAndWait(() -> {
            login = new Login();
            login.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Exception {
        disposeWindows();
        service.stop();
    }

    @Test
    public void emptyFieldsAreRejected() throws Exception {
        logIn("", "");
        // With both fields empty, the login field is reported first.
        await("Login field is empty", () -> status(login).getText());
        logIn(LOGIN, "");
        await("Password field is empty", () -> status(login).getText());
    }

    @Test
    public void wrongPasswordShowsTheServiceError() throws Exception {
        logIn(LOGIN, "wrong");
        await("The user name or password is incorrect.", () -> status(login).getText());
    }

    @Test
    public void loginOpensTheMainWindowWithTheFirstIntray() throws Exception {
        PrilanixScanUpload main = logInRight();
        button(main, "Logout, " + LOGIN);
        await(FIRST_INTRAY_NAME, () -> components(main, JRadioButton.class).get(0).getText());
        // A successful login disposes the Login window, so it is no longer displayable.
        await(false, login::isDisplayable);
    }

    @Test
    public void logoutOpensAFreshLoginWindow() throws Exception {
        PrilanixScanUpload main = logInRight();
        click(main, "Logout, " + LOGIN);
        awaitWindow(Login.class, login);
        // Logout disposes the main window as well.
        await(false, main::isDisplayable);
    }

    /**
     * Logs in with the right credentials and waits for the main window to appear.
     */
    private PrilanixScanUpload logInRight() throws Exception {
        logIn(LOGIN, PASSWORD);
        return awaitWindow(PrilanixScanUpload.class, null);
    }

    /**
     * Fills both fields in one event-thread step, then presses Login.
     */
    private void logIn(String user, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            components(login, JTextField.class).get(0).setText(user);
            components(login, JPasswordField.class).get(0).setText(password);
        });
        click(login, "Login");
    }
}
