package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.util.XFormatter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.FocusManager;
import javax.swing.JTextField;

/**
 * A class that validates text as the user enters and changes it. The text
 * present when the field gains focus is remembered. When the field loses
 * focus with changed text, or the enter key is pressed, validateText is called
 * with the old and the new text and the field is set to its result. Subclasses
 * decide whether invalid input is bounced back to the old text. The last value
 * set as a number is used as fallback when the text cannot be parsed.
 */
public abstract class TextFieldValidator implements FocusListener, ActionListener {

	private JTextField textField;

	private String enterText;

	private int origInt;

	private float origFloat;

	/**
	 * Returns the text to put in the field; return oldString to reject the edit.
	 */
	public abstract String validateText(String oldString, String newString);

	public TextFieldValidator(JTextField textField) {
		this.textField = textField;
		this.textField.addFocusListener(this);
		this.textField.addActionListener(this);
	}

	public void focusGained(FocusEvent e) {
		enterText = textField.getText();
	}

	public void focusLost(FocusEvent e) {
		String newText = textField.getText();
		// Skipped when focus was never gained (enterText null) or the text is unchanged.
		if (newText != null && enterText != null && !newText.equals(enterText)) {
			String oldText = enterText;
			oldText = validateText(oldText, newText);
			textField.setText(oldText);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (enterText == null) {
			return;
		}
		String currentText = enterText;
		String newText = textField.getText();
		// Enter always validates, even when the text is unchanged.
		currentText = validateText(currentText, newText);
		textField.setText(currentText);
		// if we process the enter key, then accept the change and go to the next field
		FocusManager.getCurrentManager().focusNextComponent(textField);
	}

	/**
	 * get current integer or fall back on the last one
	 * 
	 * @return the value as an integer
	 */
	public int getValueInt() {
		int number = 0;
		try {
			number = Integer.parseInt(textField.getText());
		} catch (NumberFormatException nfe) {
			// Unparsable text falls back to the last value set, 0 if none.
			number = origInt;
		}
		return number;
	}

	/**
	 * get current float or fall back on the last one
	 * 
	 * @return the value as a float
	 */
	public float getValueFloat() {
		float number;
		try {
			number = XFormatter.parse(textField.getText());
		} catch (NumberFormatException nfe) {
			number = origFloat;
		}
		return number;
	}

	/**
	 * Set the integer
	 * 
	 * @param number
	 *            the number to set
	 */
	public void setValueInt(int number) {
		origInt = number;
		// Keeps both fallbacks in step so either getter works after any setter.
		origFloat = number;
		textField.setText(Integer.toString(number));
	}

	/**
	 * Set the float
	 * 
	 * @param number
	 *            the number to set
	 */
	public void setValueFloat(float number) {
		// Rounded for the int fallback, for example 2.5f gives 3.
		origInt = Math.round(number);
		origFloat = number;
		textField.setText(Float.toString(number));
	}

	/**
	 * Set the float
	 * 
	 * @param number
	 *            the number to set
	 * @param decimals
	 *            the number of decimal places
	 */
	public void setValueFloat(float number, int decimals) {
		origInt = Math.round(number);
		origFloat = number;
		textField.setText(XFormatter.format(number, decimals));
	}

}
