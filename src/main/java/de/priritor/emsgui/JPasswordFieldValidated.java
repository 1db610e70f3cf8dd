/*
 * A password field that checks its content with an InputValidator on request and marks a failure
 * in red. validateInput returns true when the input is invalid: it paints the field red, raises
 * the nearest enclosing BringToFront container and pops up the error list. Valid input restores
 * the background captured at construction.
 */
package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPasswordField;

public class JPasswordFieldValidated extends JPasswordField {
	InputValidator iv;
	/**
	 * Background at construction time, put back after a passing check.
	 */
	Color bgcolor;

        public JPasswordFieldValidated(InputValidator iv) {
                this.iv = iv;
                bgcolor = this.getBackground();
        }

        public JPasswordFieldValidated(String defaulttext, int size, InputValidator iv) {
                super(defaulttext, size);
                this.iv = iv;
                bgcolor = this.getBackground();
        }

        public boolean validateInput() {
                return validateInput(null);
        }
        /**
         * With no validator it returns false, so the input counts as valid.
         */
        public boolean validateInput(String fieldname) {
                if (iv == null) return false;

                // getPassword yields a char array, turned into a String for the validator.
                String wrong = iv.validate(new String(this.getPassword()));
                if (wrong != null) {
			this.setBackground(Color.RED);
			// bring window containing this field to
			// the front. we need to find the first parent
			// window we can bring to the front.
			Component c = this.getParent();
			// Walks up the parents to the first BringToFront; if none is found c ends null and
			// nothing is raised.
			while(c != null) {
				if (c instanceof BringToFront) break;
				c = c.getParent();
			}
			if (c != null && c instanceof BringToFront) {
				((BringToFront)c).bringToFront();
			}
                        iv.popupError(fieldname, wrong);
                        return true;
                }
		else {
			this.setBackground(bgcolor);
		}

                return false;
        }
}
