/*
 * Declares the buttons in key-slot order, home through volumeDown, then the four CV2 keys.
 */
package com.quasavex.cvclient;

/**
 * The buttons whose state CVController.getButtonState reports. buttonAX, buttonBY, buttonLG and
 * buttonRG exist on CV2 controllers only.
 */
public enum ButtonNum {
	home,
	app,
	click,
	volumeUp,
	volumeDown,
	buttonAX,
	buttonBY,
	buttonLG,
	buttonRG
}
