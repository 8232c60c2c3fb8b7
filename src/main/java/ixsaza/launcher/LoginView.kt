/*
 * Builds the login form's controls and stacks them in order in one card inside a screen; callers
 * use the controls through the public fields.
 */
package ixsaza.launcher

import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField

/**
  * Login form: name or e-mail, password, remember me.
  */
class LoginView {
  val user: TextField = AuthUi.field("Name or e-mail")
  /**
   * Holds only if AuthUi.field returns a PasswordField for password = true; otherwise constructing
   * this view throws ClassCastException.
   */
  val pass: PasswordField = AuthUi.field("Password", password = true) as PasswordField
  val remember: CheckBox = CheckBox("Remember me")
  val login: Button = AuthUi.primary("Log in")
  val register: Hyperlink = Hyperlink("Create an account")
  val forgot: Hyperlink = Hyperlink("Forgot your password?")
  val message: AuthMessage = AuthMessage()

  /**
   * Declared last so that every field it lists is already initialized.
   */
  val node: Node = AuthUi.screen(
    AuthUi.card(
      width = 400.0,
      logoWidth = 300.0,
      nodes = arrayOf(
        AuthUi.heading("Welcome back", "Log in with your IxsaZa account"),
        user,
        pass,
        remember,
        login,
        message,
        AuthUi.linkRow(register, forgot)
      )
    )
  )
}
